/* Stand-in of the host platform (kd.bos): listener after an F7 pick. Plain, in memory, only what the module calls. */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
