/*
 * Wraps TaxcLicenseCheckDataServiceHelper license lookups and replaces a null TaxResult with a
 * default value.
 */
package kd.taxc.tcvvt.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.license.api.LicenseCheckResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

public class LicenseCheckServiceHelper {

    /**
     * 该方法检查成功时返回true
     */
    public static boolean check(Object orgid, IFormView view, String appid) {
        // orgid may be any object whose string form parses as a long; otherwise
        // NumberFormatException is thrown.
        TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(Long.parseLong(String.valueOf(orgid)), appid);
        // Only data equal to Boolean.TRUE counts as success. A null result, or null or false data,
        // returns false with no message. On success, the result message is shown as a confirm
        // dialog when a view is given.
        if (result != null && Boolean.TRUE.equals(result.getData())) {
            if (null != view) {
                view.showConfirm(result.getMessage(), null);
            }
            return true;
        }
        return false;
    }

    public static LicenseCheckResult checkTxftPerformGroup(String appid) {
        TaxResult<LicenseCheckResult> result = TaxcLicenseCheckDataServiceHelper.checkTxftPerformGroup(appid);
        // A null TaxResult yields a new empty LicenseCheckResult. A non-null result with null data
        // still returns null.
        return result == null ? new LicenseCheckResult() : result.getData();
    }

    public static List<Long> getOrgByAppId(String appid, String licensestatus) {
        TaxResult<List<Long>> result = TaxcLicenseCheckDataServiceHelper.getOrgByAppId(appid, licensestatus);
        // A null result gives an empty list, but getData() may still return null.
        return result == null ? new ArrayList<>() : result.getData();
    }

    /**
     * Performs the same lookup as check, with the same confirm message and return rule.
     */
    public static boolean checkOrgIsLogout(Object orgid, IFormView view, String appid) {
        TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(Long.parseLong(String.valueOf(orgid)), appid);
        if (result != null && Boolean.TRUE.equals(result.getData())) {
            if (null != view) {
                view.showConfirm(result.getMessage(), null);
            }
            return true;
        }
        return false;
    }
}
