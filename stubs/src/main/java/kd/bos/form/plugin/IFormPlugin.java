/* Stand-in of the host platform (kd.bos): a form plug-in. Plain, in memory, only what the module calls. */
package kd.bos.form.plugin;

public interface IFormPlugin {
    String getPluginName();
}
