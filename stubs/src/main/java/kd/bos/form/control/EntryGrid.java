/* Stand-in of the host platform (kd.bos): an entry grid. Plain, in memory, only what the module calls. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class EntryGrid extends Control {
    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public EntryState getEntryState() {
        return new EntryState(getView().getModel().getEntryCurrentRowIndex(getKey()));
    }
}
