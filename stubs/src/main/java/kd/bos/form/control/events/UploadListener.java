/* Stand-in of the host platform (kd.bos): listener of uploads (no required methods). Plain, in memory, only what the module calls. */
package kd.bos.form.control.events;

public interface UploadListener {
}
