/* Stand-in of the host platform (kd.bos): the data model of a view; setValue fires propertyChanged at once. */
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class Model implements IDataModel {
    private final View view;
    private final String entity;
    private DynamicObject data;
    private boolean dataChanged;
    private boolean initializing;
    private String lastEntry;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public Model(View view, String entity) {
        this.view = view;
        this.entity = entity;
        this.data = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** Binds another object (a loaded bill). */
    public void setData(DynamicObject data) {
        this.data = data;
    }

    /** While the data is created or loaded (afterCreateNewData, loadData) a setValue fires no propertyChanged, as in the host. */
    public void setInitializing(boolean initializing) {
        this.initializing = initializing;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.addNew();
        currentRows.put(entry, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The argument is ignored here and the same bound object is returned either way, whereas the
     * host's getDataEntity(true) first loads the entry rows that were not yet loaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean all) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        Integer row = currentRows.get(entry);
        return row != null ? row : getEntryEntity(entry).isEmpty() ? -1 : 0;
    }

    /** The entry's current (focused) row, as a row click sets it. */
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        lastEntry = entry;
        return data.getDynamicObjectCollection(entry);
    }

    /** A header field; a field declared only in an entry is read on that entry's current row, as the host does. */
    @Override
    public Object getValue(String field) {
        Meta.EntityMeta meta = data.getDataEntityType().getMeta();
        if (meta.fieldType(field) == null) {
            for (String f : meta.fields()) {
                if (declares(meta, f, field) && currentRows.get(f) != null) {
                    return data.getDynamicObjectCollection(f).get(currentRows.get(f)).get(field);
                }
            }
        }
        return data.get(field);
    }

    @Override
    public Object getValue(String field, int row) {
        return data.getDynamicObjectCollection(entryOf(field)).get(row).get(field);
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public void setValue(String field, Object value) {
        change(data, field, value, 0);
    }

    @Override
    public void setValue(String field, Object value, int row) {
        String entry = entryOf(field);
        currentRows.put(entry, row);
        DynamicObject obj = data.getDynamicObjectCollection(entry).get(row);
        change(obj, field, value, row);
    }

    private void change(DynamicObject obj, String field, Object value, int row) {
        Object old = obj.get(field);
        obj.set(field, value);
        Object now = obj.get(field);
        if (same(old, now)) {
            return;
        }
        dataChanged = true;
        if (initializing) {
            return;
        }
        DynamicObjectType type = obj.getDataEntityType();
        IDataEntityProperty p = type.getProperty(field);
        PropertyChangedArgs args = new PropertyChangedArgs(this, p != null ? p : new DynamicProperty(field),
                new ChangeData[]{new ChangeData(row, old, now)});
        view.fire(pl -> pl.propertyChanged(args));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Conv.eq(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    /** The entry holding a field: the declared one, else the entry last used. */
    private String entryOf(String field) {
        Meta.EntityMeta meta = data.getDataEntityType().getMeta();
        for (String f : meta.fields()) {
            if (declares(meta, f, field)) {
                return f;
            }
        }
        if (lastEntry == null) {
            throw new IllegalArgumentException("no entry known for field " + field + " of " + entity);
        }
        return lastEntry;
    }

    /** True when f is an entry of the entity that declares the field. */
    private static boolean declares(Meta.EntityMeta meta, String f, String field) {
        return "entry".equals(meta.fieldType(f)) && meta.entryFields(f).containsKey(field);
    }
}
