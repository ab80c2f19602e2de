/* Stand-in of the host platform (kd.bos): the model of a tree list. Plain, in memory, only what the module calls. */
package kd.bos.form.plugin;

public interface ITreeModel {
}
