// Stands in for the host platform's kd.bos.orm.query.QFilter: a condition on one property, "=" or
// "in" (a collection or an array; null matches nothing). The property may be written lower(p).
// A referenced object compares by its id, and values compare by their text.
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        if (!"=".equals(cp) && !"in".equals(cp)) {
            throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public boolean test(DynamicObject object) {
        boolean lower = property.startsWith("lower(") && property.endsWith(")");
        String actual = text(object.get(lower ? property.substring(6, property.length() - 1) : property));
        if (lower && actual != null) {
            actual = actual.toLowerCase();
        }
        if ("=".equals(cp)) {
            return Objects.equals(actual, text(value));
        }
        if (value == null || actual == null) {
            return false;
        }
        Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
        for (Object candidate : values) {
            if (actual.equals(text(candidate))) {
                return true;
            }
        }
        return false;
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            return text(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }
}
