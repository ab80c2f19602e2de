/* Stand-in of the host platform (kd.bos): a code text box. Plain, in memory, only what the module calls. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class CodeEdit extends Control {
    private String text;

    public CodeEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
