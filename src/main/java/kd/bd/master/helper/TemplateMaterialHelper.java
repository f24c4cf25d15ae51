/*
 * Builds new materials from template materials for batches of material application bills. It also
 * lets a form find the template material that matches an entry row's base unit, group, type and
 * control strategy. For each bill, the template material is cloned together with its multi-unit
 * records, its group-detail records and seven kinds of related business-info records; each clone
 * gets a fresh id and is pointed at the new material, and the application rows supply the number,
 * name and model. Allocation rows for the new ids are copied from the templates' use-register, _u
 * and exc rows, and the use orgs gathered there drive the use-range SQL after each save. All of
 * this work for a bill runs inside the transaction that createMaterialAndStrategyData opens.
 */
package kd.bd.master.helper;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.util.TemplateMaterialUtil;
import kd.bd.master.vo.MaterialReleaseBillVo;
import kd.bd.master.vo.MaterialValueVo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Holds no instance state; its only field is the static logger, so creating a new instance per
 * call or sharing one behaves the same. getTemplateMaterial is static and serves form events.
 * createMaterialAndStrategyData is the instance entry point for bill processing, and every other
 * method is a private step of it.
 */
public class TemplateMaterialHelper {
    /**
     * Used on the empty-input path of createMaterialAndStrategyData and by each catch block that
     * logs an allocation failure before rethrowing it.
     */
    private static Log log = LogFactory.getLog(TemplateMaterialHelper.class);
    /**
     * Use-register query prefixes. Each ends in an open "in(" that concatenateCondition completes
     * with the template ids, or, for a business info, with its records' own ids.
     */
    private  static  final  String MATERIAL_SQL ="select fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid from t_bd_materialusereg where fdataid in(";
    /**
     * Reads only use org and data id. The register prefixes also return create org, admin org,
     * control strategy and the assignment columns.
     */
    private  static  final  String MATERIAL_SQL_U ="select fuseorgid,fdataid from t_bd_material_u where fdataid in(";
    private  static  final  String MATLINVENTORYINFO_SQL ="select fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid from t_bd_materialinvinfousereg where fdataid in(";
    /**
     * Each exc prefix returns fnewdataid along with use org, data id and create org.
     * getInsertExcCondition receives these rows together with the old-id-plus-org map to build the
     * exc inserts.
     */
    private  static  final  String MATLINVENTORYINFO_SQL_EXC ="select fuseorgid,fdataid,fcreateorgid,fnewdataid from t_bd_materialinvinfoexc where fdataid in(";
    private  static  final  String MATERIALSALINFO_SQL ="select fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid from t_bd_materialsalinfousereg where fdataid in(";
    private  static  final  String MATERIALSALINFO_SQL_EXC ="select fuseorgid,fdataid,fcreateorgid,fnewdataid from t_bd_materialsalinfoexc where fdataid in(";
    private  static  final  String MATERIALPURINFO_SQL ="select fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid from t_bd_materialpurinfousereg where fdataid in(";
    private  static  final  String MATERIALPURINFO_SQL_EXC ="select fuseorgid,fdataid,fcreateorgid,fnewdataid from t_bd_materialpurinfoexc where fdataid in(";
    private  static  final  String MATERIALMFTINFO_SQL ="select fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid from t_bd_materialmftinfousereg where fdataid in(";
    private  static  final  String MATERIALMFTINFO_SQL_EXC ="select fuseorgid,fdataid,fcreateorgid,fnewdataid from t_bd_materialmftinfoexc where fdataid in(";
    private  static  final  String INSPECT_CFG_SQL ="select fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid from t_bd_inspect_cfgusereg where fdataid in(";
    private  static  final  String INSPECT_CFG_SQL_EXC ="select fuseorgid,fdataid,fcreateorgid,fnewdataid from t_bd_inspect_cfgexc where fdataid in(";
    private  static  final  String MATERIALCALINFO_SQL ="select fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid from t_bd_materialcalinfousereg where fdataid in(";
    private  static  final  String MATERIALCALINFO_SQL_EXC ="select fuseorgid,fdataid,fcreateorgid,fnewdataid from t_bd_materialcalinfoexc where fdataid in(";
    /**
     * The plan prefixes name t_mpdm tables and are queried on DBRoute.of("scm"), while every other
     * prefix here is queried on DBRoute.basedata.
     */
    private  static  final  String MATERIALPLAN_SQL ="select fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid from t_mpdm_materialplanusereg where fdataid in(";
    private  static  final  String MATERIALPLAN_SQL_EXC ="select fuseorgid,fdataid,fcreateorgid,fnewdataid from t_mpdm_materialplanexc where fdataid in(";

    /**
     * Looks up a template material for the entry row being edited and toggles that row's
     * templatematerial field. The row's base unit, group and material type, plus the header's
     * control strategy, must all match. If any of the first three is missing, the field is
     * disabled and null is returned without running a query. Otherwise the method returns the
     * matching bd_material loaded from cache, or null, and records the outcome in istempmaterial.
     */
    public static DynamicObject getTemplateMaterial(IDataModel model, IFormView view, Object newValue, int rowIndex, ChangeData valueSet) {
        DynamicObject material = null;
        DynamicObject entryMatrial = valueSet.getDataEntity();
        DynamicObject baseunit = entryMatrial.getDynamicObject("baseunit");
        DynamicObject group = entryMatrial.getDynamicObject("group");
        String materialtype = entryMatrial.getString("materialtype");
        // The control strategy is read from the header model, not from the entry row, so every row
        // is matched against the same strategy.
        String ctrlstrategy = (String) model.getValue("ctrlstrategy");
        if (baseunit != null && group != null && !StringUtils.isEmpty(materialtype)) {
            StringBuilder sqlbf = new StringBuilder();
            // Because of the join on the group-detail table, a material listed under several
            // groups matches when any one of those groups equals the row's group. The status and
            // enable literals are fixed, so only materials in that state are considered.
            sqlbf.append("select t1.fid from t_bd_material t1 inner join t_bd_material_s t2 on t1.fid=t2.fid inner join t_bd_materialgroupdetail t3 on t1.fid=t3.fmaterialid where t1.fstatus='C' and t1.fenable='1' and t1.fbaseunit=?");
            sqlbf.append(" and t1.fctrlstrategy=?");
            sqlbf.append(" and t2.fmaterialtype=?");
            sqlbf.append(" and t3.fgroupid=?");
            sqlbf.append(" ");
            // Arguments bind in placeholder order: base unit, control strategy, material type,
            // group. The DataSet is closed on every path.
            try (DataSet ds = DB.queryDataSet("TemplateMaterialHelper.getTemplateMaterial", DBRoute.basedata, sqlbf.toString(),
                    new Object[]{baseunit.getPkValue(), ctrlstrategy, materialtype, group.getPkValue()})) {
                // Stays null unless a row with a non-empty fid is found; it then holds exactly
                // that one id.
                List<String> ids = null;

                // The query has no ORDER BY, so when several materials match, the first row the
                // database returns is chosen and the loop stops there.
                for (Row row : ds) {
                    if (row.getString("fid") != null && !StringUtils.isEmpty(row.getString("fid"))) {
                        ids = new ArrayList<>(1);
                        ids.add(row.getString("fid"));
                        break;
                    }
                }

                if (ids != null && ids.size() > 0) {
                    // fid is read as text and parsed to a long for the id filter; for example
                    // "1234" becomes 1234L.
                    material = BusinessDataServiceHelper.loadSingleFromCache("bd_material", new QFilter[]{new QFilter("id", "=", Long.parseLong(ids.get(0)))});
                    // istempmaterial on the edited row shows whether a template was found: true
                    // here, false in the else branch. An earlier true value is therefore
                    // overwritten when a later lookup finds nothing.
                    model.setValue("istempmaterial", Boolean.TRUE, rowIndex);
                } else {
                    model.setValue("istempmaterial", Boolean.FALSE, rowIndex);
                }

                // The field is enabled once all three inputs are present, whether or not a
                // template matched.
                view.setEnable(Boolean.TRUE, rowIndex, "templatematerial");
            }
        } else {
            // When base unit, group or material type is missing, the field is disabled,
            // istempmaterial is left as it was, and null is returned.
            view.setEnable(Boolean.FALSE, rowIndex, "templatematerial");
        }
        return material;
    }
    /**
     * 创建物料已经物料策略数据
     *
     * @param datas 物料申请单
     * @return map 申请单标识和编码关系
     */
    public Map<String, String> createMaterialAndStrategyData(List<MaterialReleaseBillVo> datas, Set<Long> materialPk) throws KDBizException {
        // materialPk holds the template material ids. Each MaterialReleaseBillVo carries
        // application rows, and each row names one of those templates. The returned map links each
        // application row id to the number its new material received. Templates are loaded first
        // so that an empty result can skip the other nine loads.
        Map<Object, DynamicObject> tempMaterials = BusinessDataServiceHelper.loadFromCache("bd_material",
                new QFilter[]{new QFilter("id", "in",materialPk)});
        // Created before the guard so that callers get an empty map, never null, when nothing is
        // created.
        Map<String, String> numberMap = new HashMap<>();
        // A null or empty datas list, or no template found for the given ids, skips all creation:
        // the else branch logs and returns the empty map.
        if (datas != null && datas.size() != 0 && tempMaterials!=null && tempMaterials.size() !=0) {
            // 模板物料多计量单位数据
            Map<Object, DynamicObject> tempMultimeasureunit = BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit",
                    new QFilter[]{new QFilter("materialid", "in", materialPk)});
            // 模板物料组数据
            Map<Object, DynamicObject> tempMaterialgroupdetail = BusinessDataServiceHelper.loadFromCache("bd_materialgroupdetail",
                    new QFilter[]{new QFilter("material", "in", materialPk)});

            //物料库存信息
            Map<Object, DynamicObject> materialinventoryinfo= BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
                    new QFilter[]{new QFilter("masterid", "in", materialPk)});

            //物料销售信息
            Map<Object, DynamicObject> materialsalinfo= BusinessDataServiceHelper.loadFromCache("bd_materialsalinfo",
                    new QFilter[]{new QFilter("masterid", "in", materialPk)});

             //物料采购信息
            Map<Object, DynamicObject> materialpurchaseinfo= BusinessDataServiceHelper.loadFromCache("bd_materialpurchaseinfo",
                new QFilter[]{new QFilter("masterid", "in", materialPk)});

