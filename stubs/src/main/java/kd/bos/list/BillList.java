/* Stand-in of the host platform (kd.bos): the list control of a view (its selection is the view's). Plain, in memory, only what the module calls. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.host.View;

public class BillList extends Control {
    public BillList(String key, IFormView view) {
        super(key, view);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((View) getView()).getSelectedRows();
    }

    /** Ticks the rows of these primary keys (the selection before is dropped). */
    public void setSelectedRows(Object[] pks) {
        ((View) getView()).select(pks);
    }
}
