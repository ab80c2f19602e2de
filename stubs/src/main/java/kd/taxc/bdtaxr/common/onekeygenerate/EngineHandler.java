/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the one-key generation engine handler (interface). */
package kd.taxc.bdtaxr.common.onekeygenerate;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface EngineHandler {
    void validate(EngineModel model);

    void execute(EngineModel model);

    void handleException(KDBizException e, IFormView view, IFormPlugin plugin);
}
