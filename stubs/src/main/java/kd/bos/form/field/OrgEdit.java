/* Stand-in of the host platform (kd.bos): an org field editor. Plain, in memory, only what the module calls. */
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class OrgEdit extends BasedataEdit {
    public OrgEdit(String key, IFormView view) {
        super(key, view);
    }
}
