/* Stand-in of the host platform (kd.bos): a click on an entry row (source: the entry control). Plain, in memory, only what the module calls. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

}
