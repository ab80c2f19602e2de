/* Stand-in of the host platform (kd.bos): a bill being loaded. Plain, in memory, only what the module calls. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class LoadDataEventArgs extends EventObject {
    public LoadDataEventArgs(Object source) {
        super(source);
    }
}
