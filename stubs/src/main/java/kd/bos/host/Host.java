/* Stand-in of the host platform (kd.bos): the facade for a start, a test or a try. */
package kd.bos.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.list.ListShowParameter;

/**
 * The host's part, in one place. All methods are static; a view is a {@link View}.
 * <ul>
 * <li>Host: {@code reset()} (empty store, metadata reloaded, no views), {@code seed(fileOrResource)} /
 * {@code seed(Reader)} ({"entity": [{field: value}, ...]}), {@code login(userId, orgId)}.</li>
 * <li>Open: {@code open(form)}, {@code open(form, params)}, {@code open(form, params, pluginClasses...)} (no classes: the
 * metadata's plug-ins), {@code openBill(form, pk, params)}, {@code show(param, parent)}. A list or tree form opens as a list view.</li>
 * <li>Act on a view: {@code setValue(v, field, value)}, {@code setValue(v, field, value, row)}, {@code click(v, key)},
 * {@code itemClick(v, key)} (then runs the operation the form binds to the item, or of that key, when registered), {@code doOperation(v, key)},
 * {@code f7(v, field)}, {@code f7Select(v, field, pk)}, {@code selectRows(v, pks...)}, {@code setFilter(v, field, values...)}, {@code showBill(list, pk)},
 * {@code refreshNode(v, nodeId)}, {@code rowClick(v, entry, row)}, {@code answerConfirm(v, result)},
 * {@code close(v)}, {@code cellClick(v, cellId)}. A business exception from a plug-in is shown as an error.</li>
 * <li>Read: {@code value(v, field)}, {@code value(v, field, row)}, {@code data(v)}, {@code visible(v, key)},
 * {@code enabled(v, key)}, {@code cache(v)}, {@code shown(v)} ("error: ..", "tip: ..", "success: ..", "confirm: .."),
 * {@code child(v)} (the last child view open), {@code rows(list)}.</li>
 * <li>Without a view: {@code operate(entity, opKey, rowsOrPks...)}, {@code batchImport(importForm, rows)}.</li>
 * </ul>
 */
public final class Host {
    private Host() {
    }

    /** An empty host: no data, metadata read again, default services, no views, nobody logged in. */
    public static void reset() {
        Store.reset();
        Meta.reload();
        Services.reset();
        View.reset();
        Session.login(0L, 0L);
    }

