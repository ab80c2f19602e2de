/* Stand-in of the host platform (kd.bos): a card entry with its row listeners. Plain, in memory, only what the module calls. */
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;

public class CardEntry extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();

    public CardEntry(String key, IFormView view) {
        super(key, view);
    }

    public void addRowClickListener(RowClickEventListener l) {
        rowClickListeners.add(l);
    }

    public void addSelectRowsListener(SelectRowsEventListener l) {
        selectRowsListeners.add(l);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public IDataModel getModel() {
        return getView().getModel();
    }
}
