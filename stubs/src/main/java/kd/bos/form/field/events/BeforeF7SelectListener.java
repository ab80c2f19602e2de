/* Stand-in of the host platform (kd.bos): listener before an F7 picker opens. Plain, in memory, only what the module calls. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
