// Stands in for the host platform's kd.bos.algo.Row: one row of a DataSet, read by column name in any case.
package kd.bos.algo;

import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    /** values: the row's columns, keyed by their lower-case names. */
    public Row(Map<String, Object> values) {
        this.values = values;
    }

    private Object get(String name) {
        return values.get(name.toLowerCase());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
