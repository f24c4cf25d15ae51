// Stands in for the host platform's entity type: one per entity name, listing the properties that
// have been set on objects of that entity.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    private DynamicObjectType(String name) {
        this.name = name;
    }

    public static synchronized DynamicObjectType of(String name) {
        return TYPES.computeIfAbsent(name, DynamicObjectType::new);
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public synchronized void registerProperty(String propertyName) {
        if (properties.stream().noneMatch(property -> property.getName().equals(propertyName))) {
            properties.add(() -> propertyName);
        }
    }
}
