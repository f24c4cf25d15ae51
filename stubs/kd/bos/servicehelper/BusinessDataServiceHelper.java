// Stands in for the host platform's kd.bos.servicehelper.BusinessDataServiceHelper: reads the
// in-memory store that SaveServiceHelper fills.
package kd.bos.servicehelper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(DynamicObjectType.of(entityName));
    }

    /** The stored objects of the entity that meet every filter, by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject object : SaveServiceHelper.stored(entityName)) {
            boolean match = true;
            for (int i = 0; filters != null && i < filters.length && match; i++) {
                match = filters[i].test(object);
            }
            if (match) {
                result.put(object.getPkValue(), object);
            }
        }
        return result;
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        Iterator<DynamicObject> found = loadFromCache(entityName, filters).values().iterator();
        return found.hasNext() ? found.next() : null;
    }
}
