// Stands in for the host platform's kd.bos.dataentity.entity.CloneUtils: copies a data entity.
// Referenced objects are shared with the copy and keep their ids.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /** Every property is stored here, so onlyDbProperty changes nothing. */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObjectType type, Object dataEntity) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> value : ((DynamicObject) dataEntity).values.entrySet()) {
            copy.set(value.getKey(), value.getValue());
        }
        if (clearPrimaryKeyValue) {
            copy.set("id", null);
        }
        return copy;
    }
}
