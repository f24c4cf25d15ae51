// Stands in for the host platform's kd.bos.servicehelper.coderule.CodeRuleServiceHelper. The code
// rule of an entity is the system property coderule.<entity>, a prefix: each number is the prefix
// followed by the entity's running number. An entity without a rule gets null.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> RUNNING_NUMBERS = new ConcurrentHashMap<>();

    public static String getNumber(String entityName, DynamicObject dataObject, long orgId) {
        String prefix = System.getProperty("coderule." + entityName);
        if (prefix == null) {
            return null;
        }
        return prefix + RUNNING_NUMBERS.computeIfAbsent(entityName, name -> new AtomicLong()).incrementAndGet();
    }
}
