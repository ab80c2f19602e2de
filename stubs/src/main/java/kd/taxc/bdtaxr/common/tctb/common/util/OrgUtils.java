/* Replacement of the base tax library (kd.taxc.bdtaxr): the org's declaration (sharing) plan (tctb_org_group_latest). */
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUtils {
    /** The plan whose orgrow entry holds the org, or null. */
    public static DynamicObject getOrgDeclarePlan(Long orgId, Date start, Date end) {
        return BusinessDataServiceHelper.loadSingle("tctb_org_group_latest", new QFilter[]{new QFilter("orgrow.orgid", "=", orgId)});
    }
}
