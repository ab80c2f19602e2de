/* Stand-in of the host platform (kd.bos): a base-data field editor with its F7 listeners. Plain, in memory, only what the module calls. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> beforeF7Listeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7Listeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
        beforeF7Listeners.add(l);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7Listeners;
    }

    public void addAfterF7SelectListener(AfterF7SelectListener l) {
        afterF7Listeners.add(l);
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7Listeners;
    }
}