             //物料生产信息
            Map<Object, DynamicObject> materialmftinfo= BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo",
                new QFilter[]{new QFilter("masterid", "in", materialPk)});
             //检验方案
            Map<Object, DynamicObject> inspectcfgInfo= BusinessDataServiceHelper.loadFromCache("bd_inspect_cfg",
                new QFilter[]{new QFilter("masterid", "in", materialPk)});

             //物料核算信息
            Map<Object, DynamicObject> materialcalinfo= BusinessDataServiceHelper.loadFromCache("bd_materialcalinfo",
                new QFilter[]{new QFilter("masterid", "in", materialPk)});

            //物料计划信息
            Map<Object, DynamicObject> materialplanInfo= BusinessDataServiceHelper.loadFromCache("mpdm_materialplan",
                new QFilter[]{new QFilter("masterid", "in", materialPk)});

            // Related records for all templates are loaded once above and split per template
            // inside each bill. numberMap is shared by all bills and maps each application row id
            // to its new number. A KDBizException from one bill stops the loop, and later bills
            // are not processed. All bills run in one transaction, the caller's where it has one;
            // a failure rolls it back, so no allocation rows outlive a refused bill.
            try (TXHandle tx = TX.required("createMaterialAndStrategyData")) {
                try {
                    for (MaterialReleaseBillVo materialReleaseBillVo : datas) {
                        // Bills are handled in list order. Each bill receives all ten preloaded
                        // maps and the one result map, so every bill sees every template's records
                        // and adds its own entries to numberMap.
                        createMaterialAssociationData(tempMaterials, tempMultimeasureunit, tempMaterialgroupdetail,
                            materialinventoryinfo,materialsalinfo,materialpurchaseinfo,materialmftinfo,inspectcfgInfo,
                            materialcalinfo,materialplanInfo,materialReleaseBillVo, numberMap);
                    }
                } catch (Throwable ex) {
                    // The handle is flagged for rollback before the exception leaves the try.
                    // Because Throwable is caught, errors as well as exceptions take this path.
                    tx.markRollback();
                    throw ex;
                }
            }
            // Every bill completed, so numberMap holds one entry per application row across all
            // bills.
            return numberMap;
        } else {
            log.error("Template material or material and material strategy data to be created is empty.");
            return numberMap;
        }
    }
    /**
     * Creates the new materials for one bill in a fixed order. First it groups all related
     * template records by template id. Then, for each row, it clones and numbers the material,
     * clones its related records and writes their allocation rows. After the loop it writes the
     * materials' allocation rows and saves the materials, then saves the related records and runs
     * the use-range SQL for each type. A duplicate number throws KDBizException before any
     * SaveServiceHelper call of this bill, although allocation rows for earlier rows' related
     * records have already been written by then.
     */
    private void createMaterialAssociationData(Map<Object, DynamicObject> tempMaterials,
        Map<Object, DynamicObject> tempMultimeasureunit,
        Map<Object, DynamicObject> tempMaterialgroupdetail,
        Map<Object, DynamicObject> materialinventoryinfo,
        Map<Object, DynamicObject> materialsalinfo,
        Map<Object, DynamicObject> materialpurchaseinfo,
        Map<Object, DynamicObject> materialmftinfo,
        Map<Object, DynamicObject> inspectcfgInfo,
        Map<Object, DynamicObject> materialcalinfo,
        Map<Object, DynamicObject> materialplaninfo,
        MaterialReleaseBillVo materialReleaseBillVo,
        Map<String, String> numberMap) throws KDBizException {
        // Must hold at least one row: the st_ property scan reads the template of row 0, so an
        // empty list fails there with an IndexOutOfBoundsException.
        List<DynamicObject> materialDatas = materialReleaseBillVo.getDatas();

        List<MaterialValueVo> materialPksList=new ArrayList<>(materialDatas.size());
        MaterialValueVo materialValueVo=null;
        //记录模版物料ID和目标物料对象关系key:template value:material
        Map<String, DynamicObject> materialDynsMap = new HashMap<>(materialDatas.size());

        // proposer becomes the creator and modifier of every new object, through
        // setPublicAttribute.
        String proposer = materialReleaseBillVo.getProposer();
        // One id per application row, drawn in a single batch. ids[i] becomes both the id and the
        // masterid of row i's new material, so each new material is its own master.
        long[] ids = DB.genLongIds("T_BD_MATERIAL", materialDatas.size());
        DynamicObject tempMaterial = null;
        String number = "";
        // Collects the application numbers already used in this bill, so two rows asking for the
        // same number fail even though neither exists in the database yet. Numbers produced by the
        // code rule are not added here.
        Set<String> numbers = new HashSet<>(materialDatas.size());
        // Output lists, filled in the row loop and saved only after it ends.
        List<DynamicObject> materialRs = new ArrayList<>(materialDatas.size());
        List<DynamicObject> multimeasureunitRes = new ArrayList<>(materialDatas.size());
        List<DynamicObject> materialgroupdetailRes = new ArrayList<>(materialDatas.size());
        List<DynamicObject> materialinventoryinfoRes = new ArrayList<>(materialDatas.size());
        List<DynamicObject> materialsalinfoRes = new ArrayList<>(materialDatas.size());
        List<DynamicObject> materialpurchaseinfoRes = new ArrayList<>(materialDatas.size());
        List<DynamicObject> materialmftinfoRes = new ArrayList<>(materialDatas.size());
        List<DynamicObject> inspectcfgInfoRes = new ArrayList<>(materialDatas.size());
        List<DynamicObject> materialcalinfoRes = new ArrayList<>(materialDatas.size());

        List<DynamicObject> materialplaninfoRes = new ArrayList<>(materialDatas.size());
        //各业务信息分配的使用组织
        Set<Long> materialinventoryinfoUseOrgIds=new HashSet<>();
        // Each use-org accumulator is passed into its new*Data method for every row and comes back
        // as the same set object. By the end of the loop it holds the use orgs of all templates in
        // the bill.
        Set<Long> materialsalinfoUseOrgIds=new HashSet<>();
        Set<Long> materialpurchaseinfoUseOrgIds=new HashSet<>();
        Set<Long> materialmftinfoUseOrgIds=new HashSet<>();
        Set<Long> inspectcfgInfoUseOrgIds=new HashSet<>();
        Set<Long> materialcalinfoUseOrgIds=new HashSet<>();
        Set<Long> materialplaninfoUseOrgIds=new HashSet<>();
        // These variables receive the accumulators after each row. materialOrgSet is filled
        // separately, by the material allocation step after the loop.
        Set<Long> materialOrgSet=null;
        Set<Long> materialinventoryinfoOrgSet=null;
        Set<Long> materialsalinfoOrgSet=null;
        Set<Long> materialpurchaseinfoOrgSet=null;
        Set<Long> materialmftinfoOrgSet=null;
        Set<Long> inspectcfgInfoOrgSet=null;
        Set<Long> materialcalinfoOrgSet=null;
        Set<Long> materialplaninfoOrgSet=null;
        //克隆工具类
        CloneUtils cloneUtils= new CloneUtils(false, true);
        // Template ids as strings. Because this is a set, a template used by several rows appears
        // once when its allocation rows are read.
        Set<String> materialPks = new HashSet<>(materialDatas.size());

        //获取基本物料中以st_开头的字段
        DataEntityPropertyCollection propertyCollection=tempMaterials.get(materialDatas.get(0).getDynamicObject("templatematerial").getPkValue()).getDynamicObjectType().getProperties();
        Iterator<IDataEntityProperty> it = null;
        Set<String> propertys = null;
        String s ="";
        // A null or empty property collection leaves propertys null. That turns off both the st_
        // copy step and the clearing of configured columns further down.
        if(propertyCollection != null && propertyCollection.size() > 0){
            propertys = new HashSet<>(propertyCollection.size());
            it=propertyCollection.iterator();
            while(it.hasNext()) {
                IDataEntityProperty property=it.next();
                s=property.getName();
                if (s.startsWith("st_")) {
                    propertys.add(s);
                }
            }
        }
        //多单位
        Map<String, List<String>> multunitqueryMap = new HashMap<>(tempMultimeasureunit.size());
        // list is reused as scratch storage for each new bucket in the grouping loops below.
        List<String> list =null;
        // Groups multi-unit records by the id of the template material they reference; for
        // example, records 501 and 502 on template 10 give {"10": ["501", "502"]}. Cache keys are
        // turned into strings here and back into longs at lookup time, so the lookup only finds a
        // record when the cache map is keyed by Long.
        for(Map.Entry<Object, DynamicObject> map :tempMultimeasureunit.entrySet()){
            if(multunitqueryMap.containsKey(map.getValue().getDynamicObject("materialid").getString("id"))){
                multunitqueryMap.get(map.getValue().getDynamicObject("materialid").getString("id")).add(String.valueOf(map.getKey()));
            }else{
                list = new ArrayList<String>();
                list.add(String.valueOf(map.getKey()));
                multunitqueryMap.put(map.getValue().getDynamicObject("materialid").getString("id"), list);
            }
        }
        //物料分组单据
        Map<String, List<String>> groupdetailqueryMap = new HashMap<>(tempMaterialgroupdetail.size());
        // Group-detail records are grouped the same way, keyed through the material reference
        // instead of materialid.
        for(Map.Entry<Object, DynamicObject> map :tempMaterialgroupdetail.entrySet()){
            if(groupdetailqueryMap.containsKey(map.getValue().getDynamicObject("material").getString("id"))){
                groupdetailqueryMap.get(map.getValue().getDynamicObject("material").getString("id")).add(String.valueOf(map.getKey()));
            }else{
                list = new ArrayList<String>();
                list.add(String.valueOf(map.getKey()));
                groupdetailqueryMap.put(map.getValue().getDynamicObject("material").getString("id"), list);
            }
        }
        //库存信息
        Map<String, List<String>> materialinventoryinfoQueryMap = new HashMap<>(materialinventoryinfo.size());
        // Each business-info type is grouped by its masterid reference, which is the template
        // material it belongs to. A template with no records of a type gets no key, and its
        // new*Data call for that type does nothing.
        for(Map.Entry<Object, DynamicObject> map :materialinventoryinfo.entrySet()){
            if(materialinventoryinfoQueryMap.containsKey(map.getValue().getDynamicObject("masterid").getString("id"))){
                materialinventoryinfoQueryMap.get(map.getValue().getDynamicObject("masterid").getString("id")).add(String.valueOf(map.getKey()));
            }else{
                list = new ArrayList<String>();
                list.add(String.valueOf(map.getKey()));
                materialinventoryinfoQueryMap.put(map.getValue().getDynamicObject("masterid").getString("id"), list);
            }
        }
        //销售信息
        Map<String, List<String>> materialsalinfoQueryMap = new HashMap<>(materialsalinfo.size());
        for(Map.Entry<Object, DynamicObject> map :materialsalinfo.entrySet()){
            if(materialsalinfoQueryMap.containsKey(map.getValue().getDynamicObject("masterid").getString("id"))){
                materialsalinfoQueryMap.get(map.getValue().getDynamicObject("masterid").getString("id")).add(String.valueOf(map.getKey()));
            }else{
                list = new ArrayList<String>();
                list.add(String.valueOf(map.getKey()));
                materialsalinfoQueryMap.put(map.getValue().getDynamicObject("masterid").getString("id"), list);
            }
        }
        //采购信息
        Map<String, List<String>> materialpurchaseinfoQueryMap = new HashMap<>(materialpurchaseinfo.size());
        for(Map.Entry<Object, DynamicObject> map :materialpurchaseinfo.entrySet()){
            if(materialpurchaseinfoQueryMap.containsKey(map.getValue().getDynamicObject("masterid").getString("id"))){
                materialpurchaseinfoQueryMap.get(map.getValue().getDynamicObject("masterid").getString("id")).add(String.valueOf(map.getKey()));
            }else{
                list = new ArrayList<String>();
                list.add(String.valueOf(map.getKey()));
                materialpurchaseinfoQueryMap.put(map.getValue().getDynamicObject("masterid").getString("id"), list);
            }
        }
        //生产信息
        Map<String, List<String>> materialmftinfoQueryMap = new HashMap<>(materialmftinfo.size());
        for(Map.Entry<Object, DynamicObject> map :materialmftinfo.entrySet()){
            if(materialmftinfoQueryMap.containsKey(map.getValue().getDynamicObject("masterid").getString("id"))){
                materialmftinfoQueryMap.get(map.getValue().getDynamicObject("masterid").getString("id")).add(String.valueOf(map.getKey()));
            }else{
                list = new ArrayList<String>();
                list.add(String.valueOf(map.getKey()));
                materialmftinfoQueryMap.put(map.getValue().getDynamicObject("masterid").getString("id"), list);
            }
        }
        //检验方案
        Map<String, List<String>> inspectcfgInfoQueryMap = new HashMap<>(inspectcfgInfo.size());
        for(Map.Entry<Object, DynamicObject> map :inspectcfgInfo.entrySet()){
            if(inspectcfgInfoQueryMap.containsKey(map.getValue().getDynamicObject("masterid").getString("id"))){
                inspectcfgInfoQueryMap.get(map.getValue().getDynamicObject("masterid").getString("id")).add(String.valueOf(map.getKey()));
            }else{
                list = new ArrayList<String>();
                list.add(String.valueOf(map.getKey()));
                inspectcfgInfoQueryMap.put(map.getValue().getDynamicObject("masterid").getString("id"), list);
            }
        }
        //核算信息
        Map<String, List<String>> materialcalinfoQueryMap = new HashMap<>(materialcalinfo.size());
        for(Map.Entry<Object, DynamicObject> map :materialcalinfo.entrySet()){
            if(materialcalinfoQueryMap.containsKey(map.getValue().getDynamicObject("masterid").getString("id"))){
                materialcalinfoQueryMap.get(map.getValue().getDynamicObject("masterid").getString("id")).add(String.valueOf(map.getKey()));
            }else{
                list = new ArrayList<String>();
                list.add(String.valueOf(map.getKey()));
                materialcalinfoQueryMap.put(map.getValue().getDynamicObject("masterid").getString("id"), list);
            }
        }
        //计划信息
        Map<String, List<String>> materialplaninfoQueryMap = new HashMap<>(materialplaninfo.size());
        // Plan records are grouped like the others; only their allocation SQL and use-range SQL
        // later go to the scm route.
        for(Map.Entry<Object, DynamicObject> map :materialplaninfo.entrySet()){
            if(materialplaninfoQueryMap.containsKey(map.getValue().getDynamicObject("masterid").getString("id"))){
                materialplaninfoQueryMap.get(map.getValue().getDynamicObject("masterid").getString("id")).add(String.valueOf(map.getKey()));
            }else{
                list = new ArrayList<String>();
                list.add(String.valueOf(map.getKey()));
                materialplaninfoQueryMap.put(map.getValue().getDynamicObject("masterid").getString("id"), list);
            }
        }
        // Holds the code-rule number of the current row and is overwritten on each iteration.
        String code = null;

        //自定义分组配置
        DynamicObject propertiesconfig= BusinessDataServiceHelper.loadSingleFromCache("bd_propertiesconfig",
            new QFilter[]{new QFilter("targetobj", "=", "bd_material"),new QFilter("enable", "=","1")});
        // map and standardproperties are filled from the enabled property configuration for
        // bd_material. Without such a configuration both stay empty, so st_ fields keep the
        // template's values and nothing is cleared.
        Map<String, Boolean> map = new HashMap<>();
        Set<String> standardproperties = new HashSet<>();
        if(propertiesconfig !=null && propertiesconfig.getDynamicObjectCollection("colsmap")!=null && propertiesconfig.getDynamicObjectCollection("colsmap").size() >0){
            for(DynamicObject prop:propertiesconfig.getDynamicObjectCollection("colsmap")){
                // A configured target column that is not an st_ field of the template goes into
                // standardproperties and is cleared on every new material. When the template has
                // no st_ fields at all, propertys is null and nothing is added here.
                if(prop.getString("targetobjcol") !=null && propertys !=null && propertys.size() >0 &&!propertys.contains(prop.getString("targetobjcol"))){
                    standardproperties.add(prop.getString("targetobjcol"));
                }
                // Configured st_ columns are recorded with false. That value makes the copy step
                // in the row loop take their values from the application row.
                if(prop.getString("targetobjcol")!=null && prop.getString("targetobjcol").startsWith("st_")){
                    map.put(prop.getString("targetobjcol"), false);
                }
            }
        }

        // Row i of materialDatas pairs with ids[i]. An exception stops the loop, leaving earlier
        // rows' related allocation rows written but nothing saved.
        for (int i = 0; i < materialDatas.size(); i++) {
            // The template is looked up by the row's templatematerial pk, so it must be among the
            // templates loaded by the caller.
            tempMaterial = tempMaterials.get(materialDatas.get(i).getDynamicObject("templatematerial").getPkValue());
            // 克隆模板物料数据
            DynamicObject newMaterial = (DynamicObject) (cloneUtils.clone(tempMaterial.getDataEntityType(), tempMaterial));
            // id and masterid both take the generated id, replacing the template's values so that
            // the clone is saved as a new record.
            newMaterial.set("id", ids[i]);
            newMaterial.set("masterid", ids[i]);
            // The code rule is evaluated against the template data and the current login org. An
            // empty result sends the row to its own applynumber instead.
            code = CodeRuleServiceHelper.getNumber("bd_material", tempMaterial, RequestContext.get().getLoginOrg());
            // 执行编码策略生成编码
            if (!StringUtils.isEmpty(code)) {
                // The new material's create org is copied from the template, so uniqueness is
                // checked per number within that org. For example, number X in org 100 is refused
                // if org 100 already has a material numbered X.
                DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache("bd_material", new QFilter[]{new QFilter("number", "=", code), new QFilter("createorg", "=", newMaterial.getDynamicObject("createorg").getPkValue())});
                // 编码已存在
                if (material != null) {
                    // Thrown inside the row loop, so no material of this bill reaches
                    // SaveServiceHelper.
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s物料编码已存在，请修改。", "TemplateMaterialHelper_0", "bd-master-business"), code));
                }
                newMaterial.set("number", code);
                // 记录申请单物料和申请单编码
                numberMap.put(materialDatas.get(i).getString("id"), code);
            } else {
                // Fallback when the code rule produces no number: the number requested on the
                // application row.
                number = materialDatas.get(i).getString("applynumber");
                DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache("bd_material", new QFilter[]{new QFilter("number", "=", number), new QFilter("createorg", "=", newMaterial.getDynamicObject("createorg").getPkValue())});
                // 编码已存在
                if (numbers.contains(number) || material != null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s物料编码已存在，请修改。", "TemplateMaterialHelper_0", "bd-master-business"), number));
                }
                numbers.add(number);
                newMaterial.set("number", number);
                // 记录申请单物料和申请单编码
                numberMap.put(materialDatas.get(i).getString("id"), materialDatas.get(i).getString("applynumber"));
            }
            // Only st_ fields named in the property configuration are touched here, and they take
            // the application row's value. An st_ field not in the configuration keeps the value
            // cloned from the template.
            if(propertys !=null && propertys.size()>0){
                Iterator<String > iter=propertys.iterator();
                while(iter.hasNext()){
                    String property  =iter.next();
                    if(map.containsKey(property)){
                        if(map.get(property)){
                            newMaterial.set(property,tempMaterial.get(property));
                        }else{
                            newMaterial.set(property,materialDatas.get(i).get(property));
                        }
                    }
                }
            }

            // The name always comes from the application row. The model number is copied only when
            // its locale value on the row is non-empty; otherwise the template's model number
            // stays.
            newMaterial.set("name", materialDatas.get(i).get("materialname"));
            if (!StringUtils.isEmpty(materialDatas.get(i).getLocaleString("modelnum").getLocaleValue())) {
                newMaterial.set("modelnum", materialDatas.get(i).get("modelnum"));
            }
            // oldnumber is cleared and approvedate is set to now, because the clone would
            // otherwise carry the template's values.
            newMaterial.set("oldnumber", null);
            newMaterial.set("approvedate", new Date());
            setPublicAttribute(proposer, newMaterial);
            //清空自定义字段的数据
            if(standardproperties.size() >0){
                for(String prop:standardproperties){
                    newMaterial.set(prop,null);
                }
            }
            materialRs.add(newMaterial);

            // Pairs the template id with the new id. generateMaterialAllocationData uses these
            // pairs to copy the template's use-register and _u rows to the new material.
            materialValueVo=new MaterialValueVo(tempMaterial.getString("id"),ids[i]);
            materialPksList.add(materialValueVo);
            materialDynsMap.put(tempMaterial.getString("id"), newMaterial);
            // materialDynsMap must hold this row's new material before the business-info calls
            // that follow, because each of those clones sets its masterid by looking up the
            // template id there. The multi-unit and group-detail clones receive the new material
            // directly as an argument.
            materialPks.add(tempMaterial.getString("id"));
            //物料多计量单位
            newMultimeasureUnitData(tempMultimeasureunit, tempMaterial, multimeasureunitRes,cloneUtils,multunitqueryMap,newMaterial);
            //物料分组
            newMaterialgroupDetail(tempMaterialgroupdetail, tempMaterial, materialgroupdetailRes,cloneUtils,groupdetailqueryMap,newMaterial);
            //库存信息
            materialinventoryinfoOrgSet=newMaterialinventoryinfoData(materialinventoryinfo,materialDynsMap, tempMaterial,materialinventoryinfoRes,cloneUtils,materialinventoryinfoQueryMap,proposer,materialinventoryinfoUseOrgIds);
            //销售信息单据
            materialsalinfoOrgSet=newMaterialsalinfoData(materialsalinfo, materialDynsMap,tempMaterial,materialsalinfoRes,cloneUtils,materialsalinfoQueryMap,proposer,materialsalinfoUseOrgIds);
            //采购信息
            materialpurchaseinfoOrgSet=newMaterialpurchaseinfoData(materialpurchaseinfo, materialDynsMap,tempMaterial,materialpurchaseinfoRes,cloneUtils,materialpurchaseinfoQueryMap,proposer,materialpurchaseinfoUseOrgIds);
            //生产信息
            materialmftinfoOrgSet=newMaterialmftinfoData(materialmftinfo, materialDynsMap,tempMaterial,materialmftinfoRes,cloneUtils,materialmftinfoQueryMap,proposer,materialmftinfoUseOrgIds);
            //检验方案
            inspectcfgInfoOrgSet=newInspectcfgInfoData(inspectcfgInfo, materialDynsMap,tempMaterial,inspectcfgInfoRes,cloneUtils,inspectcfgInfoQueryMap,proposer,inspectcfgInfoUseOrgIds);
            //核算信息
            materialcalinfoOrgSet=newMaterialcalInfoData(materialcalinfo, materialDynsMap,tempMaterial,materialcalinfoRes,cloneUtils,materialcalinfoQueryMap,proposer,materialcalinfoUseOrgIds);
            //计划信息
            materialplaninfoOrgSet=newMaterialplaninfoData(materialplaninfo, materialDynsMap,tempMaterial,materialplaninfoRes,cloneUtils,materialplaninfoQueryMap,proposer,materialplaninfoUseOrgIds);
        }
        // Material allocation rows are written first, each batch under a TX.required handle.
        // The materials themselves are saved after that.
        try{
            // Runs once after the loop, for all rows together. It returns null only for an empty
            // materialPks, and every loop iteration adds to that set.
            materialOrgSet=generateMaterialAllocationData(materialPks,materialPksList);
            // The new material ids joined with commas; for example, ids 1001 and 1002 give
            // "1001,1002". executeUtableData passes this text to
            // TemplateMaterialUtil.getUseRangeTable.
            StringBuffer dataIds = new StringBuffer();
            for (int i = 0; i < materialRs.size(); i++) {
                if(i==(materialRs.size()-1)){
                    dataIds.append(materialRs.get(i).getLong("id"));
                }else{
                    dataIds.append(materialRs.get(i).getLong("id")).append(",");
                }
            }
            if (materialRs.size() > 0) {
                // The materials are saved before their related records, so the masterid references
                // in the later saves point at stored materials. baseDataAddnewHandler then
                // receives the same objects.
                SaveServiceHelper.save(materialRs.toArray(new DynamicObject[materialRs.size()]));
                BaseDataServiceHelper.baseDataAddnewHandler(materialRs.toArray(new DynamicObject[materialRs.size()]));
                if(materialOrgSet !=null && materialOrgSet.size()>0){
                    // The use-range SQL runs only when the allocation step produced at least one
                    // use org.
                    executeUtableData(materialOrgSet, dataIds, "T_BD_MATERIALUSEREG", "T_BD_MATERIAL_U", "T_BD_MATERIALEXC", DBRoute.basedata);
                }
            }

        }catch (Exception e){
            // Any failure in this block is logged and rethrown, so the bill's numbers are not
            // returned as created.
            log.error("materialallocationdata fail:"+new Throwable(e));
            // Rethrown unchanged, so the rollback path in createMaterialAndStrategyData is
            // reached.
            throw e;
        }

        // Multi-unit and group-detail clones are saved without any allocation or use-range step.
        if(multimeasureunitRes.size() >0){
            SaveServiceHelper.save(multimeasureunitRes.toArray(new DynamicObject[multimeasureunitRes.size()]));
        }
        if(materialgroupdetailRes.size() >0){
            SaveServiceHelper.save(materialgroupdetailRes.toArray(new DynamicObject[materialgroupdetailRes.size()]));
        }
        // Each business-info type follows the same pattern: join the new ids, save the clones,
        // call baseDataAddnewHandler, then run the use-range SQL against that type's register, _u
        // and exc tables for the use orgs gathered during the loop. A type with no clones is
        // skipped entirely.
        if(materialinventoryinfoRes.size() >0){
            StringBuffer dataIds = new StringBuffer();
            for (int i = 0; i < materialinventoryinfoRes.size(); i++) {
                if(i==(materialinventoryinfoRes.size()-1)){
                    dataIds.append(materialinventoryinfoRes.get(i).getLong("id"));
                }else{
                    dataIds.append(materialinventoryinfoRes.get(i).getLong("id")).append(",");
                }
            }
            SaveServiceHelper.save(materialinventoryinfoRes.toArray(new DynamicObject[materialinventoryinfoRes.size()]));
            BaseDataServiceHelper.baseDataAddnewHandler(materialinventoryinfoRes.toArray(new DynamicObject[materialinventoryinfoRes.size()]));
            if(materialinventoryinfoOrgSet !=null && materialinventoryinfoOrgSet.size()>0){
                executeUtableData(materialinventoryinfoOrgSet, dataIds, "T_BD_MATERIALINVINFOUSEREG", "T_BD_MATERIALINVINFO_U", "T_BD_MATERIALINVINFOEXC", DBRoute.basedata);
            }
        }
        // Sales info follows the same order as inventory info, with its own three tables.
        if(materialsalinfoRes.size() >0){
            StringBuffer dataIds = new StringBuffer();
            for (int i = 0; i < materialsalinfoRes.size(); i++) {
                if(i==(materialsalinfoRes.size()-1)){
                    dataIds.append(materialsalinfoRes.get(i).getLong("id"));
                }else{
                    dataIds.append(materialsalinfoRes.get(i).getLong("id")).append(",");
                }
            }
            SaveServiceHelper.save(materialsalinfoRes.toArray(new DynamicObject[materialsalinfoRes.size()]));
            BaseDataServiceHelper.baseDataAddnewHandler(materialsalinfoRes.toArray(new DynamicObject[materialsalinfoRes.size()]));
            if(materialsalinfoOrgSet !=null && materialsalinfoOrgSet.size()>0){
                executeUtableData(materialsalinfoOrgSet, dataIds, "T_BD_MATERIALSALINFOUSEREG", "T_BD_MATERIALSALINFO_U", "T_BD_MATERIALSALINFOEXC", DBRoute.basedata);
            }
        }
        if(materialpurchaseinfoRes.size() >0){
            StringBuffer dataIds = new StringBuffer();
            for (int i = 0; i < materialpurchaseinfoRes.size(); i++) {
                if(i==(materialpurchaseinfoRes.size()-1)){
                    dataIds.append(materialpurchaseinfoRes.get(i).getLong("id"));
                }else{
                    dataIds.append(materialpurchaseinfoRes.get(i).getLong("id")).append(",");
                }
            }
            SaveServiceHelper.save(materialpurchaseinfoRes.toArray(new DynamicObject[materialpurchaseinfoRes.size()]));
            BaseDataServiceHelper.baseDataAddnewHandler(materialpurchaseinfoRes.toArray(new DynamicObject[materialpurchaseinfoRes.size()]));
            if(materialpurchaseinfoOrgSet !=null && materialpurchaseinfoOrgSet.size()>0){
                executeUtableData(materialpurchaseinfoOrgSet, dataIds, "T_BD_MATERIALPURINFOUSEREG", "T_BD_MATERIALPURINFO_U", "T_BD_MATERIALPURINFOEXC", DBRoute.basedata);
            }
        }
        if(materialmftinfoRes.size() >0){
            StringBuffer dataIds = new StringBuffer();
            for (int i = 0; i < materialmftinfoRes.size(); i++) {
                if(i==(materialmftinfoRes.size()-1)){
                    dataIds.append(materialmftinfoRes.get(i).getLong("id"));
                }else{
                    dataIds.append(materialmftinfoRes.get(i).getLong("id")).append(",");
                }
            }
            SaveServiceHelper.save(materialmftinfoRes.toArray(new DynamicObject[materialmftinfoRes.size()]));
            BaseDataServiceHelper.baseDataAddnewHandler(materialmftinfoRes.toArray(new DynamicObject[materialmftinfoRes.size()]));
            if(materialmftinfoOrgSet !=null && materialmftinfoOrgSet.size()>0){
                executeUtableData(materialmftinfoOrgSet, dataIds, "T_BD_MATERIALMFTINFOUSEREG", "T_BD_MATERIALMFTINFO_U", "T_BD_MATERIALMFTINFOEXC", DBRoute.basedata);
            }
        }
        if(inspectcfgInfoRes.size() >0){
            StringBuffer dataIds = new StringBuffer();
            for (int i = 0; i < inspectcfgInfoRes.size(); i++) {
                if(i==(inspectcfgInfoRes.size()-1)){
                    dataIds.append(inspectcfgInfoRes.get(i).getLong("id"));
                }else{
                    dataIds.append(inspectcfgInfoRes.get(i).getLong("id")).append(",");
                }
            }
            SaveServiceHelper.save(inspectcfgInfoRes.toArray(new DynamicObject[inspectcfgInfoRes.size()]));
            BaseDataServiceHelper.baseDataAddnewHandler(inspectcfgInfoRes.toArray(new DynamicObject[inspectcfgInfoRes.size()]));
            if(inspectcfgInfoOrgSet !=null && inspectcfgInfoOrgSet.size()>0){
                executeUtableData(inspectcfgInfoOrgSet, dataIds, "T_BD_INSPECT_CFGUSEREG", "T_BD_INSPECT_CFG_U", "T_BD_INSPECT_CFGEXC", DBRoute.basedata);
            }
        }
        if(materialcalinfoRes.size() >0){
            StringBuffer dataIds = new StringBuffer();
            for (int i = 0; i < materialcalinfoRes.size(); i++) {
                if(i==(materialcalinfoRes.size()-1)){
                    dataIds.append(materialcalinfoRes.get(i).getLong("id"));
                }else{
                    dataIds.append(materialcalinfoRes.get(i).getLong("id")).append(",");
                }
            }
            SaveServiceHelper.save(materialcalinfoRes.toArray(new DynamicObject[materialcalinfoRes.size()]));
            BaseDataServiceHelper.baseDataAddnewHandler(materialcalinfoRes.toArray(new DynamicObject[materialcalinfoRes.size()]));
            if(materialcalinfoOrgSet !=null && materialcalinfoOrgSet.size()>0){
                executeUtableData(materialcalinfoOrgSet, dataIds, "T_BD_MATERIALCALINFOUSEREG", "T_BD_MATERIALCALINFO_U", "T_BD_MATERIALCALINFOEXC", DBRoute.basedata);
            }
        }
        // Plan info is the only type whose use-range SQL runs on DBRoute.of("scm"); every other
        // type here uses DBRoute.basedata.
        if(materialplaninfoRes.size() >0){
            StringBuffer dataIds = new StringBuffer();
            for (int i = 0; i < materialplaninfoRes.size(); i++) {
                if(i==(materialplaninfoRes.size()-1)){
                    dataIds.append(materialplaninfoRes.get(i).getLong("id"));
                }else{
                    dataIds.append(materialplaninfoRes.get(i).getLong("id")).append(",");
                }
            }
            SaveServiceHelper.save(materialplaninfoRes.toArray(new DynamicObject[materialplaninfoRes.size()]));
            BaseDataServiceHelper.baseDataAddnewHandler(materialplaninfoRes.toArray(new DynamicObject[materialplaninfoRes.size()]));
            if(materialplaninfoOrgSet !=null && materialplaninfoOrgSet.size()>0){
                executeUtableData(materialplaninfoOrgSet, dataIds, "T_MPDM_MATERIALPLANUSEREG", "T_MPDM_MATERIALPLAN_U", "T_MPDM_MATERIALPLANEXC", DBRoute.of("scm"));
            }
        }

    }
    /**
     * 按使用组织批量执行使用范围表数据
     * @param materialinfoOrgSet
     * @param dataIds
     * @param table_usereg
     * @param table_u
     * @param table_exc
     * @param dbRoute
     */
    private void executeUtableData(Set<Long> materialinfoOrgSet,StringBuffer dataIds, String table_usereg, String table_u, String table_exc, DBRoute dbRoute) {
        // One parameter array per use org; for example, orgs {100, 200} give two entries.
        List<Object[]> sqlparams = new ArrayList<>(materialinfoOrgSet.size());
        SqlParameter[] sqlParams = null;
        for (Long useOrgId : materialinfoOrgSet) {
            sqlParams = new SqlParameter[3];
            // All three placeholders of the statement receive the same use org id, so org 100
            // yields [100, 100, 100].
            sqlParams[0] = new SqlParameter("FUSEORGID", Types.BIGINT, useOrgId);
            sqlParams[1] = new SqlParameter("FUSEORGID", Types.BIGINT, useOrgId);
            sqlParams[2] = new SqlParameter("FUSEORGID", Types.BIGINT, useOrgId);
            sqlparams.add(sqlParams);
        }
        // sqlparams is never null. An empty org set leaves it empty, and then no statement is
        // built or run.
        if(sqlparams !=null && sqlparams.size() >0){
            String sql = TemplateMaterialUtil.getUseRangeTable(dataIds.toString(), table_usereg,table_u,table_exc);
            DB.executeBatch(dbRoute, sql, sqlparams);
        }

    }

    /**
     * 设置对象公共属性
     * @param proposer 申请人
     * @param object 对象
     */
    private void setPublicAttribute(String proposer, DynamicObject object) {
        // createtime and modifytime come from two separate Date objects, so they can differ by a
        // few milliseconds.
        object.set("createtime", new Date());
        object.set("modifytime", new Date());
        // A bare bos_user object carrying only the proposer id serves as the creator and modifier
        // reference; no user record is loaded.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", proposer);
        object.set("creator", user);
        object.set("modifier", user);
    }

    /**
     * 设置分配数据
     * @param materialplaninfo
     * @param materialDynsMap
     * @param tempMaterial
     * @param materialplaninfoRes
     * @param cloneUtils
     * @param materialplaninfoQueryMap
     * @param proposer
     * @param materialplaninfoUseOrgIds
     * @return
     */
    private Set<Long> newMaterialplaninfoData(Map<Object, DynamicObject> materialplaninfo,
        Map<String, DynamicObject> materialDynsMap,
        DynamicObject tempMaterial,
        List<DynamicObject> materialplaninfoRes,
        CloneUtils cloneUtils,
        Map<String, List<String>> materialplaninfoQueryMap,
        String proposer,
        Set<Long> materialplaninfoUseOrgIds) {
        // Clones the plan records of one template for its new material and writes their allocation
        // rows immediately. The clones themselves are only queued in materialplaninfoRes for the
        // later save. Returns the accumulator it was given, after adding the use orgs read for
        // these records.
        DynamicObject materialplaninfoObj=null;
        DynamicObject materialplaninfoObjDyn=null;
        // Null when the template has no plan records; the accumulator is then returned untouched.
        List<String> materialplaninfoDynList=materialplaninfoQueryMap.get(tempMaterial.getString("id"));
        if(materialplaninfoDynList != null && materialplaninfoDynList.size() >0){
            Map<String, String> materialplaninfoMap = new HashMap<>(materialplaninfoDynList.size());
            Set<String> materialplaninfoPksPks = new HashSet<>(materialplaninfoDynList.size());
            // One fresh id per plan record of this template, used in list order through the
            // counter.
            long[] materialplaninfoPks = DB.genLongIds("T_MPDM_MATERIALPLAN", materialplaninfoDynList.size());
            int materialplaninfoCount=0;
            // Resolved once per call. When the entity's master id property is not named masterid,
            // that property gets the record's own new id, making each clone its own master, while
            // masterid still points at the new material.
            String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName("mpdm_materialplan");
            for(String materialplan:materialplaninfoDynList){
                materialplaninfoObj= materialplaninfo.get(Long.valueOf(materialplan));
                materialplaninfoObjDyn=(DynamicObject) (cloneUtils.clone(materialplaninfoObj.getDataEntityType(), materialplaninfoObj));
                // masterid is set to the new material object stored under the template id, so the
                // clone belongs to the material created from that template.
                materialplaninfoObjDyn.set("masterid",materialDynsMap.get(materialplaninfoObj.getDynamicObject("masterid").getString("id")));
                materialplaninfoObjDyn.set("id",materialplaninfoPks[materialplaninfoCount]);
                if (!"masterid".equals(masterIdPropName)) {
                    materialplaninfoObjDyn.set(masterIdPropName, materialplaninfoPks[materialplaninfoCount]);
                }
                // Plan clones get a creator and timestamps but, unlike the other business-info
                // types here, no audit time.
                setPublicAttribute(proposer, materialplaninfoObjDyn);
                materialplaninfoRes.add(materialplaninfoObjDyn);
                materialplaninfoPksPks.add(materialplaninfoObj.getString("id"));
                // The key is the old record id followed directly by its create org id, and the
                // value is the new id as text. For example, record 500 from org 100 gives key
                // "500100". The map goes to the allocation step together with the old record ids.
                materialplaninfoMap.put(materialplaninfoObj.getString("id") + materialplaninfoObj.getDynamicObject("createorg").getString("id"), String.valueOf(materialplaninfoPks[materialplaninfoCount]));
                materialplaninfoCount++;
            }
            // The set and the map both grow in every iteration, so this guard passes whenever the
            // record list was non-empty.
            if(materialplaninfoPksPks.size() >0 && materialplaninfoMap.size() >0){
                try{
                    // An allocation failure is logged and rethrown, so no clone is saved without
                    // its allocation rows.
                    materialplaninfoUseOrgIds.addAll(generateMaterialplaninfoAllocationData(materialplaninfoPksPks,materialplaninfoMap));
                }catch (Exception e){
                    log.error("generateMaterialplaninfoAllocationData fail:"+new Throwable(e));
                    throw e;
                }
            }
        }
        // The same set object that was passed in, shared across all rows of the bill.
        return materialplaninfoUseOrgIds;
    }

    /**
     * 设置分配数据
     * @param materialcalinfo
     * @param materialDynsMap
     * @param tempMaterial
     * @param materialcalinfoRes
     * @param cloneUtils
     * @param materialcalinfoQueryMap
     * @param proposer
     * @param materialcalinfoUseOrgIds
     * @return
     */
    private Set<Long> newMaterialcalInfoData(Map<Object, DynamicObject> materialcalinfo,
        Map<String, DynamicObject> materialDynsMap,
        DynamicObject tempMaterial,
        List<DynamicObject> materialcalinfoRes,
        CloneUtils cloneUtils,
        Map<String, List<String>> materialcalinfoQueryMap,
        String proposer,
        Set<Long> materialcalinfoUseOrgIds) {
        // Counterpart of the plan method for bd_materialcalinfo: the same cloning, id, master id
        // and allocation steps, with audittime also set.
        DynamicObject materialcalinfoObj=null;
        DynamicObject materialcalinfoObjDyn=null;
        List<String> materialcalinfoDynList=materialcalinfoQueryMap.get(tempMaterial.getString("id"));
        if(materialcalinfoDynList != null && materialcalinfoDynList.size() >0){
            Map<String, String> materialcalinfoMap = new HashMap<>(materialcalinfoDynList.size());
            Set<String> materialcalinfoPksPks = new HashSet<>(materialcalinfoDynList.size());
            long[] materialcalinfoPks = DB.genLongIds("T_BD_MATERIALCALINFO", materialcalinfoDynList.size());
            int materialcalinfoCount=0;
            String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName("bd_materialcalinfo");
            for(String materialcal:materialcalinfoDynList){
                materialcalinfoObj= materialcalinfo.get(Long.valueOf(materialcal));
                materialcalinfoObjDyn=(DynamicObject) (cloneUtils.clone(materialcalinfoObj.getDataEntityType(), materialcalinfoObj));
                materialcalinfoObjDyn.set("masterid",materialDynsMap.get(materialcalinfoObj.getDynamicObject("masterid").getString("id")));
                materialcalinfoObjDyn.set("id",materialcalinfoPks[materialcalinfoCount]);
                if (!"masterid".equals(masterIdPropName)) {
                    materialcalinfoObjDyn.set(masterIdPropName, materialcalinfoPks[materialcalinfoCount]);
                }
                setPublicAttribute(proposer, materialcalinfoObjDyn);
                // audittime is set to now for the clone instead of keeping the template's value.
                materialcalinfoObjDyn.set("audittime",new Date());
                materialcalinfoRes.add(materialcalinfoObjDyn);
                materialcalinfoPksPks.add(materialcalinfoObj.getString("id"));
                materialcalinfoMap.put(materialcalinfoObj.getString("id") + materialcalinfoObj.getDynamicObject("createorg").getString("id"), String.valueOf(materialcalinfoPks[materialcalinfoCount]));
                materialcalinfoCount++;
            }
            if(materialcalinfoPksPks.size() >0 &&materialcalinfoMap.size() >0){
                try{
                    // addAll needs a non-null set. The generate method returns null only for an
                    // empty id set, which the guard above excludes.
                    materialcalinfoUseOrgIds.addAll(generateMaterialcalinfoAllocationData(materialcalinfoPksPks,materialcalinfoMap));
                }catch (Exception e){
                    log.error("generateMaterialcalinfoAllocationData fail:"+new Throwable(e));
                    throw e;
                }
            }
        }
        return materialcalinfoUseOrgIds;
    }

    /**
     * 设置分配数据
     * @param inspectcfgInfo
     * @param materialDynsMap
     * @param tempMaterial
     * @param inspectcfgInfoRes
     * @param cloneUtils
     * @param inspectcfgInfoQueryMap
     * @param proposer
     * @param inspectcfgInfoUseOrgIds
     * @return
     */
    private Set<Long> newInspectcfgInfoData(Map<Object, DynamicObject> inspectcfgInfo,
        Map<String, DynamicObject> materialDynsMap,
        DynamicObject tempMaterial,
        List<DynamicObject> inspectcfgInfoRes,
        CloneUtils cloneUtils,
        Map<String, List<String>> inspectcfgInfoQueryMap,
        String proposer,
        Set<Long> inspectcfgInfoUseOrgIds) {
        // Counterpart for bd_inspect_cfg. Here the clone's auditdate, not audittime, is set to
        // now.
        DynamicObject inspectcfgObj=null;
        DynamicObject inspectcfgObjDyn=null;
        List<String> inspectcfgInfoDynList=inspectcfgInfoQueryMap.get(tempMaterial.getString("id"));
        if(inspectcfgInfoDynList != null && inspectcfgInfoDynList.size() >0){
            Map<String, String> inspectcfgInfoMap = new HashMap<>(inspectcfgInfoDynList.size());
            Set<String> inspectcfgInfoPksPks = new HashSet<>(inspectcfgInfoDynList.size());
            // Ids are drawn from the T_BD_INSPECT_CFG sequence, one per record of this template.
            long[] inspectcfgInfoPks = DB.genLongIds("T_BD_INSPECT_CFG", inspectcfgInfoDynList.size());
            int inspectcfgInfoCount=0;
            String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName("bd_inspect_cfg");
            for(String inspectcfg:inspectcfgInfoDynList){
                inspectcfgObj= inspectcfgInfo.get(Long.valueOf(inspectcfg));
                inspectcfgObjDyn=(DynamicObject) (cloneUtils.clone(inspectcfgObj.getDataEntityType(), inspectcfgObj));
                inspectcfgObjDyn.set("masterid",materialDynsMap.get(inspectcfgObj.getDynamicObject("masterid").getString("id")));
                inspectcfgObjDyn.set("id",inspectcfgInfoPks[inspectcfgInfoCount]);
                if (!"masterid".equals(masterIdPropName)) {
                    inspectcfgObjDyn.set(masterIdPropName, inspectcfgInfoPks[inspectcfgInfoCount]);
                }
                setPublicAttribute(proposer, inspectcfgObjDyn);
                inspectcfgObjDyn.set("auditdate",new Date());
                inspectcfgInfoRes.add(inspectcfgObjDyn);
                inspectcfgInfoPksPks.add(inspectcfgObj.getString("id"));
                inspectcfgInfoMap.put(inspectcfgObj.getString("id") + inspectcfgObj.getDynamicObject("createorg").getString("id"), String.valueOf(inspectcfgInfoPks[inspectcfgInfoCount]));
                inspectcfgInfoCount++;
            }
            if(inspectcfgInfoPksPks.size() >0 &&inspectcfgInfoMap.size() >0){
                try{
                    inspectcfgInfoUseOrgIds.addAll(generateInspectcfgAllocationData(inspectcfgInfoPksPks,inspectcfgInfoMap));
                }catch (Exception e){
                    log.error("generateInspectcfgAllocationData fail:"+new Throwable(e));
                    throw e;
                }
            }
        }
        return inspectcfgInfoUseOrgIds;
    }

    /**
     * 设置分配数据
     * @param materialmftinfo
     * @param materialDynsMap
     * @param tempMaterial
     * @param materialmftinfoRes
     * @param cloneUtils
     * @param materialmftinfoQueryMap
     * @param proposer
     * @param materialmftinfoUseOrgIds
     * @return
     */
    private Set<Long> newMaterialmftinfoData(Map<Object, DynamicObject> materialmftinfo, Map<String, DynamicObject> materialDynsMap,
        DynamicObject tempMaterial,
        List<DynamicObject> materialmftinfoRes,
        CloneUtils cloneUtils,
        Map<String, List<String>> materialmftinfoQueryMap,
        String proposer,
        Set<Long> materialmftinfoUseOrgIds) {
        // Counterpart for bd_materialmftinfo: the same steps, with audittime set to now.
        DynamicObject materialmftinfoObj=null;
        DynamicObject materialmftinfoObjDyn=null;
        List<String> materialmftinfoDynList=materialmftinfoQueryMap.get(tempMaterial.getString("id"));
        if(materialmftinfoDynList != null && materialmftinfoDynList.size() >0){
            Map<String, String> materialmftinfoMap = new HashMap<>(materialmftinfoDynList.size());
            Set<String> materialmftinfoPksPks = new HashSet<>(materialmftinfoDynList.size());
            long[] materialmftinfoPks = DB.genLongIds("T_BD_MATERIALMFTINFO", materialmftinfoDynList.size());
            int materialmftinfoCount=0;
            String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName("bd_materialmftinfo");
            for(String materialmft:materialmftinfoDynList){
                materialmftinfoObj= materialmftinfo.get(Long.valueOf(materialmft));
                materialmftinfoObjDyn=(DynamicObject) (cloneUtils.clone(materialmftinfoObj.getDataEntityType(), materialmftinfoObj));
                materialmftinfoObjDyn.set("masterid",materialDynsMap.get(materialmftinfoObj.getDynamicObject("masterid").getString("id")));
                materialmftinfoObjDyn.set("id",materialmftinfoPks[materialmftinfoCount]);
                if (!"masterid".equals(masterIdPropName)) {
                    materialmftinfoObjDyn.set(masterIdPropName, materialmftinfoPks[materialmftinfoCount]);
                }
                setPublicAttribute(proposer, materialmftinfoObjDyn);
                materialmftinfoObjDyn.set("audittime",new Date());
                materialmftinfoRes.add(materialmftinfoObjDyn);
                materialmftinfoPksPks.add(materialmftinfoObj.getString("id"));
                materialmftinfoMap.put(materialmftinfoObj.getString("id") + materialmftinfoObj.getDynamicObject("createorg").getString("id"), String.valueOf(materialmftinfoPks[materialmftinfoCount]));
                materialmftinfoCount++;
            }
            if(materialmftinfoPksPks.size() >0 &&materialmftinfoMap.size() >0){
                try{
                    materialmftinfoUseOrgIds.addAll(generateMaterialmftinfoAllocationData(materialmftinfoPksPks,materialmftinfoMap));
                }catch (Exception e){
                    log.error("generateMaterialmftinfoAllocationData fail:"+new Throwable(e));
                    throw e;
                }
            }

        }
        return materialmftinfoUseOrgIds;
    }

    /**
     * 设置分配数据
     * @param materialpurchaseinfo
     * @param materialDynsMap
     * @param tempMaterial
     * @param materialpurchaseinfoRes
     * @param cloneUtils
     * @param materialpurchaseinfoQueryMap
     * @param proposer
     * @param materialpurchaseinfoUseOrgIds
     * @return
     */
    private Set<Long> newMaterialpurchaseinfoData(Map<Object, DynamicObject> materialpurchaseinfo,
        Map<String, DynamicObject> materialDynsMap,
        DynamicObject tempMaterial,
        List<DynamicObject> materialpurchaseinfoRes,
        CloneUtils cloneUtils,
        Map<String, List<String>> materialpurchaseinfoQueryMap,
        String proposer,
        Set<Long> materialpurchaseinfoUseOrgIds) {
        // Counterpart for bd_materialpurchaseinfo. The old ids collected here feed
        // generateMaterialpurchaseAllocationData, and the clones in materialpurchaseinfoRes are
        // saved after the materials.
        DynamicObject materialpurchaseinfoDyn=null;
        List<String> materialpurchaseinfoDynList=materialpurchaseinfoQueryMap.get(tempMaterial.getString("id"));
        if(materialpurchaseinfoDynList != null && materialpurchaseinfoDynList.size() >0){
            Map<String, String> materialpurchaseMap = new HashMap<>(materialpurchaseinfoDynList.size());
            Set<String> materialpurchaseinfoPks = new HashSet<>(materialpurchaseinfoDynList.size());
            long[] materialpurchasePks = DB.genLongIds("T_BD_MATERIALPURINFO", materialpurchaseinfoDynList.size());
            int materialpurchaseCount=0;
            DynamicObject purchaseObj =null;
            String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName("bd_materialpurchaseinfo");
            for(String materialpurchase:materialpurchaseinfoDynList){
                purchaseObj= materialpurchaseinfo.get(Long.valueOf(materialpurchase));
                materialpurchaseinfoDyn=(DynamicObject) (cloneUtils.clone(purchaseObj.getDataEntityType(), purchaseObj));
                // The lookup finds the material put into materialDynsMap for this template just
                // before the call, because these records were grouped under that same template id.
                materialpurchaseinfoDyn.set("masterid",materialDynsMap.get(purchaseObj.getDynamicObject("masterid").getString("id")));
                materialpurchaseinfoDyn.set("id",materialpurchasePks[materialpurchaseCount]);
                if (!"masterid".equals(masterIdPropName)) {
                    materialpurchaseinfoDyn.set(masterIdPropName, materialpurchasePks[materialpurchaseCount]);
                }
                setPublicAttribute(proposer, materialpurchaseinfoDyn);
                materialpurchaseinfoDyn.set("audittime",new Date());
                materialpurchaseinfoRes.add(materialpurchaseinfoDyn);
                materialpurchaseinfoPks.add(purchaseObj.getString("id"));
                materialpurchaseMap.put(purchaseObj.getString("id") + purchaseObj.getDynamicObject("createorg").getString("id"),
                    String.valueOf(materialpurchasePks[materialpurchaseCount]));
                materialpurchaseCount++;
            }
            if(materialpurchaseinfoPks.size() >0 && materialpurchaseMap.size() >0 ){
                try{
                    materialpurchaseinfoUseOrgIds.addAll(generateMaterialpurchaseAllocationData(materialpurchaseinfoPks,materialpurchaseMap));
                }catch (Exception e){
                    log.error("materialpurchaseinfoallocationdata fail:"+new Throwable(e));
                    throw e;
                }
            }
        }
        return materialpurchaseinfoUseOrgIds;
    }

    /**
     * 设置分配数据
     * @param materialsalinfo
     * @param materialDynsMap
     * @param tempMaterial
     * @param materialsalinfoRes
     * @param cloneUtils
     * @param materialsalinfoQueryMap
     * @param proposer
     * @param materialsalinfoUseOrgIds
     * @return
     */
    private Set<Long> newMaterialsalinfoData(Map<Object, DynamicObject> materialsalinfo,
        Map<String, DynamicObject> materialDynsMap,
        DynamicObject tempMaterial,
        List<DynamicObject> materialsalinfoRes,
        CloneUtils cloneUtils,
        Map<String, List<String>> materialsalinfoQueryMap,
        String proposer,
        Set<Long> materialsalinfoUseOrgIds) {
        // Counterpart for bd_materialsalinfo: the same steps, with audittime set to now.
        DynamicObject materialsalinfoDyn=null;
        List<String> materialsalinfoDynList=materialsalinfoQueryMap.get(tempMaterial.getString("id"));
        if(materialsalinfoDynList != null && materialsalinfoDynList.size() >0){
            Map<String, String> materialsalMap = new HashMap<>(materialsalinfoDynList.size());
            Set<String> materialsalinfoPks = new HashSet<>(materialsalinfoDynList.size());
            int materialsalCount=0;
            DynamicObject saleInfoObj=null;
            // Ids are drawn from the T_BD_MATERIALSALINFO sequence, one per record of this
            // template.
            long[] materialsalPks = DB.genLongIds("T_BD_MATERIALSALINFO", materialsalinfoDynList.size());
            String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName("bd_materialsalinfo");
            for(String saleInfo:materialsalinfoDynList){
                saleInfoObj= materialsalinfo.get(Long.valueOf(saleInfo));
                materialsalinfoDyn=(DynamicObject) (cloneUtils.clone(saleInfoObj.getDataEntityType(), saleInfoObj));
                materialsalinfoDyn.set("masterid",materialDynsMap.get(saleInfoObj.getDynamicObject("masterid").getString("id")));
                materialsalinfoDyn.set("id",materialsalPks[materialsalCount]);
                if (!"masterid".equals(masterIdPropName)) {
                    materialsalinfoDyn.set(masterIdPropName, materialsalPks[materialsalCount]);
                }
                setPublicAttribute(proposer, materialsalinfoDyn);
                materialsalinfoDyn.set("audittime",new Date());
                materialsalinfoRes.add(materialsalinfoDyn);
                materialsalinfoPks.add(saleInfoObj.getString("id"));
                materialsalMap.put(saleInfoObj.getString("id") + saleInfoObj.getDynamicObject("createorg").getString("id"),
                    String.valueOf(materialsalPks[materialsalCount]));
                materialsalCount++;
            }
            if(materialsalinfoPks.size() >0 && materialsalMap.size() >0 ){
                try{
                    materialsalinfoUseOrgIds.addAll(generateMaterialsalAllocationData(materialsalinfoPks,materialsalMap));
                }catch (Exception e){
                    log.error("materialsalinfoallocationdata fail:"+new Throwable(e));
                    throw e;
                }
            }
        }
        return materialsalinfoUseOrgIds;
    }

    /**
     * 设置库存信息
     * @param materialinventoryinfo
     * @param materialDynsMap
     * @param tempMaterial
     * @param materialinventoryinfoRes
     * @param cloneUtils
     * @param materialinventoryinfoQueryMap
     * @param proposer
     * @param materialinventoryinfoUseOrgIds
     * @return
     */
    private Set<Long> newMaterialinventoryinfoData(Map<Object, DynamicObject> materialinventoryinfo,
        Map<String, DynamicObject> materialDynsMap,
        DynamicObject tempMaterial,
        List<DynamicObject> materialinventoryinfoRes,
        CloneUtils cloneUtils,
        Map<String, List<String>> materialinventoryinfoQueryMap,
        String proposer,
        Set<Long> materialinventoryinfoUseOrgIds) {
        // Counterpart for bd_materialinventoryinfo: the same steps, with audittime set to now. Its
        // allocation rows are written by generateMatlinventoryAllocationData.
        DynamicObject materialinventoryinfoDyn=null;
        List<String> materialinventoryinfoDynList=materialinventoryinfoQueryMap.get(tempMaterial.getString("id"));
        if(materialinventoryinfoDynList != null && materialinventoryinfoDynList.size() >0){
            Map<String, String> materialinventoryMap = new HashMap<>(materialinventoryinfoDynList.size());
            Set<String> materialinventoryinfoPks = new HashSet<>(materialinventoryinfoDynList.size());
            int materialinventoryCount=0;
            DynamicObject inventoryObj=null;
            long[] materialinventoryPks = DB.genLongIds("T_BD_MATERIALINVINFO", materialinventoryinfoDynList.size());
            String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName("bd_materialinventoryinfo");
            for(String inventory:materialinventoryinfoDynList){
                inventoryObj= materialinventoryinfo.get(Long.valueOf(inventory));
                materialinventoryinfoDyn=(DynamicObject) (cloneUtils.clone(inventoryObj.getDataEntityType(), inventoryObj));
                materialinventoryinfoDyn.set("masterid",materialDynsMap.get(inventoryObj.getDynamicObject("masterid").getString("id")));
                materialinventoryinfoDyn.set("id",materialinventoryPks[materialinventoryCount]);
                if (!"masterid".equals(masterIdPropName)) {
                    materialinventoryinfoDyn.set(masterIdPropName, materialinventoryPks[materialinventoryCount]);
                }
                setPublicAttribute(proposer, materialinventoryinfoDyn);
                materialinventoryinfoDyn.set("audittime",new Date());
                materialinventoryinfoRes.add(materialinventoryinfoDyn);
                materialinventoryinfoPks.add(inventoryObj.getString("id"));
                materialinventoryMap.put(inventoryObj.getString("id") + inventoryObj.getDynamicObject("createorg").getString("id"),
                    String.valueOf(materialinventoryPks[materialinventoryCount]));
                materialinventoryCount++;
            }
            if(materialinventoryinfoPks.size() >0 && materialinventoryMap.size() >0 ){
                try{
                    materialinventoryinfoUseOrgIds.addAll(generateMatlinventoryAllocationData(materialinventoryinfoPks,materialinventoryMap));
                }catch (Exception e){
                    log.error("matlinventoryallocationdata fail:"+new Throwable(e));
                    throw e;
                }
            }
        }
        return materialinventoryinfoUseOrgIds;
    }
    /**
     * 获取物料分组
     * @param tempMaterialgroupdetail
     * @param tempMaterial
     * @param materialgroupdetailRes
     * @param cloneUtils
     * @param groupdetailqueryMap
     * @param material
     */
    private void newMaterialgroupDetail(Map<Object, DynamicObject> tempMaterialgroupdetail,
        DynamicObject tempMaterial,
        List<DynamicObject> materialgroupdetailRes,
        CloneUtils cloneUtils,
        Map<String, List<String>> groupdetailqueryMap,
        DynamicObject material) {
        // Clones each group-detail record of the template and points its material at the new
        // material. Unlike the business-info methods, it assigns no generated id and writes no
        // allocation rows; only the material reference changes before the clone is queued.
        DynamicObject materialgroupdetail=null;
        List<String> materialgroupList=groupdetailqueryMap.get(tempMaterial.getString("id"));
        if(materialgroupList != null && materialgroupList.size() >0){
            for(String materialgroup:materialgroupList){
                DynamicObject materialgroupObj= tempMaterialgroupdetail.get(Long.valueOf(materialgroup));
                materialgroupdetail=(DynamicObject) (cloneUtils.clone(materialgroupObj.getDataEntityType(), materialgroupObj));
                materialgroupdetail.set("material", material);
                materialgroupdetailRes.add(materialgroupdetail);
            }
        }
    }

    /**
     * 获取物料多计量单位
     * @param tempMultimeasureunit
     * @param tempMaterial
     * @param multimeasureunitRes
     * @param cloneUtils
     * @param multunitqueryMap
     * @param material
     */
    private void newMultimeasureUnitData(Map<Object, DynamicObject> tempMultimeasureunit,
        DynamicObject tempMaterial,
        List<DynamicObject> multimeasureunitRes,
        CloneUtils cloneUtils,
        Map<String, List<String>> multunitqueryMap,
        DynamicObject material) {
        // Multi-unit counterpart of newMaterialgroupDetail: each record is cloned and re-pointed
        // through materialid, and no new id is set here.
        DynamicObject multimeasureunit=null;
        List<String> multunitList=multunitqueryMap.get(tempMaterial.getString("id"));
        if(multunitList != null && multunitList.size() >0){
            for(String mults:multunitList){
                DynamicObject multimeasureunitObj= tempMultimeasureunit.get(Long.valueOf(mults));
                multimeasureunit=(DynamicObject) (cloneUtils.clone(multimeasureunitObj.getDataEntityType(), multimeasureunitObj));
                multimeasureunit.set("materialid", material);
                multimeasureunitRes.add(multimeasureunit);
            }
        }
    }

    /**
     * 供应范围数据
     *
     * @param materialPks 基础物料ID
     */
    private Set<Long> generateMaterialAllocationData(Set<String> materialPks,List<MaterialValueVo> materialPksList) {
        // Copies the templates' material use-register and _u rows to the new material ids and
        // collects their use orgs. materialPks drives the two queries, and materialPksList
        // supplies the template-to-new-id pairs. Returns null for an empty materialPks; otherwise
        // it returns the set passed to getMarterialInsertCondition, which stays empty when the
        // register query returns no rows.
        StringBuffer materialSb = new StringBuffer();
        materialSb.append(MATERIAL_SQL);
        Set<Long> useOrgIds=null;
        StringBuffer materialUSql = new StringBuffer();
        materialUSql.append(MATERIAL_SQL_U);

        if (materialPks.size() > 0) {
            useOrgIds = new HashSet<>(materialPks.size());
            // Both queries are built by appending the template ids to the prefixes and are run
            // with no bound parameters.
            DataSet regds = DB.queryDataSet("generateAllocationData.createMaterialData.usereg", DBRoute.basedata, TemplateMaterialUtil.concatenateCondition(materialPks, materialSb), null);
            DataSet uds = DB.queryDataSet("generateAllocationData.createMaterialData.u", DBRoute.basedata, TemplateMaterialUtil.concatenateCondition(materialPks, materialUSql), null);
            // With no register rows there is nothing to copy and no use orgs are collected, so the
            // caller skips its use-range step.
            if(materialPksList.size() >0 && regds.hasNext()){
                List<Object[]> insertParams=new ArrayList<>();
                for(MaterialValueVo materialValueVo:materialPksList){
                    // Each pair gets its own copy of the full register result, so the rows of
                    // every template are offered for each new material. Picking the rows that
                    // belong to the pair is left to getMarterialInsertCondition.
                    List<Object[]> objects =TemplateMaterialUtil.getMarterialInsertCondition(materialValueVo, regds.copy(),useOrgIds);
                    insertParams.addAll(objects);
                }
                if(insertParams !=null && insertParams.size() >0){
                    // Each batch runs under a TX.required handle, in the transaction that
                    // createMaterialAndStrategyData opened.
                    try (TXHandle tx = TX.required("generateMaterialAllocationData_reg")) {
                        DB.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getMaterialAllocationDataSql(),insertParams);
                    }
                }
            }
            // _u rows are copied the same way, whether or not register rows existed.
            if (materialPksList.size() > 0 && uds.hasNext()) {
                List<Object[]> insertUParams = new ArrayList<>();
                for (MaterialValueVo materialValueVo : materialPksList) {
                    List<Object[]> objects = TemplateMaterialUtil.getMarterialUInsertCondition(materialValueVo, uds.copy());
                    insertUParams.addAll(objects);
                }
                if (insertUParams != null && insertUParams.size() > 0) {
                    try (TXHandle tx = TX.required("generateMaterialAllocationData_u")) {
                        DB.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getMaterialUAllocationDataSql(),insertUParams);
                    }
                }
            }
            // Both result sets are closed here, after their copies have been consumed by the two
            // insert builders.
            regds.close();
            uds.close();
        }
        return useOrgIds;
    }

    /**
     * 分配创建库存信息
     *  @param materialinventoryinfoPks
     * @param materialinventoryMap
     * @return Set<Long>
     */
    private Set<Long> generateMatlinventoryAllocationData(Set<String> materialinventoryinfoPks, Map<String, String> materialinventoryMap) {
        // Reads register and exc rows for the old records' ids and writes them for the new records
        // through the map of old id plus create org to new id. Returns the use orgs collected from
        // the register rows.
        StringBuffer materialinventoryinfoSb = new StringBuffer();
        materialinventoryinfoSb.append(MATLINVENTORYINFO_SQL);
        StringBuffer materialinventoryinfoExcSb = new StringBuffer();
        materialinventoryinfoExcSb.append(MATLINVENTORYINFO_SQL_EXC);
        Set<Long> useOrgIds=null;
        // An empty id set returns null and runs no query; the callers only call this method with a
        // non-empty set.
        if (materialinventoryinfoPks.size() > 0) {
            useOrgIds = new HashSet<>(materialinventoryinfoPks.size());
            DataSet ds = DB.queryDataSet("generateAllocationData.generateMatlinventoryAllocationData.usereg", DBRoute.basedata, TemplateMaterialUtil.concatenateCondition(materialinventoryinfoPks, materialinventoryinfoSb), null);
            DataSet excds = DB.queryDataSet("generateAllocationData.generateMatlinventoryAllocationData.exc", DBRoute.basedata, TemplateMaterialUtil.concatenateCondition(materialinventoryinfoPks, materialinventoryinfoExcSb), null);
            // getInsertCondition receives the map from old id plus create org to new id, and it
            // fills useOrgIds while building the register inserts.
            List<Object[]> insertUseregParams = TemplateMaterialUtil.getInsertCondition(materialinventoryMap, ds.copy(),useOrgIds);
            if(insertUseregParams !=null && insertUseregParams.size() >0){
                // Register and exc batches each run under a TX.required handle.
                try (TXHandle tx = TX.required("generateMatlinventoryAllocationDatas.usereg")) {
                    DB.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getMaterialinvinfoAllocationDataSql(),insertUseregParams);
                }
            }

            // The exc inserts are built from the exc query with the same map, separately from the
            // register inserts. Either batch is skipped when it has no rows.
            List<Object[]> insertexcParams = TemplateMaterialUtil. getInsertExcCondition(materialinventoryMap, excds.copy());
            if(insertexcParams !=null && insertexcParams.size() >0){
                try (TXHandle tx = TX.required("generateMatlinventoryAllocationDatas.exc")) {
                    DB.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getMaterialinvinfoExcAllocationDataSql(),insertexcParams);
                }
            }
            ds.close();
            excds.close();
        }
        return useOrgIds;
    }

    /**
     * 分配创建销售信息
     *
     * @param materialsalinfoPks
     * @param materialsalMap
     * @return Set<Long>
     */
    private Set<Long> generateMaterialsalAllocationData(Set<String> materialsalinfoPks, Map<String, String> materialsalMap) {
        // Sales-info allocation: the same two queries, map-driven inserts and use-org collection
        // as the inventory version, against the sales register and exc tables.
        StringBuffer materialsalinfoSb = new StringBuffer();
        materialsalinfoSb.append(MATERIALSALINFO_SQL);
        StringBuffer materialsalinfoExcSb = new StringBuffer();
        materialsalinfoExcSb.append(MATERIALSALINFO_SQL_EXC);
        Set<Long> useOrgIds=null;
        if (materialsalinfoPks.size() > 0) {
            useOrgIds = new HashSet<>(materialsalinfoPks.size());
            DataSet ds = DB.queryDataSet("generateAllocationData.generateMaterialsalAllocationData.usereg", DBRoute.basedata, TemplateMaterialUtil.concatenateCondition(materialsalinfoPks, materialsalinfoSb), null);
            DataSet excds = DB.queryDataSet("generateAllocationData.generateMaterialsalAllocationData.exc", DBRoute.basedata, TemplateMaterialUtil.concatenateCondition(materialsalinfoPks, materialsalinfoExcSb), null);
            List<Object[]> insertParams = TemplateMaterialUtil.getInsertCondition( materialsalMap, ds.copy(), useOrgIds);
            if(insertParams !=null && insertParams.size() >0){
                try (TXHandle tx = TX.required("generateMaterialsalAllocationData.usereg")) {
                    DB.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getMaterialsalinfoAllocationDataSql(),insertParams);
                }
            }

            List<Object[]> insertexcParams = TemplateMaterialUtil. getInsertExcCondition(materialsalMap, excds.copy());
            if(insertexcParams !=null && insertexcParams.size() >0){
                try (TXHandle tx = TX.required("generateMaterialsalAllocationData.exc")) {
                    DB.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getMaterialsalinfoExcAllocationDataSql(),insertexcParams);
                }
            }
            ds.close();
            excds.close();
        }
        return useOrgIds;
    }

    /**
     * 分配创建采购信息
     *
     * @param materialpurchaseinfoPks 模板物料的采购信息id
     * @param materialpurchaseMap
     * @return
     */
    private Set<Long> generateMaterialpurchaseAllocationData(Set<String> materialpurchaseinfoPks, Map<String, String> materialpurchaseMap) {
        // Purchase-info allocation, following the same pattern as the sales version against the
        // purchase register and exc tables.
        StringBuffer materialpurchaseinfoSb = new StringBuffer();
        materialpurchaseinfoSb.append(MATERIALPURINFO_SQL);
        StringBuffer materialpurchaseinfoExcSb = new StringBuffer();
        materialpurchaseinfoExcSb.append(MATERIALPURINFO_SQL_EXC);
        Set<Long> useOrgIds=null;
        if (materialpurchaseinfoPks.size() > 0) {
            useOrgIds = new HashSet<>(materialpurchaseinfoPks.size());
            DataSet ds = DB.queryDataSet("generateAllocationData.generateMaterialpurchaseAllocationData.usereg", DBRoute.basedata,
                TemplateMaterialUtil.concatenateCondition(materialpurchaseinfoPks, materialpurchaseinfoSb), null);
            DataSet excds = DB.queryDataSet("generateAllocationData.generateMaterialpurchaseAllocationData.exc", DBRoute.basedata,
                TemplateMaterialUtil.concatenateCondition(materialpurchaseinfoPks, materialpurchaseinfoExcSb), null);
            List<Object[]> insertParams = TemplateMaterialUtil.getInsertCondition( materialpurchaseMap, ds.copy(), useOrgIds);
            if(insertParams !=null && insertParams.size() >0){
                try (TXHandle tx = TX.required("generateMaterialpurchaseAllocationData.usereg")) {
                    DB.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getMaterialpurinfoAllocationDataSql(),insertParams);
                }
            }

            List<Object[]> insertexcParams = TemplateMaterialUtil. getInsertExcCondition(materialpurchaseMap, excds.copy());
            if(insertexcParams !=null && insertexcParams.size() >0){
                try (TXHandle tx = TX.required("generateMaterialpurchaseAllocationData.exc")) {
                    DB.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getMaterialpurinfoExcAllocationDataSql(),insertexcParams);
                }
            }
            ds.close();
            excds.close();
        }
        return useOrgIds;
    }

    /**
     * 物料生产信息分配
     * @param materialmftinfoPksPks
     * @param materialmftinfoMap
     * @return
     */
    private Set<Long> generateMaterialmftinfoAllocationData(Set<String> materialmftinfoPksPks, Map<String, String> materialmftinfoMap) {
        // materialmftinfo allocation, following the same query, insert and use-org pattern.
        StringBuffer materialmftinfoSb = new StringBuffer();
        materialmftinfoSb.append(MATERIALMFTINFO_SQL);
        StringBuffer materialmftinfoExcSb = new StringBuffer();
        materialmftinfoExcSb.append(MATERIALMFTINFO_SQL_EXC);
        Set<Long> useOrgIds=null;
        if (materialmftinfoPksPks.size() > 0) {
            useOrgIds = new HashSet<>(materialmftinfoPksPks.size());
            DataSet ds = DB.queryDataSet("generateAllocationData.generateMaterialmftinfoAllocationData.usereg", DBRoute.basedata, TemplateMaterialUtil.concatenateCondition(materialmftinfoPksPks, materialmftinfoSb), null);
            DataSet excds = DB.queryDataSet("generateAllocationData.generateMaterialmftinfoAllocationData.exc", DBRoute.basedata, TemplateMaterialUtil.concatenateCondition(materialmftinfoPksPks, materialmftinfoExcSb), null);
            List<Object[]> insertParams = TemplateMaterialUtil.getInsertCondition( materialmftinfoMap, ds.copy(), useOrgIds);
            if(insertParams !=null && insertParams.size() >0){
                try (TXHandle tx = TX.required("generateMaterialmftinfoAllocationData.usereg")) {
                    DB.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getMaterialmftinfoAllocationDataSql(),insertParams);
                }
            }

            List<Object[]> insertexcParams = TemplateMaterialUtil. getInsertExcCondition(materialmftinfoMap, excds.copy());
            if(insertexcParams !=null && insertexcParams.size() >0){
                try (TXHandle tx = TX.required("generateMaterialmftinfoAllocationData.exc")) {
                    DB.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getMaterialmftinfoExcAllocationDataSql(),insertexcParams);
                }
            }
            ds.close();
            excds.close();
        }
        return useOrgIds;
    }
    /**
     * 生成检验方案分配数据
     *
     * @param inspectcfgInfoPksPks 检验方案表信息
     * @param inspectcfgInfoMap
     * @return
     */
    private Set<Long> generateInspectcfgAllocationData(Set<String> inspectcfgInfoPksPks, Map<String, String> inspectcfgInfoMap) {
        // Allocation for bd_inspect_cfg, following the same pattern with the t_bd_inspect_cfg
        // register and exc tables.
        StringBuffer inspectcfgSb = new StringBuffer();
        inspectcfgSb.append(INSPECT_CFG_SQL);
        StringBuffer inspectcfgExcSb = new StringBuffer();
        inspectcfgExcSb.append(INSPECT_CFG_SQL_EXC);
        Set<Long> useOrgIds=null;
        if (inspectcfgInfoPksPks.size() > 0) {
            useOrgIds = new HashSet<>(inspectcfgInfoPksPks.size());
            DataSet ds = DB.queryDataSet("generateAllocationData.generateInspectcfgAllocationData.usereg", DBRoute.basedata, TemplateMaterialUtil.concatenateCondition(inspectcfgInfoPksPks, inspectcfgSb), null);
            DataSet excds = DB.queryDataSet("generateAllocationData.generateInspectcfgAllocationData.exc", DBRoute.basedata, TemplateMaterialUtil.concatenateCondition(inspectcfgInfoPksPks, inspectcfgExcSb), null);
            List<Object[]> insertParams = TemplateMaterialUtil.getInsertCondition( inspectcfgInfoMap, ds.copy(), useOrgIds);
            if(insertParams !=null && insertParams.size() >0){
                try (TXHandle tx = TX.required("generateInspectcfgAllocationData.usereg")) {
                    DB.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getInspectcfgAllocationDataSql(),insertParams);
                }
            }
            List<Object[]> insertexcParams = TemplateMaterialUtil. getInsertExcCondition(inspectcfgInfoMap, excds.copy());
            if(insertexcParams !=null && insertexcParams.size() >0){
                try (TXHandle tx = TX.required("generateInspectcfgAllocationData.exc")) {
                    DB.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getInspectcfgExcAllocationDataSql(),insertexcParams);
                }
            }
            ds.close();
            excds.close();
        }
        return useOrgIds;
    }

    /**
     * 生成物料核算分配数据
     *
     * @param materialcalinfoPksPks 物料核算表信息
     * @param materialcalinfoMap
     * @return
     */
    private Set<Long> generateMaterialcalinfoAllocationData(Set<String> materialcalinfoPksPks, Map<String, String> materialcalinfoMap) {
        // materialcalinfo allocation, following the same query, insert and use-org pattern.
        StringBuffer materialcalinfoSb = new StringBuffer();
        materialcalinfoSb.append(MATERIALCALINFO_SQL);
        StringBuffer materialcalinfoExcSb = new StringBuffer();
        materialcalinfoExcSb.append(MATERIALCALINFO_SQL_EXC);
        Set<Long> useOrgIds=null;
        if (materialcalinfoPksPks.size() > 0) {
            useOrgIds = new HashSet<>(materialcalinfoPksPks.size());
            DataSet ds = DB.queryDataSet("generateAllocationData.generateMaterialcalinfoAllocationData.usereg", DBRoute.basedata, TemplateMaterialUtil.concatenateCondition(materialcalinfoPksPks, materialcalinfoSb), null);
            DataSet excds = DB.queryDataSet("generateAllocationData.generateMaterialcalinfoAllocationData.exc", DBRoute.basedata, TemplateMaterialUtil.concatenateCondition(materialcalinfoPksPks, materialcalinfoExcSb), null);
            List<Object[]> insertParams = TemplateMaterialUtil.getInsertCondition( materialcalinfoMap, ds.copy(), useOrgIds);
            if(insertParams !=null && insertParams.size() >0){
                try (TXHandle tx = TX.required("generateMaterialcalinfoAllocationData.usereg")) {
                    DB.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getMaterialcalinfoAllocationDataSql(),insertParams);
                }
            }
            List<Object[]> insertexcParams = TemplateMaterialUtil. getInsertExcCondition(materialcalinfoMap, excds.copy());
            if(insertexcParams !=null && insertexcParams.size() >0){
                try (TXHandle tx = TX.required("generateMaterialcalinfoAllocationData.exc")) {
                    DB.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getMaterialcalinfoExcAllocationDataSql(),insertexcParams);
                }
            }
            ds.close();
            excds.close();
        }
        return useOrgIds;
    }
    /**
     * 生成物料计划分配数据
     *
     *
     * @param materialplaninfoPksPks 物料计划表信息
     * @param materialplaninfoMap
     * @return
     */
    private Set<Long> generateMaterialplaninfoAllocationData(Set<String> materialplaninfoPksPks, Map<String, String> materialplaninfoMap) {
        // Plan allocation follows the same pattern, but both queries and both batches go to
        // DBRoute.of("scm") instead of basedata.
        StringBuffer materialplaninfoSb = new StringBuffer();
        materialplaninfoSb.append(MATERIALPLAN_SQL);
        StringBuffer materialplaninfoExcSb = new StringBuffer();
        materialplaninfoExcSb.append(MATERIALPLAN_SQL_EXC);
        Set<Long> useOrgIds=null;
        if (materialplaninfoPksPks.size() > 0) {
            useOrgIds = new HashSet<>(materialplaninfoPksPks.size());
            // Reads use the same scm route as the writes below, so all reads and writes of the
            // plan tables go through one route.
            DataSet ds = DB.queryDataSet("generateAllocationData.generateMaterialplaninfoAllocationData.usereg", DBRoute.of("scm"), TemplateMaterialUtil.concatenateCondition(materialplaninfoPksPks, materialplaninfoSb), null);
            DataSet excds = DB.queryDataSet("generateAllocationData.generateMaterialplaninfoAllocationData.exc", DBRoute.of("scm"), TemplateMaterialUtil.concatenateCondition(materialplaninfoPksPks, materialplaninfoExcSb), null);
            List<Object[]> insertParams = TemplateMaterialUtil.getInsertCondition( materialplaninfoMap, ds.copy(), useOrgIds);
            if(insertParams !=null && insertParams.size() >0){
                try (TXHandle tx = TX.required("generateMaterialplaninfoAllocationData.usereg")) {
                    DB.executeBatch(DBRoute.of("scm"), TemplateMaterialUtil.getMaterialplaninfoAllocationDataSql(),insertParams);
                }
            }
            List<Object[]> insertexcParams = TemplateMaterialUtil. getInsertExcCondition(materialplaninfoMap, excds.copy());
            if(insertexcParams !=null && insertexcParams.size() >0){
                try (TXHandle tx = TX.required("generateMaterialplaninfoAllocationData.exc")) {
                    DB.executeBatch(DBRoute.of("scm"), TemplateMaterialUtil.getMaterialplaninfoExcAllocationDataSql(),insertexcParams);
                }
            }
            ds.close();
            excds.close();
        }
        // Returns the set filled through getInsertCondition, or null for empty input.
        return useOrgIds;
    }
}
