/* Replacement of the base tax library (kd.taxc.bdtaxr): requires the org's taxpayer information (tctb_tax_main) to be audited. */
package kd.taxc.bdtaxr.common.taxdeclare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class NsrxxValidatorUtils {
    /** Throws KDBizException with error code nsrxxReviewed unless the org's tctb_tax_main row has billstatus C. */
    public static void nsrxxReviewed(Long orgId) {
        DynamicObject taxMain = QueryServiceHelper.queryOne("tctb_tax_main", "billstatus",
                new QFilter[]{new QFilter("orgid", "=", orgId)});
        if (taxMain == null || !"C".equals(taxMain.getString("billstatus"))) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{new QFilter("id", "=", orgId)});
            String name = org == null ? String.valueOf(orgId) : org.getString("name");
            throw new KDBizException(new ErrorCode("nsrxxReviewed", String.format("“%s”的纳税主体信息未审核，请先审核纳税主体信息。", name)));
        }
    }
}
