/* Stand-in of the host platform (kd.bos): the request context (user and org from kd.bos.host.Session). */
package kd.bos.context;

import kd.bos.host.Session;

public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();

    public static RequestContext get() {
        return INSTANCE;
    }

    public static RequestContext getOrCreate() {
        return INSTANCE;
    }

    public long getCurrUserId() {
        return Session.getUserId();
    }

    public long getOrgId() {
        return Session.getOrgId();
    }
}
