// Stands in for the host platform's kd.bos.context.RequestContext. The host's sign-in is not rebuilt:
// nobody signs in here, so there is one context and its login org is 0 (none).
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getLoginOrg() {
        return 0L;
    }
}
