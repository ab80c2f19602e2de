/* Replacement of the base tax library (kd.taxc.bdtaxr): accounting orgs taken by tax orgs for a period (tctb_org_take_relation). */
package kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaxOrgTakeRelationServiceHelper {
    /** The related accounting orgs of all the tax orgs in the period, as one mutable list. */
    public static List<Long> getOrgTakeRelationFix(List<Long> orgIds, Date skssqq, Date skssqz) {
        List<Long> ids = new ArrayList<>();
        kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgIds, skssqq, skssqz)
                .values().forEach(ids::addAll);
        return ids;
    }
}
