/* Replacement of the base tax library (kd.taxc.bdtaxr): opening a form or a bill list from a view. */
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

public class PageShowCommon {
    /** Opens the form with the parameters; the callback plug-in gets the close callback (action id = form id). */
    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> customParams, IFormPlugin callbackPlugin) {
        FormShowParameter param = new FormShowParameter();
        show(param, showType, formId, customParams);
        if (callbackPlugin != null) {
            param.setCloseCallBack(new CloseCallBack(callbackPlugin, formId));
        }
        view.showForm(param);
    }

    /** Opens the list of the bill form (list form id = bill form id, as the host names lists) with the parameters. */
    public static void showBillList(ShowType showType, String billFormId, IFormView view, Map<String, Object> customParams) {
        ListShowParameter param = new ListShowParameter();
        show(param, showType, billFormId, customParams);
        param.setBillFormId(billFormId);
        view.showForm(param);
    }

    private static void show(FormShowParameter param, ShowType showType, String formId, Map<String, Object> customParams) {
        param.setFormId(formId);
        param.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            param.setCustomParams(customParams);
        }
    }
}
