/* Stand-in of the host platform (kd.bos): listener of hyperlink clicks. Plain, in memory, only what the module calls. */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
