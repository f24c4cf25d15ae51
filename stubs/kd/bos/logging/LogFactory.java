// Stands in for the host platform's kd.bos.logging.LogFactory: errors go to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return message -> System.err.println("ERROR " + type.getName() + " - " + message);
    }
}
