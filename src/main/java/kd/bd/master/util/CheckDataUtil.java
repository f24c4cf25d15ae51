/*
 * Detects duplicate master data in two stages: checks within one batch, then checks against stored
 * records. Each construct call handles one entity and adds to caller-owned maps, keyed by the
 * create org's primary key or by entity, so calling it over a batch in order flags later entities
 * that repeat an earlier number, name or idno key. constructExitData also appends each entity's id
 * to a caller list. The query methods use that list to ignore stored rows that are the batch
 * entities themselves. queryDuplicatedData and queryNameAndIdnoDuplicatedData load matching
 * records through BusinessDataServiceHelper.loadFromCache and emit an ErrorVo for every stored
 * record and batch entity that share the value.
 */
package kd.bd.master.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.enums.MasterUniquenessError;
import kd.bd.master.enums.QFilterType;
import kd.bd.master.vo.ErrorVo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class CheckDataUtil {

    /**
     * Separator joining idno, name and masterid into one key; check splits on it with a backslash
     * prefix because String.split takes a regex and a bare * is a quantifier.
     */
    private static final String CHARACTERCODE = "*";

    /**
     * Adds the entity's id to ids before the in-batch check so the query methods later skip this
     * entity's own stored row; ids must be mutable, and checkName switches the name comparison on
     * or off.
     */
    public List<ErrorVo> constructExitData(List<Long> ids, Map<Object, Set<String>> numbers, Map<Object, Set<String>> names, ExtendedDataEntity extendedDataEntity, boolean checkName, String op) {
        List<ErrorVo> result = new ArrayList<>();
        DynamicObject data = extendedDataEntity.getDataEntity();
        ids.add(data.getLong("id"));
        constructData(numbers, names, extendedDataEntity, result, checkName, op);
        return result;
    }
    /**
     * 人员主档重复校验
     */
    public List<ErrorVo> constructPersonTypeData(Map<Object, Set<String>> numbers,
                                                 Map<ExtendedDataEntity,String> nameAndIdnos, ExtendedDataEntity extendedDataEntity,String op) {
        // No id is recorded here, and nameAndIdnos gains one entry per accepted entity rather than
        // one set per org.
        List<ErrorVo> result = new ArrayList<>();
        constructPersonTypeData(numbers,nameAndIdnos,extendedDataEntity, result,op);
        return result;
    }

    /**
     * 获取人员主档重复提示语
     */
    private void constructPersonTypeData(Map<Object, Set<String>> numbers, Map<ExtendedDataEntity, String> nameAndIdnos,
                                         ExtendedDataEntity extendedDataEntity, List<ErrorVo> result,String op)
    {
        DynamicObject data = null;
        String number = null;
        String name = null;
        String idno = null;
        Long masterid = null;
        DynamicObject createOrg = null;
        Set<String> numberSet = null;
        Set<String> checkNumberSet = null;
        data = extendedDataEntity.getDataEntity();
        number = data.getString("number");
        createOrg = data.getDynamicObject("createorg");
        name = data.getLocaleString("name").getLocaleValue();
        idno = data.getString("idno");
        masterid = data.getLong("masterid");
        // Without a create org, no duplicate check runs at all, including the idno check.
        if (createOrg == null) {
            result.add(new ErrorVo(extendedDataEntity, MasterUniquenessError.ORGNOEXIST));
        } else {
            if (numbers.containsKey(createOrg.getPkValue())) {
                checkNumberSet = numbers.get(createOrg.getPkValue());
                if (checkNumberSet.contains(number)) {
                    // op must be non-null; "save" selects the plain error and any other value
                    // selects the SUMBIT variant.
                    if(op.equals("save")){
                        result.add(new ErrorVo(extendedDataEntity, MasterUniquenessError.ORGNUMBEREXIT));
                    }else{
                        result.add(new ErrorVo(extendedDataEntity, MasterUniquenessError.ORGNUMBEREXITSUMBIT));
                    }
                } else {
                    checkNumberSet.add(number);
                }
            } else {
                // The first number seen for an org seeds its set and is never flagged.
                numberSet = new HashSet<>();
                numberSet.add(number);
                numbers.put(createOrg.getPkValue(), numberSet);
            }

            // The idno check runs whether or not the number repeated, so one entity can receive
            // two errors.
            if(StringUtils.isEmpty(idno)){
                result.add(new ErrorVo(extendedDataEntity, MasterUniquenessError.IDCARDNOEXIST));
            }else if(MapUtil.containsValueIgnoreCase(nameAndIdnos,idno + CHARACTERCODE + name + CHARACTERCODE + masterid)){
                if(op.equals("save")){
                    result.add(new ErrorVo(extendedDataEntity, MasterUniquenessError.NAMEANDIDCARDEXIT));
                }else{
                    result.add(new ErrorVo(extendedDataEntity, MasterUniquenessError.NAMEANDIDCARDEXITSUMBIT));
                }
            }else{
                // Only a non-repeating key is stored, under its entity, for
                // queryNameAndIdnoDuplicatedData to check against storage.
                nameAndIdnos.put(extendedDataEntity, idno + CHARACTERCODE + name + CHARACTERCODE + masterid);
            }
        }
    }

    /**
     * Runs the same in-batch check as constructExitData, but the name is always compared and no id
     * is recorded, so the query methods exclude none of these entities.
     */
    public List<ErrorVo> constructNewData(Map<Object, Set<String>> numbers, Map<Object, Set<String>> names, ExtendedDataEntity extendedDataEntity, String op) {
        List<ErrorVo> result = new ArrayList<>();
        constructData(numbers, names, extendedDataEntity, result, true, op);
        return result;
    }

    /**
     * 获取重复提示语
     */
    private void constructData(Map<Object, Set<String>> numbers, Map<Object, Set<String>> names, ExtendedDataEntity extendedDataEntity,
                               List<ErrorVo> result, boolean checkName, String op) {
        DynamicObject data = null;
        String number = null;
        String name = null;
        DynamicObject createOrg = null;
        Set<String> numberSet = null;
        Set<String> nameSet = null;
        Set<String> checkNumberSet = null;
        Set<String> checkNameSet = null;
        data = extendedDataEntity.getDataEntity();
        number = data.getString("number");
        name = data.getLocaleString("name").getLocaleValue();
        createOrg = data.getDynamicObject("createorg");
        if (createOrg == null) {
            result.add(new ErrorVo(extendedDataEntity, MasterUniquenessError.ORGNOEXIST));
        } else {
            // names must hold a set for every org key present in numbers; this method keeps that
            // by always adding to both maps together.
            if (numbers.containsKey(createOrg.getPkValue())) {
                checkNumberSet = numbers.get(createOrg.getPkValue());
                checkNameSet = names.get(createOrg.getPkValue());
                // A fresh CaseInsensitiveSet copy of the org's names is built on every call and
                // used only for the lookup; new names still go into the original HashSet.
                Set<String> lowerNameSet = new CaseInsensitiveSet();
                for(String ckName: checkNameSet){
                    lowerNameSet.add(ckName);
                }
                // The number is checked first, so when both number and name repeat, only the
                // number error is reported.
                if (checkNumberSet.contains(number)) {
                    if(op.equals("save")){
                        result.add(new ErrorVo(extendedDataEntity, MasterUniquenessError.ORGNUMBEREXIT));
                    }else{
                        result.add(new ErrorVo(extendedDataEntity, MasterUniquenessError.ORGNUMBEREXITSUMBIT));
                    }
                } else if (checkName && lowerNameSet != null && lowerNameSet.size() > 0 && lowerNameSet.contains(name)) {
                    if(op.equals("save")){
                        result.add(new ErrorVo(extendedDataEntity, MasterUniquenessError.ORGNAMEEXIT));
                    }else{
                        result.add(new ErrorVo(extendedDataEntity, MasterUniquenessError.ORGNAMEEXITSUMBIT));
                    }
                } else {
                    // Values are added only when neither repeated, so a rejected entity never
                    // causes later entities to be flagged.
                    checkNumberSet.add(number);
                    checkNameSet.add(name);
                }
            } else {
                // The first entity for an org seeds both sets and cannot be flagged.
                numberSet = new HashSet<>();
                numberSet.add(number);
                numbers.put(createOrg.getPkValue(), numberSet);
                nameSet = new HashSet<>();
                nameSet.add(name);
                names.put(createOrg.getPkValue(), nameSet);
            }
        }
    }

    /**
     * 按组织下的编码或名称查询已存在数据，数据自身在ids之中不判重复
     */
    public List<ErrorVo> queryDuplicatedData(Map.Entry<Object, Set<String>> entry,
                                             List<ExtendedDataEntity> exitDatas, List<Long> ids, QFilterType type, String entitykey,
                                             String propertyName, MasterUniquenessError errorType) {
        // Only ExitNAME and EXITNUMBER build filters, from the entry's org key and collected
        // values; any other type passes null filters to loadFromCache.
        QFilter[] filters = null;
        switch (type) {
            case ExitNAME:
                filters = ValidatorConstructUtil.getNameQFilter(entry.getValue(), entry.getKey());
                break;
            case EXITNUMBER:
                filters = ValidatorConstructUtil.getNumberQFilter(entry.getValue(), entry.getKey());
                break;
            default:
                break;
        }
        Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache(entitykey, filters);
        // propertyName picks the field compared in getErrorInfo, and ids removes stored rows that
        // are the batch entities themselves.
        return getErrorInfo(exitDatas, datas, propertyName, errorType, ids);
    }

    /**
     * 查询姓名和证件号组成的数据库已存在数据
     * @param nameAndIdnos 人员实体数据与“证件号*姓名*masterid”字符串的map
     * @param ids 需要排除的数据自身id
     * @param exitDatas 待校验的数据
     */
    public List<ErrorVo> queryNameAndIdnoDuplicatedData(Map<ExtendedDataEntity, String> nameAndIdnos,
                                                        List<Long> ids, List<ExtendedDataEntity> exitDatas, String entitykey,MasterUniquenessError errorType) {
        List<ErrorVo> result = new ArrayList<>();
        // One query runs per entity entry. Each query's rows are matched against all of exitDatas,
        // so an entity can collect errors from another entity's query.
        for (Map.Entry<ExtendedDataEntity, String> enameAndIdno : nameAndIdnos.entrySet()) {
            result.addAll(check(entitykey, errorType, enameAndIdno,exitDatas,ids));
        }
        return result;
    }

    private List<ErrorVo> check(String entitykey, MasterUniquenessError errorType,
                                Map.Entry<ExtendedDataEntity, String> enameAndIdno,List<ExtendedDataEntity> exitDatas,List<Long> ids) {
        String arr[] = null;
        List<ErrorVo> result = new ArrayList<>();
        // Example: "110*Li*42" splits into idno 110, name Li and masterid 42; a name or idno
        // containing * yields more than three parts, and the entry is skipped without a query.
        arr = enameAndIdno.getValue().split("\\" + CHARACTERCODE);
        Map<Object, DynamicObject> newDatas = null;
        if (arr != null && arr.length == 3) {
            Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache(entitykey,
                    ValidatorConstructUtil.getNameAndIdnoQFilter(arr[arr.length - 3], arr[arr.length - 2]));
            String masterid = arr[arr.length - 1];
            if (datas != null && datas.size() > 0) {
                newDatas = new HashMap<>(datas.size());
                for (Map.Entry<Object, DynamicObject> m : datas.entrySet()) {
                    // Stored records whose masterid string equals the entity's masterid are
                    // dropped before matching, so rows under the same master never count as
                    // duplicates.
                    if (!masterid.equals(m.getValue().getString("masterid"))) {
                        newDatas.put(m.getKey(), m.getValue());
                    }
                }
                result.addAll(getPersonErrorInfo(exitDatas, newDatas, errorType,ids));
            }
        }
        return result;
    }

    /**
     * 姓名和证件号重复时生成提示
     */
    private List<ErrorVo> getPersonErrorInfo(List<ExtendedDataEntity> extendedDataEntitys,
                                             Map<Object, DynamicObject> datas, MasterUniquenessError errorType, List<Long> ids) {
        List<ErrorVo> result = new ArrayList<>();
        List<DynamicObject> objects = new ArrayList<>();
        // When ids is null or empty, objects stays empty and the else branch matches against every
        // loaded record instead.
        if (ids != null && ids.size() > 0) {
            for (Map.Entry<Object, DynamicObject> data : datas.entrySet()) {
                // 过滤掉数据自身
                if (!ids.contains(Long.parseLong(data.getKey().toString()))) {
                    objects.add(data.getValue());
                }
            }
            // 查询结果只有数据自身时不算重复
            if (objects.size() == 0) {
                return result;
            }
        }
        if (objects.size() > 0) {
            for (DynamicObject data : objects) {
                for (ExtendedDataEntity ex : extendedDataEntitys) {
                    // Each matching pair yields its own ErrorVo: name is compared ignoring case
                    // and idno exactly, so two stored records matching one entity give it two
                    // errors.
                    if(data.getString("name").equalsIgnoreCase(ex.getDataEntity().getString("name")) && data.getString("idno").equals(ex.getDataEntity().getString("idno"))){
                        result.add(new ErrorVo(ex, errorType));
                    }
                }
            }
        } else if (datas != null && datas.size() > 0) {
            for (Map.Entry<Object, DynamicObject> data : datas.entrySet()) {
                for (ExtendedDataEntity ex : extendedDataEntitys) {
                    if(data.getValue().getString("name").equalsIgnoreCase(ex.getDataEntity().getString("name")) && data.getValue().getString("idno").equals(ex.getDataEntity().getString("idno"))){
                        result.add(new ErrorVo(ex, errorType));
                    }
                }
            }
        }
        return result;
    }

    /**
     * 根据查询结果生成重复提示，排除数据自身
     */
    private List<ErrorVo> getErrorInfo(List<ExtendedDataEntity> extendedDataEntitys,
                                       Map<Object, DynamicObject> datas, String type, MasterUniquenessError errorType, List<Long> ids) {
        List<ErrorVo> result = new ArrayList<>();
        List<DynamicObject> objects = new ArrayList<>();
        // If every loaded row is one of the ids, the values matched only themselves and the early
        // return raises no error.
        if (ids != null && ids.size() > 0) {
            for (Map.Entry<Object, DynamicObject> data : datas.entrySet()) {
                // 过滤掉数据自身
                if (!ids.contains(Long.parseLong(data.getKey().toString()))) {
                    objects.add(data.getValue());
                }
            }
            // 查询结果只有数据自身时不算重复
            if (objects.size() == 0) {
                return result;
            }
        }
        if (objects.size() > 0) {
            for (DynamicObject data : objects) {
                for (ExtendedDataEntity ex : extendedDataEntitys) {
                    // 名称比较忽略大小写
                    if("name".equals(type)){
                        if (data.getString(type).equalsIgnoreCase(ex.getDataEntity().getString(type))) {
                            result.add(new ErrorVo(ex, errorType));
                        }
                    }else{
                        // Any other property, such as number, must match exactly; for example,
                        // stored name "Pen" flags batch name "PEN", but stored number "a01" does
                        // not flag "A01".
                        if (data.getString(type).equals(ex.getDataEntity().getString(type))) {
                            result.add(new ErrorVo(ex, errorType));
                        }
                    }
                }
            }
        } else if (datas != null && datas.size() > 0) {
            // Reached only when ids is null or empty, so every loaded row is compared.
            for (Map.Entry<Object, DynamicObject> data : datas.entrySet()) {
                for (ExtendedDataEntity ex : extendedDataEntitys) {
                    if("name".equals(type)){
                        if (data.getValue().getString(type).equalsIgnoreCase(ex.getDataEntity().getString(type))) {
                            result.add(new ErrorVo(ex, errorType));
                        }
                    }else{
                        if (data.getValue().getString(type).equals(ex.getDataEntity().getString(type))) {
                            result.add(new ErrorVo(ex, errorType));
                        }
                    }
                }
            }
        }
        return result;
    }
}
