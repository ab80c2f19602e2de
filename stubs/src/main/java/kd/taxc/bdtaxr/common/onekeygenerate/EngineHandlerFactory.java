/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the one-key generation engine (no working paper is generated; the report is then recomputed by the page). */
package kd.taxc.bdtaxr.common.onekeygenerate;

import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public class EngineHandlerFactory {

    /** The same plain handler for every template type; never null. */
    public static EngineHandler createHandler(String templateType) {
        return new EngineHandler() {
            @Override
            public void validate(EngineModel model) {
            }

            @Override
            public void execute(EngineModel model) {
            }

            /** Shows the error and offers the working paper (callback "handle_onekey_generate_exception"). */
            @Override
            public void handleException(KDBizException e, IFormView view, IFormPlugin plugin) {
                view.showConfirm(e.getMessage(), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener("handle_onekey_generate_exception", plugin), null);
            }
        };
    }
}
