/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the licence check helper; it always refuses and shows the licence message. */
package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.form.IFormView;
import kd.bos.host.Conv;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

public class LicenseCheckServiceHelper {

    /** true = not licensed (always); the message is shown in the view. */
    public static boolean check(String orgId, IFormView view, String appId) {
        TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(Conv.toLong(orgId), appId);
        if (Boolean.TRUE.equals(result.getData())) {
            if (view != null) {
                view.showConfirm(result.getMessage(), null);
            }
            return true;
        }
        return false;
    }
}
