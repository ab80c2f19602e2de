/* Stand-in of the host platform (kd.bos): the org tree from the stored bos_org rows (field parent). */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Conv;
import kd.bos.host.Store;

public class OrgUnitServiceHelper {
    /** The first stored org without a parent (100000 when there is none). */
    public static long getRootOrgId() {
        for (DynamicObject org : Store.rows("bos_org")) {
            if (Conv.toLong(org.get("parent")) == 0L) {
                return Conv.toLong(org.getPkValue());
            }
        }
        return 100000L;
    }

    /** The superior orgs of an org, nearest first; the view type is not used. */
    public static List<Long> getSuperiorOrgs(String viewType, long orgId) {
        List<Long> ids = new ArrayList<>();
        DynamicObject org = Store.get("bos_org", orgId);
        while (org != null && Conv.toLong(org.get("parent")) != 0L && ids.size() < 100) {
            long parent = Conv.toLong(org.get("parent"));
            ids.add(parent);
            org = Store.get("bos_org", parent);
        }
        return ids;
    }
}
