/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the licence check data service; it always refuses: every org and the app are unlicensed. */
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcLicenseCheckDataServiceHelper {

    /** The refusal message. */
    public static String message() {
        return new LicenseCheckResult().getMsg();
    }

    /** TRUE = the org is not licensed for the app: always. */
    public static TaxResult<Boolean> check(long orgId, String appId) {
        return refused(Boolean.TRUE);
    }

    /** Org id → not licensed (always TRUE). */
    public static TaxResult<Map<Long, Boolean>> checkBatch(List<Long> orgIds, String appId) {
        Map<Long, Boolean> data = new HashMap<>();
        if (orgIds != null) {
            orgIds.forEach(id -> data.put(id, Boolean.TRUE));
        }
        return refused(data);
    }

    /** The app's group licence: none. */
    public static TaxResult<LicenseCheckResult> checkTxftPerformGroup(String appId) {
        return refused(new LicenseCheckResult());
    }

    /** The licensed orgs of the app: none. */
    public static TaxResult<List<Long>> getOrgByAppId(String appId, String licenseStatus) {
        return refused(new ArrayList<>());
    }

    private static <T> TaxResult<T> refused(T data) {
        return TaxResult.success(data, message());
    }
}
