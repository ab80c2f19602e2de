/*
 * Restricts a subject tree list to an org list and a year, and gathers selected nodes together
 * with all of their descendants. refreshNode takes both values from the page cache, or from the
 * show parameters when the parent form is tcvvt_voucher, tcvvt_clique_qcye or
 * tcvvt_clique_account, and adds them to the tree as a filter ordered by number.
 * getChildrenDynamicObject turns the selected rows into primary keys. getSubIds then walks down
 * the parent field one level per query, and the final query applies the same cached org and year
 * filter.
 */
package kd.taxc.tcvvt.formplugin.subject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvvt.common.util.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 根据参数组织过滤虚拟科目树列表数据
 */
public class SameNumberTreePlugin extends TemplateTreePlugin {
    private static final String CACHE_DEFAULT_ORG = "CACHE_DEFAULT_ORG";
    private static final String ENABLE = "enable";

    /**
     * 刷新树状节点事件
     *
     * @param e 刷新树节点事件对象
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // The cached org value is a bracketed, comma-separated id list: a cache holding "[101]"
        // becomes the list [101] once the brackets are stripped and the text is split.
        String defaultOrg = getPageCache().get(CACHE_DEFAULT_ORG);//[101]格式
        List<Long> orgId = null;
        if (!ObjectUtils.isEmpty(defaultOrg)) {
            orgId = Arrays.stream(getPageCache().get(CACHE_DEFAULT_ORG).replace("[", "").replace("]", "").trim().split(","))
                    .map(o -> Long.parseLong(String.valueOf(o))).collect(Collectors.toList());
        }
        String year = getPageCache().get("year");
        // Custom parameters replace the cached values only for these three parent forms, and only
        // when both org and year are present; otherwise the cached org and year stay in use.
        if (getView().getParentView() != null) {
            String parentView = getView().getParentView().getEntityId();
            if ("tcvvt_voucher".equalsIgnoreCase(parentView) || "tcvvt_clique_qcye".equalsIgnoreCase(parentView) || "tcvvt_clique_account".equalsIgnoreCase(parentView)) {
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                if (StringUtils.isNotBlank(customParams.get(CACHE_DEFAULT_ORG)) && StringUtils.isNotBlank(customParams.get("year"))) {
                    String[] orgIds = customParams.get(CACHE_DEFAULT_ORG).toString().replace("[", "").replace("]", "").trim().split(",");
                    orgId = Arrays.stream(orgIds).map(o -> Long.parseLong(String.valueOf(o))).collect(Collectors.toList());
                    year = customParams.get("year").toString();
                }
            }
        }

        // When orgId fails this check, no filter or ordering is added and the tree is left as it
        // is.
        if (StringUtils.isNotBlank(orgId)) {
            TreeListModel source = (TreeListModel) e.getSource();
            // 组织与年度
            QFilter qFilter = new QFilter("org", "in", orgId).and("year", "=", DateUtils.stringToDate(year));
            source.getTreeFilter().add(qFilter);
            TreeListModel treeListModel = (TreeListModel) getTreeModel();
            // Sorting by number is set on the tree model's query parameters, separately from the
            // filter added to the event source.
            treeListModel.getQueryParas().put("order", "number");
        }
    }

    /**
     * 获取所选行包含子节点的动态集合对象
     *
     * @param args 操作事件参数对象
     * @return DynamicObjectCollection 选中行所属实体类型对象数据集合
     */
    public DynamicObjectCollection getChildrenDynamicObject(BeforeDoOperationEventArgs args, BasedataEntityType entityType) {
        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();

        // Only the primary keys of the selected rows are passed on; the entity type decides which
        // table the descendants are read from.
        Object[] ids = new Object[listSelectedRowCollection.size()];
        for (int i = 0; i < listSelectedRowCollection.size(); i++) {
            ids[i] = listSelectedRowCollection.get(i).getPrimaryKeyValue();
        }

        return getChildrenDynamicObject(ids, entityType);
    }

    /**
     * 根据主键获取所选行包含子节点的动态集合对象
     *
     * @param ids 主键
     * @return DynamicObjectCollection 选中行所属实体类型对象数据集合
     */
    private DynamicObjectCollection getChildrenDynamicObject(Object[] ids, BasedataEntityType entityType) {
        ORM orm = ORM.create();
        String number = entityType.getNumberProperty(); // 获取number属性名称

        // Entity types without a longnumber property are not walked here, and the method returns
        // null, so callers must handle a null collection.
        if (entityType.getProperty("longnumber") != null) {
            String entityName = entityType.getName(); // 获取实体的元数据名称
            List<Object> sbids = new ArrayList<>(); // 存放子节点id的集合
            // sbids starts empty and first receives every descendant; the selected ids themselves
            // are added afterwards.
            getSubIds(sbids, ids, entityName, orm); // 递归获取所有子节点的id

            // Descending longnumber order puts a node whose longnumber extends its parent's ahead
            // of that parent.
            String orderBy = "longnumber desc"; // 查询结果按照长编码降序排列
            String selectFields = "id,longnumber,parent.longnumber," + number + "," + ENABLE; // 查询结果包括id、长编码、父节点的长编码、number属性和启用状态
            // The set drops duplicates among the selected ids only. An id that was also collected
            // as a descendant of another selected node can appear twice in sbids.
            sbids.addAll(Arrays.stream(ids).collect(Collectors.toSet())); // 将所选节点加入到子节点id的集合中
            QFilter baseQfilter = new QFilter("id", "in", sbids); // 查询所有在sbids集合中的节点
            // Unlike refreshNode, this reads only the page cache and never the show parameters.
            String[] orgIds = getPageCache().get(CACHE_DEFAULT_ORG).replace("[", "").replace("]", "").trim().split(","); // 获取当前页面缓存的组织id
            List<Long> orgId = Arrays.stream(orgIds)
                    .map(o -> Long.parseLong(String.valueOf(o)))
                    .collect(Collectors.toList());
            String year = getPageCache().get("year"); // 获取当前页面缓存的年份

            if (StringUtils.isNotBlank(orgId)) {
                return orm.query(entityName, selectFields, new QFilter[]{baseQfilter, new QFilter("org", "in", orgId).and("year", "=", DateUtils.stringToDate(year))}, orderBy); // 查询满足组织和年份条件的子节点
            } else {
                return orm.query(entityName, selectFields, new QFilter[]{baseQfilter}, orderBy); // 查询所有子节点
            }
        }
        return null;
    }

    /**
     * 递归方法获取所有下级节点id
     *
     * @param subids     存放下级节点id的集合
     * @param ids        id集合
     * @param entityName 实体类型名称
     * @param orm        orm对象
     */
    private void getSubIds(List<Object> subids, Object[] ids, String entityName, ORM orm) {
        String selectFields = "id"; // 查询结果只包含id字段
        // Each call issues one query for a whole tree level, so the children of ids [1, 2] are
        // read together; the recursion ends at the first level that returns no rows.
        QFilter[] filters = {new QFilter("parent", "in", ids)}; // 查询所有以传入id集合中的节点为父节点的子节点
        DynamicObjectCollection collection = orm.query(entityName, selectFields, filters); // 查询子节点
        List<Object> childIds = collection.stream().map(a -> a.get("id")).collect(Collectors.toList()); // 转换为id的集合
        if (childIds.size() > 0) {
            subids.addAll(childIds); // 将子节点id加入到子节点id的集合中
            getSubIds(subids, childIds.toArray(), entityName, orm); // 递归获取下级节点的子节点
        }
    }
}
