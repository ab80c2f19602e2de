/* Stand-in of the host platform (kd.bos): before a view closes (cancellable). Plain, in memory, only what the module calls. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private boolean cancel;

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
