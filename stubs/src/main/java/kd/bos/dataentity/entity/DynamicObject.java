/* Stand-in of the host platform (kd.bos): a data object holding values by property name (case-insensitive). */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Conv;
import kd.bos.host.Meta;
import kd.bos.host.Store;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The raw values by property name (kd.bos.host machinery; references may be ids). */
    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    /** A value by name or dotted path; references read as the referenced object, entries as collections. */
    public Object get(String name) {
        if ("id".equals(name)) {
            return getPkValue();
        }
        Meta.EntityMeta meta = type.getMeta();
        if (values.containsKey(name) || meta.fieldType(name) != null) {
            return typed(name, values.get(name));
        }
        int dot = name.indexOf('.');
        if (dot <= 0) {
            return null;
        }
        Object head = get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) head;
            return c.isEmpty() ? null : c.get(0).get(rest);
        }
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        return head != null && "id".equalsIgnoreCase(rest) ? head : null;
    }

    private Object typed(String name, Object v) {
        Meta.EntityMeta meta = type.getMeta();
        String t = meta.fieldType(name);
        if ("ref".equals(t) && v != null && !(v instanceof DynamicObject)) {
            if (v instanceof String && ((String) v).trim().isEmpty()) {
                return null;
            }
            String entity = meta.refEntity(name);
            DynamicObject o = Store.get(entity, v);
            if (o == null) {
                o = new DynamicObject(new DynamicObjectType(entity));
                o.values.put("id", Conv.toDecimal(v) != null ? (Object) Conv.toLong(v) : v);
            }
            return o;
        }
        if (("entry".equals(t) || "mulref".equals(t)) && !(v instanceof DynamicObjectCollection)) {
            DynamicObjectCollection c = collection(name, v);
            values.put(name, c);
            return c;
        }
        return v == null && "decimal".equals(t) ? BigDecimal.ZERO : v;
    }

    private DynamicObjectCollection newCollection(String name) {
        Meta.EntityMeta meta = type.getMeta();
        Meta.EntityMeta rowMeta = meta.entry(name);
        DynamicObjectType rowType = new DynamicObjectType(name, rowMeta == null ? Meta.entity(name) : rowMeta);
        return "mulref".equals(meta.fieldType(name)) ? new MulBasedataDynamicObjectCollection(rowType)
                : new DynamicObjectCollection(rowType);
    }

    /** The rows of an entry (objects) or a multi-reference (rows, referenced objects or ids) from a value. */
    private DynamicObjectCollection collection(String name, Object v) {
        DynamicObjectCollection c = newCollection(name);
        Object[] items = v == null ? new Object[0] : v instanceof Collection ? ((Collection<?>) v).toArray()
                : v.getClass().isArray() ? toArray(v) : new Object[]{v};
        boolean mul = c instanceof MulBasedataDynamicObjectCollection;
        for (Object item : items) {
            if (item instanceof DynamicObject && (!mul
                    || ((DynamicObject) item).type.getName().equals(c.getRowType().getName()))) {
                c.add((DynamicObject) item);
            } else if (mul && item != null) {
                c.addNew().set("fbasedataid", item);
            }
        }
        return c;
    }

    private static Object[] toArray(Object arr) {
        Object[] out = new Object[Array.getLength(arr)];
        for (int i = 0; i < out.length; i++) {
            out[i] = Array.get(arr, i);
        }
        return out;
    }

    public String getString(String name) {
        return Conv.toStr(get(name));
    }

    public long getLong(String name) {
        return Conv.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Conv.toBool(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Conv.toDecimal(get(name));
    }

    public Date getDate(String name) {
        return Conv.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection c = newCollection(name);
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o instanceof DynamicObject) {
                    c.add((DynamicObject) o);
                }
            }
        }
        values.put(name, c);
        return c;
    }

    /** Sets a value; a reference takes an object or an id, a multi-reference a collection, ids or objects. */
    public void set(String name, Object value) {
        String t = type.getMeta().fieldType(name);
        if ("ref".equals(t) && value instanceof String && Conv.toDecimal(value) != null) {
            value = Conv.toLong(value);
        } else if ("mulref".equals(t) && value != null && !(value instanceof DynamicObjectCollection)) {
            value = collection(name, value);
        }
        values.put(name, value);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
