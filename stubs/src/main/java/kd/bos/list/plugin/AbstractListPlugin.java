/* Stand-in of the host platform (kd.bos): base of list plug-ins. Plain, in memory, only what the module calls. */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.View;
import kd.bos.list.events.BeforeShowBillFormEvent;

public class AbstractListPlugin extends AbstractFormPlugin {
    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public ControlFilters getControlFilters() {
        return ((View) getView()).getControlFilters();
    }

    /**
     * Uses the first selected row; the platform's list reports its focused row, which need not be
     * the first selected.
     */
    public Object getFocusRowPkId() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((View) getView()).getSelectedRows();
    }
}
