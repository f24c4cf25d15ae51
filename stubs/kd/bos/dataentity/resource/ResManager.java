// Stands in for the host platform's kd.bos.dataentity.resource.ResManager: there is one language
// here, so a text is its own translation.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return description;
    }
}
