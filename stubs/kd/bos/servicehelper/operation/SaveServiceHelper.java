// Stands in for the host platform's kd.bos.servicehelper.operation.SaveServiceHelper: keeps saved
// objects in memory, one store per entity. An object without an id gets a new one.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class SaveServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    public static synchronized DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            String entityName = dataEntity.getDynamicObjectType().getName();
            if (dataEntity.getPkValue() == null) {
                dataEntity.set("id", DB.genLongIds(entityName, 1)[0]);
            }
            STORE.computeIfAbsent(entityName, name -> new LinkedHashMap<>()).put(dataEntity.getPkValue(), dataEntity);
        }
        return dataEntities;
    }

    public static synchronized Collection<DynamicObject> stored(String entityName) {
        Map<Object, DynamicObject> entities = STORE.get(entityName);
        return entities == null ? new ArrayList<>() : new ArrayList<>(entities.values());
    }
}
