// Stands in for the host platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper. Every
// entity here keeps its master id in "masterid"; the host's bookkeeping for new base data is not
// rebuilt.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataServiceHelper {
    public static String getMasterIdPropName(String entityName) {
        return "masterid";
    }

    public static void baseDataAddnewHandler(DynamicObject[] dataEntities) {
    }
}
