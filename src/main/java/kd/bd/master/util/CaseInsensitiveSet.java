/*
 * A string set that lowercases values on add and on contains, so "Acme" and "ACME" count as one
 * entry; null is stored as null.
 */
package kd.bd.master.util;

import java.util.HashSet;

/**
 * 忽略大小写的字符串集合
 */
public class CaseInsensitiveSet extends HashSet<String> {

    @Override
    public boolean add(String value) {
        return super.add(value == null ? null : value.toLowerCase());
    }

    @Override
    public boolean contains(Object value) {
        // Non-string arguments are looked up unchanged.
        return super.contains(value instanceof String ? ((String) value).toLowerCase() : value);
    }
}
