/*
 * Tests the uniqueness checks on bd_customer records. In-batch checks remember numbers, names and
 * person name-plus-id-number keys in maps shared across calls, while stored checks query saved
 * records. Each test starts with empty maps and uses a fresh org, so the maps hold only what its
 * own calls add. Results are compared as lists of error kinds in the order the util returns them.
 */
package kd.bd.master.util;

import static kd.bd.master.Fixtures.newId;
import static kd.bd.master.Fixtures.object;
import static kd.bd.master.Fixtures.ref;
import static kd.bd.master.Fixtures.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bd.master.enums.MasterUniquenessError;
import kd.bd.master.enums.QFilterType;
import kd.bd.master.vo.ErrorVo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class CheckDataUtilTest {
    private final CheckDataUtil util = new CheckDataUtil();
    private final DynamicObject org = ref("bos_org");
    private final Map<Object, Set<String>> numbers = new HashMap<>();
    private final Map<Object, Set<String>> names = new HashMap<>();
    /**
     * LinkedHashMap keeps the persons in insertion order, so a test can reason about which entries
     * were kept.
     */
    private final Map<ExtendedDataEntity, String> nameAndIdnos = new LinkedHashMap<>();

    private ExtendedDataEntity record(String number, String name) {
        return new ExtendedDataEntity(object("bd_customer", "id", newId(), "number", number, "name", name, "createorg", org));
    }

    /**
     * Adds the id number and masterid that the person checks read on top of the plain record.
     */
    private ExtendedDataEntity person(String number, String name, String idno, long masterid) {
        ExtendedDataEntity person = record(number, name);
        person.getDataEntity().set("idno", idno);
        person.getDataEntity().set("masterid", masterid);
        return person;
    }

    /**
     * Drops the records and keeps only the error kinds, in order, so a whole result can be
     * compared to one list.
     */
    private static List<MasterUniquenessError> errors(List<ErrorVo> errorVos) {
        List<MasterUniquenessError> errors = new ArrayList<>();
        for (ErrorVo errorVo : errorVos) {
            errors.add(errorVo.getError());
        }
        return errors;
    }

    @Test
    public void batchCheckReportsARepeatedNumberWithTheOperationsWording() {
        // The first C1 gives no error but is recorded, which makes the next C1 under the same org
        // a duplicate.
        assertEquals(Collections.emptyList(), util.constructNewData(numbers, names, record("C1", "Acme"), "save"));
        ExtendedDataEntity repeated = record("C1", "Other");
        List<ErrorVo> saveErrors = util.constructNewData(numbers, names, repeated, "save");
        // The error carries the very entity that was passed in, not a copy.
        assertSame(repeated, saveErrors.get(0).getExtendedDataEntity());
        assertEquals(Collections.singletonList(MasterUniquenessError.ORGNUMBEREXIT), errors(saveErrors));
        // Checking the same record again still reports it, since C1 stays in the map; the
        // operation "submit" selects the submit wording.
        assertEquals(Collections.singletonList(MasterUniquenessError.ORGNUMBEREXITSUMBIT),
                errors(util.constructNewData(numbers, names, repeated, "submit")));
    }

    @Test
    public void batchCheckComparesNamesIgnoringCaseAndNeedsACreateOrg() {
        util.constructNewData(numbers, names, record("C1", "Acme"), "save");
        // ACME matches Acme ignoring case. The numbers differ, so only the name error is reported.
        assertEquals(Collections.singletonList(MasterUniquenessError.ORGNAMEEXIT),
                errors(util.constructNewData(numbers, names, record("C2", "ACME"), "save")));

        List<Long> ids = new ArrayList<>();
        ExtendedDataEntity withoutName = record("C3", "acme");
        // With false, this call reports nothing even though acme matches Acme, and it appends the
        // record's id to ids; the stored checks below exclude the ids in that list.
        assertEquals(Collections.emptyList(), util.constructExitData(ids, numbers, names, withoutName, false, "save"));
        assertEquals(Collections.singletonList(withoutName.getDataEntity().getLong("id")), ids);

        ExtendedDataEntity noOrg = record("C4", "Nobody");
        noOrg.getDataEntity().set("createorg", null);
        // A record without a create org gets only ORGNOEXIST, even though its number and name are
        // new.
        assertEquals(Collections.singletonList(MasterUniquenessError.ORGNOEXIST),
                errors(util.constructNewData(numbers, names, noOrg, "save")));
    }

    @Test
    public void personBatchCheckReportsAMissingOrRepeatedIdNumber() {
        assertEquals(Collections.emptyList(), util.constructPersonTypeData(numbers, nameAndIdnos, person("P1", "Li", "110", 5L), "save"));
        // The repeated number comes first, then the missing id number, for the same record.
        assertEquals(Arrays.asList(MasterUniquenessError.ORGNUMBEREXIT, MasterUniquenessError.IDCARDNOEXIST),
                errors(util.constructPersonTypeData(numbers, nameAndIdnos, person("P1", "Wang", null, 6L), "save")));
        // Same name, id number and master as the first person gives the name-and-id error in
        // submit wording.
        assertEquals(Collections.singletonList(MasterUniquenessError.NAMEANDIDCARDEXITSUMBIT),
                errors(util.constructPersonTypeData(numbers, nameAndIdnos, person("P2", "Li", "110", 5L), "submit")));
        // The same name and id number under master 7 pass, so the batch key includes the master.
        assertEquals(Collections.emptyList(), util.constructPersonTypeData(numbers, nameAndIdnos, person("P3", "Li", "110", 7L), "save"));
        // Only the two accepted persons, masters 5 and 7, were kept; rejected records and the one
        // without an id number were not added.
        assertEquals(2, nameAndIdnos.size());
    }

    /**
     * Builds a one-entry org-to-values map, because queryDuplicatedData takes a single map entry.
     * The error kind passed in, ORGNUMBEREXIT, is the kind reported for any hit.
     */
    private List<ErrorVo> storedDuplicates(Set<String> values, ExtendedDataEntity record, List<Long> ids, QFilterType type, String property) {
        Map<Object, Set<String>> byOrg = new HashMap<>();
        byOrg.put(org.getPkValue(), values);
        return util.queryDuplicatedData(byOrg.entrySet().iterator().next(), Collections.singletonList(record), ids,
                type, "bd_customer", property, MasterUniquenessError.ORGNUMBEREXIT);
    }

    @Test
    public void storedCheckFindsTheNumberButNotTheRecordItself() {
        DynamicObject stored = save(object("bd_customer", "id", newId(), "number", "S1", "name", "Stored", "createorg", org));
        ExtendedDataEntity record = record("S1", "New");
        Set<String> number = new HashSet<>(Collections.singletonList("S1"));
        // The ids list holds the new record's own id, which differs from the stored record's, so
        // the stored S1 is still found.
        assertEquals(Collections.singletonList(MasterUniquenessError.ORGNUMBEREXIT), errors(storedDuplicates(number, record,
                new ArrayList<>(Collections.singletonList(record.getDataEntity().getLong("id"))), QFilterType.EXITNUMBER, "number")));
        // When the ids list holds the stored record's id, that record is excluded and nothing is
        // reported.
        assertEquals(Collections.emptyList(), storedDuplicates(number, new ExtendedDataEntity(stored),
                new ArrayList<>(Collections.singletonList(stored.getLong("id"))), QFilterType.EXITNUMBER, "number"));
    }

    @Test
    public void storedCheckComparesNamesIgnoringCaseForTheFourPartnerTypes() {
        save(object("bd_customer", "id", newId(), "number", "S2", "name", "Acme", "createorg", org, "type", "1"));
        save(object("bd_customer", "id", newId(), "number", "S3", "name", "Solo", "createorg", org, "type", "4"));
        ExtendedDataEntity acme = record("S4", "ACME");
        // ACME finds the stored Acme of type "1", a PartnerType code, ignoring case.
        assertEquals(1, storedDuplicates(new HashSet<>(Collections.singletonList("ACME")), acme,
                new ArrayList<>(), QFilterType.ExitNAME, "name").size());
        // The stored Solo has type "4", outside the four name-checked types, so an equal name is
        // not reported.
        assertEquals(Collections.emptyList(), storedDuplicates(new HashSet<>(Collections.singletonList("Solo")),
                record("S5", "Solo"), new ArrayList<>(), QFilterType.ExitNAME, "name"));
    }

    @Test
    public void storedPersonCheckFindsNameAndIdNumberOfAnotherMaster() {
        String idno = "ID" + newId();
        // The stored person has masterid 1, type "4" and no create org.
        save(object("bd_customer", "id", newId(), "name", "Zhang", "idno", idno, "masterid", 1L, "type", "4"));
        ExtendedDataEntity other = person("P1", "zhang", idno, 2L);
        ExtendedDataEntity same = person("P2", "Zhang", idno, 1L);
        // The key is written as id number, name and masterid joined by "*", the form this check
        // reads.
        nameAndIdnos.put(other, idno + "*zhang*2");
        // Masterid 2 differs from the stored 1, so the matching name and id number are reported
        // even with the name in lower case.
        assertEquals(Collections.singletonList(MasterUniquenessError.NAMEANDIDCARDEXIT), errors(util.queryNameAndIdnoDuplicatedData(
                nameAndIdnos, new ArrayList<>(), Collections.singletonList(other), "bd_customer", MasterUniquenessError.NAMEANDIDCARDEXIT)));
        nameAndIdnos.clear();
        nameAndIdnos.put(same, idno + "*Zhang*1");
        // Under the stored person's own masterid 1, nothing is reported.
        assertEquals(Collections.emptyList(), util.queryNameAndIdnoDuplicatedData(
                nameAndIdnos, new ArrayList<>(), Collections.singletonList(same), "bd_customer", MasterUniquenessError.NAMEANDIDCARDEXIT));
    }
}
