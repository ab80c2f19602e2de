/* Stand-in of the host platform (kd.bos): the model of a tree list: tree filters and query parameters. Plain, in memory, only what the module calls. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.ITreeModel;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }
}
