/* Replacement of the base tax library (kd.taxc.bdtaxr): page-cache JSON helpers, org tree roots and the permitted org list. */
package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeUtils {
    /** {key: [value]}, a condition for the org list query. */
    public static Map<String, List<Object>> convertParam(String key, String value) {
        Map<String, List<Object>> map = new HashMap<>();
        List<Object> values = new ArrayList<>();
        values.add(value);
        map.put(key, values);
        return map;
    }

    /** The permitted orgs (all when the user holds all), rows id, number, name, parentid, status, longnumber. */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult perm, boolean flag) {
        QFilter[] filters = perm == null || perm.hasAllOrgPerm() ? new QFilter[0]
                : new QFilter[]{new QFilter("id", "in", perm.getHasPermOrgs())};
        return QueryServiceHelper.query("bos_org", "id,number,name,parent as parentid,status,longnumber", filters, "id");
    }

    /** The JSON entry read back as the given type; null when absent. */
    public static <T> T getCache(IPageCache cache, String key, Class<T> type) {
        String json = cache.get(key);
        return json == null ? null : SerializationUtils.fromJsonString(json, type);
    }

    public static void putCache(IPageCache cache, String key, Object value) {
        cache.put(key, SerializationUtils.toJsonString(value));
    }

    /** The nodes whose parent is empty or not among the nodes. */
    public static List<TreeNode> findRoot(List<TreeNode> nodes) {
        Set<String> ids = nodes.stream().map(TreeNode::getId).collect(Collectors.toSet());
        return nodes.stream().filter(n -> n.getParentid() == null || n.getParentid().isEmpty() || !ids.contains(n.getParentid()))
                .collect(Collectors.toList());
    }
}
