/* Stand-in of the host platform (kd.bos): the logged-in user and current org, read by RequestContext. */
package kd.bos.host;

public final class Session {
    private static long userId;
    private static long orgId;

    private Session() {
    }

    public static void login(long user, long org) {
        userId = user;
        orgId = org;
    }

    public static long getUserId() {
        return userId;
    }

    public static long getOrgId() {
        return orgId;
    }
}
