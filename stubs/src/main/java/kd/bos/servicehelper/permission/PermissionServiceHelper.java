/* Stand-in of the host platform (kd.bos): user permissions from the store (entity perm_userorg: user, org). */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Conv;
import kd.bos.host.Store;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    /** A user with no perm_userorg rows has all orgs; otherwise the orgs of the rows. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : Store.rows("perm_userorg")) {
            if (Conv.toLong(row.get("user")) == userId) {
                orgs.add(Conv.toLong(row.get("org")));
            }
        }
        return new HasPermOrgResult(orgs.isEmpty(), orgs);
    }
}
