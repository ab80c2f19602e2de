/* Stand-in of the host platform (kd.bos): listener of entry row clicks. Plain, in memory, only what the module calls. */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent evt);
}
