/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the declaration step bar (the host keeps no step styling). */
package kd.taxc.bdtaxr.common.taxdeclare;

import kd.bos.form.IFormView;

public class DeclareStepsUtils {
    /** Restyles the step icons status1..statusN for the focused step; the stand-in host has no styles to set. */
    public static void resetSteps(int totalSteps, String focuspage, String status, IFormView view) {
    }
}
