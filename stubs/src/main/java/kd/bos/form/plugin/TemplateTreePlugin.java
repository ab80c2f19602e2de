/* Stand-in of the host platform (kd.bos): base of tree list plug-ins. Plain, in memory, only what the module calls. */
package kd.bos.form.plugin;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.host.View;
import kd.bos.list.plugin.AbstractListPlugin;

public class TemplateTreePlugin extends AbstractListPlugin {
    public void refreshNode(RefreshNodeEvent e) {
    }

    public ITreeModel getTreeModel() {
        return ((View) getView()).getTreeModel();
    }
}