    /** Seed rows from a file path or, when there is no such file, a classpath resource. */
    public static void seed(String fileOrResource) {
        try (InputStream in = new File(fileOrResource).isFile() ? new FileInputStream(fileOrResource)
                : Host.class.getClassLoader().getResourceAsStream(fileOrResource.startsWith("/") ? fileOrResource.substring(1) : fileOrResource)) {
            if (in == null) {
                throw new IllegalArgumentException("no seed " + fileOrResource);
            }
            seed(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void seed(Reader json) {
        Store.seed(json);
    }

    public static void login(long userId, long orgId) {
        Session.login(userId, orgId);
    }

    public static View open(String form) {
        return open(form, null);
    }

    public static View open(String form, Map<String, Object> params) {
        return show(param(form, params), null);
    }

    /** Opens with the given plug-in classes instead of the metadata's. */
    public static View open(String form, Map<String, Object> params, Class<?>... plugins) {
        List<String> names = new ArrayList<>();
        for (Class<?> c : plugins) {
            names.add(c.getName());
        }
        return View.open(param(form, params), null, names);
    }

    /** Opens a bill: with a stored pk it loads (loadData), else it creates new data. */
    public static View openBill(String form, Object pk, Map<String, Object> params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(form);
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (params != null) {
            p.setCustomParams(params);
        }
        return show(p, null);
    }

    public static View show(FormShowParameter param, View parent) {
        return View.open(param, parent, null);
    }

    private static FormShowParameter param(String form, Map<String, Object> params) {
        Map<String, Object> meta = Meta.form(form);
        Object type = meta == null ? null : meta.get("type");
        FormShowParameter p;
        if ("list".equals(type) || "tree".equals(type)) {
            ListShowParameter l = new ListShowParameter();
            l.setBillFormId(meta.get("billform") != null ? (String) meta.get("billform") : (String) meta.get("entity"));
            p = l;
        } else {
            p = "bill".equals(type) ? new BillShowParameter() : new FormShowParameter();
        }
        p.setFormId(form);
        if (params != null) {
            p.setCustomParams(params);
        }
        return p;
    }

    public static void setValue(View v, String field, Object value) {
        v.act(() -> v.getModel().setValue(field, value));
    }

    public static void setValue(View v, String field, Object value, int row) {
        v.act(() -> v.getModel().setValue(field, value, row));
    }

    public static void click(View v, String key) {
        v.act(() -> v.click(key));
    }

    public static void itemClick(View v, String itemKey) {
        v.act(() -> v.itemClick(itemKey));
    }

    /** Runs a form operation; null when a plug-in cancelled it (or it threw a business exception). */
    public static OperationResult doOperation(View v, String key) {
        OperationResult[] r = new OperationResult[1];
        v.act(() -> r[0] = v.doOperation(key));
        return r[0];
    }

    /**
     * F7 on a base-data field: beforeF7Select on the listeners of that field's control. Returns the picker's
     * parameter; the filters set are in getListFilterParameter() (custom filters of the event added there too)
     * and getTreeFilterParameter().
     */
    public static ListShowParameter f7(View v, String field) {
        String ref = Meta.entity(v.getModel().getDataEntityType().getName()).refEntity(field);
        ListShowParameter p = ShowFormHelper.createShowListForm(ref, true);
        IDataEntityProperty prop = v.getModel().getDataEntityType().getProperty(field);
        Control c = v.getControl(field);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, prop != null ? prop : new DynamicProperty(field), p);
        v.act(() -> {
            if (c instanceof BasedataEdit) {
                for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) c).getBeforeF7SelectListeners())) {
                    l.beforeF7Select(e);
                }
            }
        });
        p.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        return p;
    }

    /** A row picked in a base-data field's F7: the field takes it, then afterF7Select on the listeners of that field's control. */
    public static void f7Select(View v, String field, Object pk) {
        Control c = v.getControl(field);
        v.act(() -> {
            v.getModel().setValue(field, pk);
            if (c instanceof BasedataEdit) {
                AfterF7SelectEvent e = new AfterF7SelectEvent(c, new ListSelectedRowCollection(Arrays.asList(new ListSelectedRow(pk))));
                for (AfterF7SelectListener l : new ArrayList<>(((BasedataEdit) c).getAfterF7SelectListeners())) {
                    l.afterF7Select(e);
                }
            }
        });
    }

    public static void selectRows(View v, Object... pks) {
        v.select(pks);
    }

    /** Sets a list filter column (values as the user picks them): filterColumnSetFilter, then the rows again. */
    public static void setFilter(View v, String field, Object... values) {
        v.act(() -> v.setFilterValue(field, new ArrayList<>(Arrays.asList(values))));
    }

    /** Opens a bill from a list (pk null: a new one): beforeShowBill, then the bill as a child view. */
    public static View showBill(View list, Object pk) {
        View[] r = new View[1];
        list.act(() -> r[0] = list.showBill(pk));
        return r[0];
    }

    public static void refreshNode(View v, Object nodeId) {
        v.act(() -> v.refreshNode(nodeId));
    }

    /** A click on a row of a card entry: the row becomes the entry's current row, then entryRowClick on its row-click listeners. */
    public static void rowClick(View v, String entry, int row) {
        Control c = v.getControl(entry);
        ((Model) v.getModel()).setEntryCurrentRowIndex(entry, row);
        v.act(() -> {
            if (c instanceof CardEntry) {
                for (RowClickEventListener l : new ArrayList<>(((CardEntry) c).getRowClickListeners())) {
                    l.entryRowClick(new RowClickEvent(c, row));
                }
            }
        });
    }

    public static void answerConfirm(View v, MessageBoxResult result) {
        v.act(() -> v.answerConfirm(result));
    }

    /** Closes the view: beforeClosed (may cancel), then the parent's closedCallBack. True when closed. */
    public static boolean close(View v) {
        v.act(v::close);
        return v.isClosed();
    }

    /** A report-sheet cell click: calls public cellClick(String) on the view's plug-ins that have one. */
    public static void cellClick(View v, String cellId) {
        v.act(() -> {
            for (AbstractFormPlugin p : new ArrayList<>(v.getPlugins())) {
                Method m;
                try {
                    m = p.getClass().getMethod("cellClick", String.class);
                } catch (NoSuchMethodException e) {
                    continue;
                }
                Services.call(m, p, cellId);
            }
        });
    }

    public static Object value(View v, String field) {
        return v.getModel().getValue(field);
    }

    public static Object value(View v, String field, int row) {
        return v.getModel().getValue(field, row);
    }

    public static DynamicObject data(View v) {
        return v.getModel().getDataEntity();
    }

    public static boolean visible(View v, String key) {
        return v.isVisible(key);
    }

    public static boolean enabled(View v, String key) {
        return v.isEnabled(key);
    }

    public static Map<String, String> cache(View v) {
        return v.getPageCache().getAll();
    }

    public static List<String> shown(View v) {
        return v.getShown();
    }

    /** The last child view still open, or null. */
    public static View child(View v) {
        List<View> c = v.getChildren();
        return c.isEmpty() ? null : c.get(c.size() - 1);
    }

    public static List<DynamicObject> rows(View list) {
        return list.getRows();
    }

    /** Runs an operation on objects or on stored rows by pk, with its registered operation plug-ins. */
    public static OperationResult operate(String entity, String opKey, Object... rowsOrPks) {
        return Operations.executeByPks(entity, opKey, rowsOrPks, OperateOption.create());
    }

    /**
     * A batch import through an import form of the metadata (its entity and BatchImportPlugin classes): beforeSave
     * on each plug-in, then the rows left are saved (through the "save" operation when one is registered).
     * Row i has start index i + 1. A value {"id": x} or {"number": n} of a reference becomes the referenced id.
     */
    public static ImportLogger batchImport(String importForm, List<? extends Map<String, Object>> rows) {
        Map<String, Object> form = Meta.form(importForm);
        String entity = form != null && form.get("entity") != null ? (String) form.get("entity") : importForm;
        List<ImportBillData> datas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            datas.add(new ImportBillData(new JSONObject(new HashMap<>(rows.get(i))), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        for (Object name : Operations.metaList(form, "plugins")) {
            Object p = Operations.newPlugin("import", name);
            if (p instanceof BatchImportPlugin) {
                ((BatchImportPlugin) p).runBeforeSave(datas, logger);
            }
        }
        List<DynamicObject> objs = new ArrayList<>();
        for (ImportBillData d : datas) {
            objs.add(toObject(entity, d.getData()));
        }
        if ("save".equals(Operations.type(entity, "save"))) {
            Operations.execute(entity, "save", objs.toArray(new DynamicObject[0]), OperateOption.create());
        } else {
            objs.forEach(Store::save);
        }
        return logger;
    }

    private static DynamicObject toObject(String entity, JSONObject data) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        Meta.EntityMeta meta = Meta.entity(entity);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Map) {
                Map<?, ?> m = (Map<?, ?>) v;
                v = m.get("id");
                if (v == null && m.get("number") != null) {
                    for (DynamicObject r : Store.rows(meta.refEntity(e.getKey()))) {
                        if (String.valueOf(m.get("number")).equals(r.getString("number"))) {
                            v = r.getPkValue();
                        }
                    }
                }
            }
            obj.set(e.getKey(), v);
        }
        return obj;
    }
}
