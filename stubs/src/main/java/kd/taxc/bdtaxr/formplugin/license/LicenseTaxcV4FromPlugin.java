/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the licence gate of a form; it always refuses: the open is cancelled and the licence message shown. */
package kd.taxc.bdtaxr.formplugin.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

public class LicenseTaxcV4FromPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.setCancel(true);
        e.setCancelMessage(TaxcLicenseCheckDataServiceHelper.message());
    }
}
