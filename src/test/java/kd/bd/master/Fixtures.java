/*
 * Static helpers the tests use to build and save objects, insert raw rows and read query results.
 * Ids come from DB.genLongIds, so each call yields a fresh id.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data on the host stand-in; every test takes new ids, so tests share the stores safely. */
public final class Fixtures {
    private Fixtures() {
    }

    public static long newId() {
        return DB.genLongIds("TEST", 1)[0];
    }

    /**
     * Arguments alternate property name and value. The count must therefore be even, and every
     * name position must hold a String, or the cast or the index i + 1 fails.
     */
    public static DynamicObject object(String entityName, Object... propertiesAndValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < propertiesAndValues.length; i += 2) {
            object.set((String) propertiesAndValues[i], propertiesAndValues[i + 1]);
        }
        return object;
    }

    /**
     * Returns an object with only a fresh id, enough to set as a reference value.
     */
    public static DynamicObject ref(String entityName) {
        return object(entityName, "id", newId());
    }

    /**
     * Returning the same object lets field initialisers wrap object(...) in save(...) in one
     * expression.
     */
    public static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /**
     * The varargs become the single parameter row of a one-element batch, so each call inserts
     * exactly one row.
     */
    public static void insert(DBRoute route, String sql, Object... values) {
        DB.executeBatch(route, sql, Collections.singletonList(values));
    }

    /** The column v of every row the query gives, as text. */
    public static List<String> values(DBRoute route, String sql, Object... params) {
        List<String> values = new ArrayList<>();
        for (Row row : DB.queryDataSet("test", route, sql, params)) {
            values.add(row.getString("v"));
        }
        // Sorting makes assertions independent of the order the query returns rows; expected lists
        // must be written in sorted order.
        Collections.sort(values);
        return values;
    }
}
