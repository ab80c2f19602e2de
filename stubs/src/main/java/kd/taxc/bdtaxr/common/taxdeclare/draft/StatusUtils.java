/* Replacement of the base tax library (kd.taxc.bdtaxr): working papers of a declaration period (tctb_draft_main). */
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Conv;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class StatusUtils {
    private static final String DRAFT = "tctb_draft_main";

    /** The working paper of the type, org, period (yyyy-MM-dd) and purpose, or null. */
    public static DynamicObject queryOne(String draftType, String orgId, String skssqq, String skssqz, String draftPurpose) {
        return QueryServiceHelper.queryOne(DRAFT, "id,billno,billstatus,org,templatetype,startdate,enddate,type,draftpurpose",
                filters(draftType, orgId, skssqq, skssqz, draftPurpose));
    }

    public static void delete(String draftType, String orgId, String skssqq, String skssqz, String draftPurpose) {
        DeleteServiceHelper.delete(DRAFT, filters(draftType, orgId, skssqq, skssqz, draftPurpose));
    }

    private static QFilter[] filters(String draftType, String orgId, String skssqq, String skssqz, String draftPurpose) {
        return new QFilter[]{new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("templatetype", "=", draftType),
                new QFilter("startdate", "=", Conv.toDate(skssqq)), new QFilter("enddate", "=", Conv.toDate(skssqz)),
                new QFilter("draftpurpose", "=", draftPurpose)};
    }
}
