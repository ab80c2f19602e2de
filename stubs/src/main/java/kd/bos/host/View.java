/* Stand-in of the host platform (kd.bos): a shown form: model, page cache, controls, what it showed, parent and children; runs the plug-in events. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.FormOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.ControlFilters;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class View implements IFormView {
    private static final Map<String, View> PAGES = new HashMap<>();
    private final FormShowParameter param;
    private final String entity;
    private final String type;
    private final Model model;
    private final PageCache cache = new PageCache();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> shown = new ArrayList<>();
    private final List<View> children = new ArrayList<>();
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private final ControlFilters controlFilters = new ControlFilters();
    private final TreeListModel treeModel = new TreeListModel();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private View parent;
    private ConfirmCallBackListener pendingConfirm;
    private String pendingCustomValue;
    private Object returnData;
    private boolean cancelled;
    private boolean closed;

    protected View(FormShowParameter param, String entity, String type) {
        this.param = param;
        this.entity = entity;
        this.type = type;
        this.model = new Model(this, entity);
    }

    /** Forgets all open views. */
    public static synchronized void reset() {
        PAGES.clear();
    }

    /** Opens a form by its parameter: plug-ins from the metadata (or the given class names), then the open events. */
    public static View open(FormShowParameter param, View parent, List<String> pluginClasses) {
        Map<String, Object> form = Meta.form(param.getFormId());
        String entity = form != null && form.get("entity") != null ? (String) form.get("entity") : param.getFormId();
        String type = form != null && form.get("type") != null ? (String) form.get("type")
                : param instanceof ListShowParameter ? "list" : param instanceof BillShowParameter ? "bill" : "form";
        boolean list = "list".equals(type) || "tree".equals(type);
        View v = list ? new ListView(param, entity, type) { } : new View(param, entity, type);
        for (Object name : pluginClasses != null ? pluginClasses : Operations.metaList(form, "plugins")) {
            AbstractFormPlugin p = (AbstractFormPlugin) Operations.newPlugin("form", name);
            p.setView(v);
            v.plugins.add(p);
        }
        v.parent = parent;
        if (parent != null) {
            parent.children.add(v);
        }
        synchronized (View.class) {
            PAGES.put(param.getPageId(), v);
        }
        v.act(v::start);
        return v;
    }

    private void start() {
        EventObject self = new EventObject(this);
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(self));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, param);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            cancelled = true;
            closed = true;
            String msg = pre.getCancelMessage() == null ? "cancelled" : pre.getCancelMessage();
            showErrorNotification(msg);
            if (parent != null) {
                parent.showErrorNotification(msg);
                parent.children.remove(this);
            }
            synchronized (View.class) {
                PAGES.remove(param.getPageId());
            }
            return;
        }
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (this instanceof ListView) {
            for (Object n : Operations.metaList(Meta.form(param.getFormId()), "filters")) {
                filterColumns.add(new CommonFilterColumn(String.valueOf(n)));
            }
            initFilterContainer();
            refreshRows();
        } else if (pk != null && Store.get(entity, pk) != null) {
            model.setData(Store.copy(Store.get(entity, pk), false));
            LoadDataEventArgs load = new LoadDataEventArgs(this);
            model.setInitializing(true);
            fire(p -> p.loadData(load));
        } else {
            model.setInitializing(true);
            fire(p -> p.afterCreateNewData(self));
        }
        model.setInitializing(false);
        model.setDataChanged(false);
        fire(p -> p.beforeBindData(self));
        fire(p -> p.afterBindData(self));
        if ("tree".equals(type)) {
            refreshNode(null);
        }
    }

    /** Runs a user action; a business exception is shown as an error notification, as the host does. */
    public void act(Runnable action) {
        try {
            action.run();
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
        }
    }

    /** Calls an event on every plug-in in order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        }
    }

    public void addClickListener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            clickListeners.computeIfAbsent(key.toLowerCase(), k -> new ArrayList<>()).add(plugin);
        }
    }

    /** A click on a control: click on the plug-ins that listen to its key. */
    public void click(String key) {
        EventObject evt = new EventObject(getControl(key));
        for (AbstractFormPlugin p : new ArrayList<>(clickListeners.getOrDefault(key.toLowerCase(), new ArrayList<>()))) {
            p.click(evt);
        }
    }

    /** A toolbar item click: beforeItemClick (cancel stops), itemClick, then the operation the form binds to the item (or of that key) if one is registered. */
    public void itemClick(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(this, itemKey);
        fire(p -> p.itemClick(click));
        Map<String, Object> form = Meta.form(param.getFormId());
        Map<?, ?> items = form != null && form.get("items") instanceof Map ? (Map<?, ?>) form.get("items") : new HashMap<>();
        String opKey = items.containsKey(itemKey) ? String.valueOf(items.get(itemKey)) : itemKey;
        if (Meta.operation(entity, opKey) != null) {
            doOperation(opKey);
        }
    }

    /** An operation: beforeDoOperation (cancel stops, null returned), the operation, afterDoOperation. */
    public OperationResult doOperation(String key) {
        FormOperate source = Operations.source(entity, key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source, new ListSelectedRowCollection(selection));
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        List<DynamicObject> data = new ArrayList<>();
        if (this instanceof ListView) {
            for (ListSelectedRow r : selection) {
                DynamicObject o = Store.get(entity, r.getPrimaryKeyValue());
                if (o != null) {
                    data.add(Store.copy(o, false));
                }
            }
        } else {
            data.add(model.getDataEntity());
        }
        OperationResult result = Operations.execute(entity, key, data.toArray(new DynamicObject[0]), OperateOption.create());
        if (!result.isSuccess()) {
            showErrorNotification(result.getMessage());
        } else if (!"donothing".equals(source.getType())) {
            model.setDataChanged(false);
        }
        if (this instanceof ListView) {
            refreshRows();
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(source, key, result);
        fire(p -> p.afterDoOperation(after));
        Map<String, Object> op = Meta.operation(entity, key);
        if (result.isSuccess() && op != null && "new".equals(op.get("then"))) {
            model.setData(new DynamicObject(model.getDataEntityType()));
            EventObject self = new EventObject(this);
            fire(p -> p.afterCreateNewData(self));
            model.setDataChanged(false);
            fire(p -> p.beforeBindData(self));
            fire(p -> p.afterBindData(self));
        }
        return result;
    }

    /** Answers the pending confirm: confirmCallBack on the plug-in that asked. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirm;
        pendingConfirm = null;
        if (l != null && l.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(
                    new MessageBoxClosedEvent(this, l.getCallBackId(), result, pendingCustomValue));
        }
    }

    /** Loads the list rows: list filters, filter-column values, then setFilter on the list plug-ins; a tree list also its tree filter and order. */
    public void refreshRows() {
        List<QFilter> filters = new ArrayList<>(treeModel.getTreeFilter());
        if (param instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) param).getListFilterParameter().all());
        }
        for (Map.Entry<String, List<Object>> e : controlFilters.getFilters().entrySet()) {
            if (!e.getValue().isEmpty()) {
                filters.add(new QFilter(refId(e.getKey()), "in", e.getValue()));
            }
        }
        SetFilterEvent set = new SetFilterEvent(this, filters);
        fireList(p -> p.setFilter(set));
        rows.clear();
        for (DynamicObject r : QueryServiceHelper.query(entity, "id", set.getQFilters().toArray(new QFilter[0]), (String) treeModel.getQueryParas().get("order"))) {
            DynamicObject o = Store.get(entity, r.get("id"));
            if (o != null) {
                rows.add(o);
            }
        }
    }

    /** A filter column set by the user (no values: cleared): filterColumnSetFilter, then the rows again. */
    public void setFilterValue(String field, List<Object> values) {
        if (values.isEmpty()) {
            controlFilters.getFilters().remove(field);
        } else {
            controlFilters.getFilters().put(field, values);
        }
        Map<String, List<Object>> common = new LinkedHashMap<>(controlFilters.getFilters());
        FilterColumnSetFilterEvent e = new FilterColumnSetFilterEvent(this, new ArrayList<>(), common);
        fireList(p -> p.filterColumnSetFilter(e));
        initFilterContainer();
        refreshRows();
    }

    /** The filter container is built (again): filterContainerInit on the list plug-ins. */
    private void initFilterContainer() {
        FilterContainerInitArgs init = new FilterContainerInitArgs(new FilterContainerInitEvent(filterColumns));
        fireList(p -> p.filterContainerInit(init));
    }

    /** The filter columns of a list (from the form's "filters"), with the defaults and options the plug-ins set. */
    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** Opens a bill from the list: beforeShowBill, then the bill view as a child. */
    public View showBill(Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(((ListView) this).getBillFormId());
        bill.setPkId(pk);
        bill.setStatus(pk == null ? kd.bos.bill.OperationStatus.ADDNEW : kd.bos.bill.OperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill);
        fireList(p -> p.beforeShowBill(e));
        return open(bill, this, null);
    }

    /** A tree node refresh: the tree filters are rebuilt by refreshNode, then the rows they select are shown. */
    public void refreshNode(Object nodeId) {
        treeModel.getTreeFilter().clear();
        RefreshNodeEvent e = new RefreshNodeEvent(treeModel, nodeId);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof TemplateTreePlugin) {
                ((TemplateTreePlugin) p).refreshNode(e);
            }
        }
        refreshRows();
    }

    public void select(Object... pks) {
        selection.clear();
        for (Object pk : pks) {
            selection.add(new ListSelectedRow(pk));
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selection;
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public List<String> getShown() {
        return shown;
    }

    public List<View> getChildren() {
        return children;
    }

    public String getType() {
        return type;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Visible unless hidden by setVisible(false, key). */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    /** Enabled unless disabled by setEnable(false, key). */
    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public List<String> hiddenKeys() {
        return keys(visible);
    }

    public List<String> disabledKeys() {
        return keys(enabled);
    }

    /** A filter column on a reference field ("org.name") filters by the reference's id ("org.id"), as the host does. */
    private String refId(String field) {
        int dot = field.indexOf('.');
        String t = dot < 0 ? null : Meta.entity(entity).fieldType(field.substring(0, dot));
        return "ref".equals(t) || "mulref".equals(t) ? field.substring(0, dot) + ".id" : field;
    }

    private static List<String> keys(Map<String, Boolean> states) {
        List<String> off = new ArrayList<>();
        states.forEach((k, on) -> {
            if (!Boolean.TRUE.equals(on)) {
                off.add(k);
            }
        });
        return off;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        fire(p -> p.pageRelease(new EventObject(this)));
        closed = true;
        synchronized (View.class) {
            PAGES.remove(param.getPageId());
        }
        if (parent == null) {
            return;
        }
        parent.children.remove(this);
        Object data = returnData;
        if (data == null && param instanceof ListShowParameter && ((ListShowParameter) param).isLookUp()) {
            data = new ListSelectedRowCollection(selection);
        }
        CloseCallBack cb = param.getCloseCallBack();
        if (cb != null && cb.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), data));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::newControl);
    }

    private Control newControl(String key) {
        Map<String, Object> form = Meta.form(param.getFormId());
        Object declared = form != null && form.get("controls") instanceof Map ? ((Map<?, ?>) form.get("controls")).get(key) : null;
        Meta.EntityMeta meta = Meta.entity(entity);
        if (meta.fieldType(key) == null) {
            for (String f : meta.fields()) {
                if (meta.entry(f) != null && meta.entry(f).fieldType(key) != null) {
                    meta = meta.entry(f);
                    break;
                }
            }
        }
        String t = declared != null ? String.valueOf(declared) : meta.fieldType(key);
        if ("CodeEdit".equals(t)) {
            return new CodeEdit(key, this);
        } else if ("CardEntry".equals(t) || "entry".equals(t) && key.contains("card")) {
            return new CardEntry(key, this);
        } else if ("EntryGrid".equals(t) || "entry".equals(t)) {
            return new EntryGrid(key, this);
        } else if ("OrgEdit".equals(t) || ("ref".equals(t) || "mulref".equals(t)) && "bos_org".equals(meta.refEntity(key))) {
            return new OrgEdit(key, this);
        } else if ("BasedataEdit".equals(t) || "ref".equals(t) || "mulref".equals(t)) {
            return new BasedataEdit(key, this);
        } else if ("BillList".equals(t) || "billlistap".equals(key)) {
            return new BillList(key, this);
        }
        return new Button(key, this);
    }

    @Override
    public String getEntityId() {
        return param.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return cache;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) cache;
        }
        return type == FormViewPluginProxy.class ? (T) new FormViewPluginProxy(new ArrayList<IFormPlugin>(plugins)) : null;
    }

    @Override
    public IFormView getView(String pageId) {
        synchronized (View.class) {
            return PAGES.get(pageId);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /**
     * The body is empty in this stub. In the host this pushes the given view's pending changes to
     * the client, so nothing is sent here.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    /**
     * In this stub a confirm only adds its text to the shown list; no dialog appears and no answer
     * comes back. The host shows a message box to the user.
     */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        shown.add("confirm: " + msg);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        showConfirm(msg, detail, options, type, listener, btnNames, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        // No dialog appears here. The listener waits until answerConfirm is called, and a second
        // confirm replaces the first one still waiting.
        shown.add("confirm: " + msg);
        pendingConfirm = listener;
        pendingCustomValue = customValue;
    }

    @Override
    public void showErrorNotification(String msg) {
        // This records the message in the shown list instead of sending a notification to the
        // client as the host does. The success and tip variants below work the same way.
        shown.add("error: " + msg);
    }

    @Override
    public void showForm(FormShowParameter param) {
        open(param, this, null);
    }

    /**
     * The body is empty in this stub. The host shows a loading mask with this message for the
     * given time.
     */
    @Override
    public void showLoading(LocaleString msg, int ms) {
    }

    @Override
    public void showSuccessNotification(String msg) {
        shown.add("success: " + msg);
    }

    @Override
    public void showTipNotification(String msg) {
        shown.add("tip: " + msg);
    }

    /**
     * The display duration is ignored here; the host shows the tip for that many milliseconds.
     */
    @Override
    public void showTipNotification(String msg, int ms) {
        showTipNotification(msg);
    }

    /**
     * The body is empty in this stub. The host refreshes the client's controls from the model, so
     * tests here read the model directly.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public String toString() {
        return "View[" + param.getFormId() + " " + param.getPageId() + "]";
    }
}
