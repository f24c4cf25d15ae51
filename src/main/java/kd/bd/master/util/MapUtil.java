/*
 * Reports whether any map value equals the given string ignoring case, scanning every entry, so
 * each call takes time linear in the map's size.
 */
package kd.bd.master.util;

import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public class MapUtil {
    public static boolean containsValueIgnoreCase(Map<ExtendedDataEntity,String> map, String value) {
        for (Map.Entry<ExtendedDataEntity,String> entry : map.entrySet()) {
            // A null value matches only a null search value.
            if (entry.getValue() == null) {
                if (value == null) {
                    if (map.get(entry.getKey()) == null) {
                        return true;
                    }
                }
            } else {
                if (entry.getValue().equalsIgnoreCase(value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
