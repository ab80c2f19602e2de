/*
 * Before a form opens, the parent plugin's license handling runs only when the license switch is
 * on; when the switch is off, the form opens without it.
 */
package kd.taxc.tcvvt.business.finance;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.taxc.bdtaxr.formplugin.license.LicenseTaxcV4FromPlugin;
import kd.taxc.tcvvt.common.constant.TcvvtLicensConstant;

/**
 * @description: 是否开启许可开关
 */
public class TcvvtLicenseTaxcV4FromPlugin extends LicenseTaxcV4FromPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        if(checkLicense()) {
            super.preOpenForm(e);
        }
    }

    public static Boolean checkLicense() {

        return TcvvtLicensConstant.isCheckoutLicense();
    }
}
