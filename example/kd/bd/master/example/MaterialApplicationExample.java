/*
 * Runs the material application flow end to end on seeded data. It first saves a template material
 * with its multi-unit, group-detail and inventory-info records, and stores the raw table rows that
 * the template lookup and the allocation copy read. It then looks up the template for the first
 * application entry and creates one material per entry from that template. Next it writes the
 * created numbers back onto the application entry rows, and last it runs the in-batch duplicate
 * check on two suppliers that share a number. The found template is set on every entry, and the
 * entry-id-to-number map returned by creation drives the write-back.
 */
package kd.bd.master.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.helper.TemplateMaterialHelper;
import kd.bd.master.util.CheckDataUtil;
import kd.bd.master.util.TemplateMaterialUtil;
import kd.bd.master.vo.ErrorVo;
import kd.bd.master.vo.MaterialReleaseBillVo;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.BillFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 物料申请单示例：查找模板物料，按模板创建物料，回写编码，再做批内判重
 */
public class MaterialApplicationExample {

    public static void main(String[] args) {
        // The org, unit and group carry only ids: 100, 10 and 20. The same ids reappear as raw
        // values in the SQL inserts below, so the two must be changed together.
        DynamicObject org = reference("bos_org", 100L);
        DynamicObject unit = reference("bd_measureunits", 10L);
        DynamicObject group = reference("bd_materialgroup", 20L);

        // 模板物料及其多计量单位、分组明细、库存信息
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bd_material");
        // Id and masterid are both 1001, so the template is its own master; 1001 is also the data
        // id in every raw row inserted below.
        template.set("id", 1001L);
        template.set("masterid", 1001L);
        template.set("number", "TPL-001");
        template.set("name", "螺栓模板");
        template.set("createorg", org);
        template.set("baseunit", unit);
        template.set("modelnum", "M8");
        DynamicObject multiUnit = BusinessDataServiceHelper.newDynamicObject("bd_multimeasureunit");
        multiUnit.set("materialid", template);
        multiUnit.set("measureunitid", unit);
        DynamicObject groupDetail = BusinessDataServiceHelper.newDynamicObject("bd_materialgroupdetail");
        groupDetail.set("material", template);
        groupDetail.set("group", group);
        DynamicObject inventoryInfo = BusinessDataServiceHelper.newDynamicObject("bd_materialinventoryinfo");
        inventoryInfo.set("id", 2001L);
        inventoryInfo.set("masterid", template);
        inventoryInfo.set("createorg", org);
        SaveServiceHelper.save(new DynamicObject[]{template, multiUnit, groupDetail, inventoryInfo});
        // The row is status "C", enable "1", base unit 10 and control strategy "5". The lookup in
        // step 1 only finds this template for a bill whose ctrlstrategy is also "5".
        DB.executeBatch(DBRoute.basedata, "insert into t_bd_material(fid,fstatus,fenable,fbaseunit,fctrlstrategy) values(?,?,?,?,?)",
                Collections.singletonList(new Object[]{1001L, "C", "1", 10L, "5"}));
        // Material type "1" here must equal the materialtype that applyEntry gives each entry and
        // the type passed to the lookup.
        DB.executeBatch(DBRoute.basedata, "insert into t_bd_material_s(fid,fmaterialtype) values(?,?)",
                Collections.singletonList(new Object[]{1001L, "1"}));
        // This ties template 1001 to group 20, the group both entries carry, which the lookup also
        // matches on.
        DB.executeBatch(DBRoute.basedata, "insert into t_bd_materialgroupdetail(fmaterialid,fgroupid) values(?,?)",
                Collections.singletonList(new Object[]{1001L, 20L}));
        // The seven values follow the placeholders of the util's own statement, not a column list
        // written here, so their order must track that SQL.
        DB.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getMaterialAllocationDataSql(),
                Collections.singletonList(new Object[]{100L, 1001L, 100L, 100L, "5", "1", 100L}));
        // Two use orgs, 100 and 200, differ only in the sixth value ("0" versus "1"). The query at
        // the end of step 2 shows which of them the copied inventory info is used by.
        DB.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getMaterialinvinfoAllocationDataSql(), Arrays.asList(
                new Object[]{100L, 2001L, 100L, 100L, "5", "0", 100L},
                new Object[]{200L, 2001L, 100L, 100L, "5", "1", 100L}));

        // 1. 申请分录录入计量单位、分组和物料类型后查找模板物料
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bd_materialapplication");
        // Must equal the template's strategy "5"; with any other strategy the lookup returns null
        // and found.getString below would throw.
        bill.set("ctrlstrategy", "5");
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.add(applyEntry(3001L, "NEW-001", "六角螺栓", unit, group));
        entries.add(applyEntry(3002L, "NEW-002", "沉头螺栓", unit, group));
        bill.set("entryentity", entries);
        BillFormView view = new BillFormView();
        // Only row 0 is looked up, with material type "1". On a match the helper sets
        // istempmaterial on that entry and enables the templatematerial field at row 0, both of
        // which are printed next.
        DynamicObject found = TemplateMaterialHelper.getTemplateMaterial(new BillDataModel(bill, "entryentity"), view,
                "1", 0, new ChangeData(entries.get(0)));
        System.out.println("template found: " + found.getString("number") + ", istempmaterial="
                + entries.get(0).get("istempmaterial") + ", templatematerial enabled=" + view.isEnable("templatematerial", 0));

        // 2. 按模板物料创建两行申请的物料
        for (DynamicObject entry : entries) {
            // Creation reads the template from each entry's templatematerial, so the second entry,
            // which was never looked up, needs it set as well.
            entry.set("templatematerial", found);
        }
        // Proposer "7" becomes the creator id of every material created from this bill.
        MaterialReleaseBillVo releaseBill = new MaterialReleaseBillVo(new ArrayList<>(entries), "7");
        // The second argument holds the distinct template ids the entries use, here only 1001. The
        // result maps each entry id, as text, to the new material's number; with no code rule
        // configured, that number is the entry's applynumber.
        Map<String, String> numberMap = new TemplateMaterialHelper().createMaterialAndStrategyData(
                Collections.singletonList(releaseBill), new HashSet<>(Collections.singletonList(1001L)));
        for (String number : numberMap.values()) {
            DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache("bd_material",
                    new QFilter[]{new QFilter("number", "=", number)});
            System.out.println("material created: id=" + material.getLong("id") + ", number=" + number
                    + ", name=" + material.getString("name"));
        }
        // Lists every use-org row of the inventory-info use table, including the rows copied for
        // the new materials' inventory infos.
        for (Row row : DB.queryDataSet("example.invinfo_u", DBRoute.basedata,
                "select fdataid,fuseorgid from t_bd_materialinvinfo_u", null)) {
            System.out.println("inventory info " + row.getLong("fdataid") + " in use by org " + row.getLong("fuseorgid"));
        }

        // 3. 回写正式物料编码到申请分录
        DB.executeBatch(DBRoute.basedata, "insert into t_bd_appmaterialsentry(fentryid) values(?)",
                Arrays.asList(new Object[]{3001L}, new Object[]{3002L}));
        // getUpdateCondition turns each entry-id-to-number pair of numberMap into one parameter
        // row of the update. The rows inserted just before carry ids 3001 and 3002, the ids
        // applyEntry gave the entries, so each row receives the number created for it.
        DB.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getAppmaterialsEntryDataSql(),
                TemplateMaterialUtil.getUpdateCondition(numberMap));
        for (Row row : DB.queryDataSet("example.appentry", DBRoute.basedata,
                "select fentryid,fformalmaterialnumber from t_bd_appmaterialsentry order by fentryid", null)) {
            System.out.println("entry " + row.getLong("fentryid") + " written back: " + row.getString("fformalmaterialnumber"));
        }

        // 4. 同一创建组织下两条编码相同的数据，批内判重
        CheckDataUtil checkDataUtil = new CheckDataUtil();
        // Both maps live outside the loop, so the second supplier is checked against what the
        // first one recorded; fresh maps per supplier would report nothing.
        Map<Object, Set<String>> numbers = new HashMap<>();
        Map<Object, Set<String>> names = new HashMap<>();
        for (String name : new String[]{"供应商甲", "供应商乙"}) {
            DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
            supplier.set("number", "SUP-001");
            supplier.set("name", name);
            supplier.set("createorg", org);
            // The first supplier returns an empty list. The second repeats SUP-001 under the same
            // org but has a different name, so it yields only the number error with the save
            // wording.
            List<ErrorVo> errors = checkDataUtil.constructNewData(numbers, names, new ExtendedDataEntity(supplier), "save");
            for (ErrorVo error : errors) {
                System.out.println("duplicate: " + error.getExtendedDataEntity().getDataEntity().getString("name")
                        + " " + error.getError() + " " + error.getError().getMessage());
            }
        }
    }

    /**
     * An object holding just an id is enough to set as the value of a reference field.
     */
    private static DynamicObject reference(String entityName, long id) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
        object.set("id", id);
        return object;
    }

    /**
     * Unit, group and material type "1" are the fields the template lookup matches on; applynumber
     * becomes the new material's number unless a code rule supplies one.
     */
    private static DynamicObject applyEntry(long id, String applyNumber, String name, DynamicObject unit, DynamicObject group) {
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("bd_materialapplication_entry");
        entry.set("id", id);
        entry.set("applynumber", applyNumber);
        entry.set("materialname", name);
        entry.set("baseunit", unit);
        entry.set("group", group);
        entry.set("materialtype", "1");
        return entry;
    }
}
