/* Stand-in of the host platform (kd.bos): a tree node refresh (source: the tree model). Plain, in memory, only what the module calls. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class RefreshNodeEvent extends EventObject {
    private final Object nodeId;

    public RefreshNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

}
