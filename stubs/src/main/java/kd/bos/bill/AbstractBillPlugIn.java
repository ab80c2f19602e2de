/* Stand-in of the host platform (kd.bos): base of bill plug-ins. Plain, in memory, only what the module calls. */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
