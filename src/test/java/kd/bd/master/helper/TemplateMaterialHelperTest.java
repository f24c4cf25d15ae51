/*
 * Tests the template material flow: the lookup that picks a template for an application row, and
 * creation that clones the template per row with its multi-unit, group and business-info records.
 * They also cover the number rules, the copying of configured fields, the copying of use-org
 * allocation rows to the new ids, and the number write-back. Each test builds its own template and
 * rows with fresh ids. Lookup tests also insert the raw material rows the lookup's SQL reads.
 */
package kd.bd.master.helper;

import static kd.bd.master.Fixtures.insert;
import static kd.bd.master.Fixtures.newId;
import static kd.bd.master.Fixtures.object;
import static kd.bd.master.Fixtures.ref;
import static kd.bd.master.Fixtures.save;
import static kd.bd.master.Fixtures.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bd.master.util.TemplateMaterialUtil;
import kd.bd.master.vo.MaterialReleaseBillVo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.exception.KDBizException;
import kd.bos.form.BillFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TemplateMaterialHelperTest {
    /**
     * The material plan tables are read and written through this route, separately from the
     * basedata tables.
     */
    private static final DBRoute SCM = DBRoute.of("scm");
    private final DynamicObject org = ref("bos_org");
    private final DynamicObject unit = ref("bd_measureunits");
    private final DynamicObject group = ref("bd_materialgroup");
    /**
     * The template has modelnum M8 and st_color red, while rows carry st_color blue, so a new
     * material's values show whether they came from the template or from the row.
     */
    private final DynamicObject template = save(object("bd_material", "id", newId(), "number", "T" + newId(),
            "name", "template", "createorg", org, "baseunit", unit, "modelnum", "M8", "st_color", "red"));
    private final long templateId = template.getLong("id");

    /** The template as the lookup's SQL sees it, of control strategy "5" and material type "1". */
    private void storeTemplateRows() {
        // The columns run id, status 'C', enable '1', base unit, strategy '5', the same order the
        // example names explicitly.
        insert(DBRoute.basedata, "insert into t_bd_material values(?,'C','1',?,'5')", templateId, unit.getPkValue());
        insert(DBRoute.basedata, "insert into t_bd_material_s values(?,'1')", templateId);
        insert(DBRoute.basedata, "insert into t_bd_materialgroupdetail values(?,?)", templateId, group.getPkValue());
    }

    /**
     * Every entry points at the template and matches its unit, group and type "1". Its applynumber
     * is the default number of the material created from it.
     */
    private DynamicObject entry(String applyNumber) {
        return object("bd_materialapplication_entry", "id", newId(), "applynumber", applyNumber, "materialname",
                "new " + applyNumber, "baseunit", unit, "group", group, "materialtype", "1", "templatematerial", template,
                "st_color", "blue");
    }

    /**
     * Gathers the distinct template ids of the rows, which creation takes as a separate argument.
     * All rows go into one bill with proposer "7".
     */
    private Map<String, String> create(DynamicObject... entries) {
        Set<Long> templateIds = new HashSet<>();
        for (DynamicObject entry : entries) {
            templateIds.add(entry.getDynamicObject("templatematerial").getLong("id"));
        }
        return new TemplateMaterialHelper().createMaterialAndStrategyData(
                Collections.singletonList(new MaterialReleaseBillVo(new ArrayList<>(Arrays.asList(entries)), "7")), templateIds);
    }

    /**
     * Fails unless exactly one record matches, naming entity, property and value in the message.
     */
    private static DynamicObject single(String entityName, String property, Object value) {
        Map<Object, DynamicObject> found = BusinessDataServiceHelper.loadFromCache(entityName,
                new QFilter[]{new QFilter(property, "=", value)});
        assertEquals(entityName + " with " + property + " " + value, 1, found.size());
        return found.values().iterator().next();
    }

    /**
     * Wraps the entry as row 0 of a one-row bill with the given ctrlstrategy and looks it up with
     * material type "1".
     */
    private DynamicObject lookUp(String ctrlstrategy, DynamicObject entry, BillFormView view) {
        DynamicObject bill = object("bd_materialapplication", "ctrlstrategy", ctrlstrategy);
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.add(entry);
        bill.set("entryentity", entries);
        return TemplateMaterialHelper.getTemplateMaterial(new BillDataModel(bill, "entryentity"), view, "1", 0,
                new ChangeData(entry));
    }

    /**
     * With strategy "5" the template is found; the row is flagged as using a template and the
     * templatematerial field is enabled at row 0.
     */
    @Test
    public void templateLookupFindsTemplateOfTheRowAndStrategy() {
        storeTemplateRows();
        DynamicObject entry = entry("A");
        BillFormView view = new BillFormView();
        assertEquals(template, lookUp("5", entry, view));
        assertEquals(Boolean.TRUE, entry.get("istempmaterial"));
        assertEquals(Boolean.TRUE, view.isEnable("templatematerial", 0));
    }

    @Test
    public void templateLookupMissesOtherStrategyAndStopsWithoutGroup() {
        storeTemplateRows();
        DynamicObject entry = entry("A");
        BillFormView view = new BillFormView();
        // Strategy "1" differs from the template's "5". The result is null and the flag is false,
        // but the field stays enabled.
        assertNull(lookUp("1", entry, view));
        assertEquals(Boolean.FALSE, entry.get("istempmaterial"));
        assertEquals(Boolean.TRUE, view.isEnable("templatematerial", 0));

        DynamicObject noGroup = entry("B");
        noGroup.set("group", null);
        // Without a group the lookup stops early: it returns null, leaves istempmaterial unset and
        // disables the field. The view is shared, so the disabled state comes from this second
        // call.
        assertNull(lookUp("5", noGroup, view));
        assertNull(noGroup.get("istempmaterial"));
        assertEquals(Boolean.FALSE, view.isEnable("templatematerial", 0));
    }

    @Test
    public void materialCreationClonesTheTemplateForEachRow() {
        // Each of these three template records must be cloned with the new material in place of
        // the template, as checked at the end.
        save(object("bd_multimeasureunit", "materialid", template, "measureunitid", unit));
        save(object("bd_materialgroupdetail", "material", template, "group", group));
        save(object("bd_materialsalinfo", "id", newId(), "masterid", template, "createorg", org));
        DynamicObject first = entry("A" + newId());
        DynamicObject second = entry("B" + newId());

        Map<String, String> numbers = create(first, second);

        // Numbers are keyed by entry id as text; with no code rule, each number equals the entry's
        // applynumber.
        assertEquals(first.getString("applynumber"), numbers.get(first.getString("id")));
        assertEquals(second.getString("applynumber"), numbers.get(second.getString("id")));
        DynamicObject material = single("bd_material", "number", first.getString("applynumber"));
        assertEquals("new " + first.getString("applynumber"), material.getString("name"));
        // The new material is its own master, keeps the template's create org and modelnum, and
        // takes its name from the row's materialname.
        assertEquals(material.getLong("id"), material.getLong("masterid"));
        assertEquals(org, material.getDynamicObject("createorg"));
        assertEquals("M8", material.getString("modelnum"));
        // The creator id is the bill's proposer "7".
        assertEquals("7", material.getDynamicObject("creator").getString("id"));
        assertEquals(group, single("bd_materialgroupdetail", "material", material).getDynamicObject("group"));
        assertEquals(unit, single("bd_multimeasureunit", "materialid", material).getDynamicObject("measureunitid"));
        assertEquals(org, single("bd_materialsalinfo", "masterid", material).getDynamicObject("createorg"));
    }

    @Test
    public void materialCreationTakesTheNumberFromTheCodeRule() {
        // With this property set, the number comes from the rule's prefix rather than from the
        // applynumber. The finally block clears it so the other tests keep applynumbers.
        System.setProperty("coderule.bd_material", "CR" + templateId + "-");
        try {
            DynamicObject entry = entry("A" + newId());
            String number = create(entry).get(entry.getString("id"));
            assertTrue(number, number.startsWith("CR" + templateId + "-"));
            single("bd_material", "number", number);
        } finally {
            System.clearProperty("coderule.bd_material");
        }
    }

    @Test
    public void materialCreationRefusesATakenOrRepeatedNumber() {
        // One number belongs to an already saved material; the other is used by two rows of the
        // same bill.
        String taken = "TAKEN" + newId();
        save(object("bd_material", "id", newId(), "number", taken, "createorg", org));
        String repeated = "TWICE" + newId();
        // The rows before the refused one must leave no allocation rows behind.
        long useOrg = newId();
        long inventoryId = save(object("bd_materialinventoryinfo", "id", newId(), "masterid", template, "createorg", org)).getLong("id");
        // Stores one use-org row for a saved inventory info under a fresh use org. After each
        // refused bill, that org must still own exactly this row.
        insert(DBRoute.basedata, "insert into t_bd_materialinvinfousereg values(?,?,?,?,'5','1',?)", useOrg, inventoryId, org.getPkValue(), org.getPkValue(), useOrg);
        // The first bill holds just the taken number. The second has a valid row first and then
        // the repeated number twice; both bills must throw.
        for (DynamicObject[] bill : new DynamicObject[][]{{entry(taken)}, {entry("A" + newId()), entry(repeated), entry(repeated)}}) {
            try {
                create(bill);
                fail("a taken or repeated number must be refused");
            } catch (KDBizException e) {
                // The message begins with the refused number: the last row's applynumber, which in
                // the second bill is the repeated one.
                assertTrue(e.getMessage(), e.getMessage().startsWith(bill[bill.length - 1].getString("applynumber")));
            }
            // Not even the valid first row of the second bill leaves a material behind.
            assertTrue(BusinessDataServiceHelper.loadFromCache("bd_material",
                    new QFilter[]{new QFilter("name", "=", "new " + bill[0].getString("applynumber"))}).isEmpty());
            assertEquals(Collections.singletonList(String.valueOf(inventoryId)),
                    values(DBRoute.basedata, "select fdataid v from t_bd_materialinvinfousereg where fuseorgid=?", useOrg));
        }
    }

    @Test
    public void materialCreationTakesConfiguredStFieldsFromTheRow() {
        // The template now has st_size L and helpcode HC, and the row later sets st_size S.
        template.set("st_size", "L");
        template.set("helpcode", "HC");
        // The enabled config for bd_material lists st_color and helpcode as columns.
        DynamicObjectCollection colsmap = new DynamicObjectCollection();
        colsmap.add(object("bd_propertiesconfig_cols", "targetobjcol", "st_color"));
        colsmap.add(object("bd_propertiesconfig_cols", "targetobjcol", "helpcode"));
        DynamicObject config = save(object("bd_propertiesconfig", "id", newId(), "targetobj", "bd_material",
                "enable", "1", "colsmap", colsmap));
        try {
            DynamicObject entry = entry("A" + newId());
            entry.set("st_size", "S");
            DynamicObject material = single("bd_material", "number", create(entry).get(entry.getString("id")));
            // Listed st_color comes from the row. Unlisted st_size keeps the template's L despite
            // the row's S. Listed helpcode ends up null, keeping neither the template's HC nor any
            // row value.
            assertEquals("blue", material.getString("st_color"));
            assertEquals("L", material.getString("st_size"));
            assertNull(material.get("helpcode"));
        } finally {
            config.set("enable", "0");
        }
    }

    @Test
    public void materialCreationCopiesAllocationRowsToTheNewIds() {
        // Three fresh use orgs: one assigned, one not assigned, and one recorded only in the
        // exclusion tables.
        long assigned = newId();
        long other = newId();
        long excluded = newId();
        // The placeholders are use org, data id, two org ids, then strategy '5', the assign flag
        // and the use org again.
        String usereg = "values(?,?,?,?,'5',?,?)";
        insert(DBRoute.basedata, "insert into t_bd_materialusereg " + usereg, assigned, templateId, org.getPkValue(), org.getPkValue(), "1", assigned);
        insert(DBRoute.basedata, "insert into t_bd_materialusereg " + usereg, other, templateId, org.getPkValue(), org.getPkValue(), "0", other);
        // The template's use table starts with only the unassigned org.
        insert(DBRoute.basedata, "insert into t_bd_material_u values(?,?)", templateId, other);
        long inventoryId = newId();
        long planId = newId();
        save(object("bd_materialinventoryinfo", "id", inventoryId, "masterid", template, "createorg", org));
        save(object("mpdm_materialplan", "id", planId, "masterid", template, "createorg", org));
        // The inventory info on basedata and the material plan on scm each get the same two
        // use-org rows plus one exclusion row for the excluded org.
        for (Object[] info : new Object[][]{{DBRoute.basedata, "t_bd_materialinvinfo", inventoryId}, {SCM, "t_mpdm_materialplan", planId}}) {
            DBRoute route = (DBRoute) info[0];
            insert(route, "insert into " + info[1] + "usereg " + usereg, assigned, info[2], org.getPkValue(), org.getPkValue(), "1", assigned);
            insert(route, "insert into " + info[1] + "usereg " + usereg, other, info[2], org.getPkValue(), org.getPkValue(), "0", other);
            insert(route, "insert into " + info[1] + "exc values(?,?,?,?)", excluded, info[2], org.getPkValue(), 9L);
        }
        DynamicObject entry = entry("A" + newId());
        // A later row whose template has no business infos must not drop this row's use orgs.
        DynamicObject plainRow = entry("B" + newId());
        // The second row's template is a bare saved material, so creation receives two template
        // ids.
        plainRow.set("templatematerial", save(object("bd_material", "id", newId(), "createorg", org)));

        DynamicObject material = single("bd_material", "number", create(entry, plainRow).get(entry.getString("id")));

        long materialId = material.getLong("id");
        // Both use-org rows are copied with their assign flags. The new material's use table holds
        // both orgs although the template's held only the unassigned one.
        assertEquals(Arrays.asList(assigned + "1", other + "0"),
                values(DBRoute.basedata, "select fuseorgid||fisassign v from t_bd_materialusereg where fdataid=?", materialId));
        assertEquals(Arrays.asList(String.valueOf(assigned), String.valueOf(other)),
                values(DBRoute.basedata, "select fuseorgid v from t_bd_material_u where fdataid=?", materialId));
        Object[][] infos = {{DBRoute.basedata, "t_bd_materialinvinfo", "bd_materialinventoryinfo"}, {SCM, "t_mpdm_materialplan", "mpdm_materialplan"}};
        for (Object[] info : infos) {
            DBRoute route = (DBRoute) info[0];
            // Each new business info is found by its masterid, the new material, and must be
            // unique.
            long newInfoId = single((String) info[2], "masterid", material).getLong("id");
            assertEquals(Arrays.asList(assigned + "1", other + "0"),
                    values(route, "select fuseorgid||fisassign v from " + info[1] + "usereg where fdataid=?", newInfoId));
            // An info's use table ends up with only the assigned org, and the exclusion row is
            // copied over with the excluded org.
            assertEquals(Collections.singletonList(String.valueOf(assigned)),
                    values(route, "select fuseorgid v from " + info[1] + "_u where fdataid=?", newInfoId));
            assertEquals(Collections.singletonList(String.valueOf(excluded)),
                    values(route, "select fuseorgid v from " + info[1] + "exc where fdataid=?", newInfoId));
        }
    }

    @Test
    public void numberWriteBackLandsOnEachEntry() {
        long first = newId();
        long second = newId();
        insert(DBRoute.basedata, "insert into t_bd_appmaterialsentry(fentryid) values(?)", first);
        insert(DBRoute.basedata, "insert into t_bd_appmaterialsentry(fentryid) values(?)", second);
        Map<String, String> numberMap = new HashMap<>();
        numberMap.put(String.valueOf(first), "N-1");
        numberMap.put(String.valueOf(second), "N-2");

        DB.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getAppmaterialsEntryDataSql(),
                TemplateMaterialUtil.getUpdateCondition(numberMap));

        // Concatenating id and number checks that each row got its own number, not merely that
        // both numbers landed somewhere.
        assertEquals(Arrays.asList(first + "N-1", second + "N-2"), values(DBRoute.basedata,
                "select fentryid||fformalmaterialnumber v from t_bd_appmaterialsentry where fentryid in(?,?)", first, second));
    }
}
