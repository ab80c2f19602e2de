/* Stand-in of the host platform (kd.bos): the in-memory data store, keyed by entity number. */
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;

import java.io.BufferedReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class Store {
    private static final long FIRST_ID = 100000L;
    private static final Map<String, List<DynamicObject>> DATA = new HashMap<>();
    private static long seq = FIRST_ID;
    private static long billSeq;

    private Store() {
    }

    /** Empties all data. */
    public static synchronized void reset() {
        DATA.clear();
        seq = FIRST_ID;
        billSeq = 0;
    }

    /** The one id generator. */
    public static synchronized long newId() {
        return ++seq;
    }

    /** The stored objects of an entity (live list). */
    public static synchronized List<DynamicObject> rows(String entity) {
        return DATA.computeIfAbsent(entity == null ? "" : entity.toLowerCase(), k -> new ArrayList<>());
    }

    /** The stored object, or null; id as Long or String. */
    public static synchronized DynamicObject get(String entity, Object id) {
        if (id == null || entity == null) {
            return null;
        }
        for (DynamicObject row : rows(entity)) {
            if (Conv.eq(row.getPkValue(), id)) {
                return row;
            }
        }
        return null;
    }

    /** Inserts or replaces by id; assigns ids (also entry rows) and the bill number; stores a copy. */
    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        assignIds(obj);
        if (Meta.entity(entity).billno() != null && StringUtils.isEmpty(obj.getString("billno"))) {
            obj.set("billno", newBillNo(entity));
        }
        DynamicObject copy = copy(obj, true);
        List<DynamicObject> rows = rows(entity);
        for (int i = 0; i < rows.size(); i++) {
            if (Conv.eq(rows.get(i).getPkValue(), obj.getPkValue())) {
                rows.set(i, copy);
                return;
            }
        }
        rows.add(copy);
    }

    /** A new bill number by the entity's rule: prefix + yyyyMMdd + a 4-digit sequence (prefix "" when none). */
    public static synchronized String newBillNo(String entity) {
        String prefix = Meta.entity(entity).billno();
        // Bill numbers here come only from this fixed prefix-date-counter pattern, and one counter
        // is shared by every entity. The host platform builds bill numbers from the coding rules
        // configured for the bill.
        return (prefix == null ? "" : prefix) + new SimpleDateFormat("yyyyMMdd").format(new Date())
                + String.format("%04d", ++billSeq);
    }

    private static void assignIds(DynamicObject obj) {
        long id = Conv.toLong(obj.getPkValue());
        if (id == 0L) {
            obj.set("id", newId());
        } else if (id > seq) {
            seq = id;
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized void delete(String entity, Collection<?> ids) {
        rows(entity).removeIf(r -> ids.stream().anyMatch(id -> Conv.eq(r.getPkValue(), id)));
    }

    /** The entity of a stored row, other than the given rows of the entity, whose reference field (also in entries) holds the id; null when none. */
    public static synchronized String referrer(String entity, Object id, Collection<?> ids) {
        for (Map.Entry<String, List<DynamicObject>> e : DATA.entrySet()) {
            for (DynamicObject row : e.getValue()) {
                boolean own = e.getKey().equalsIgnoreCase(entity) && ids.stream().anyMatch(i -> Conv.eq(row.getPkValue(), i));
                if (!own && refers(row, Meta.entity(e.getKey()), entity, id)) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    private static boolean refers(DynamicObject row, Meta.EntityMeta meta, String entity, Object id) {
        for (String f : meta.fields()) {
            Object v = row.values().get(f);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    if (refers(r, meta.entry(f), entity, id)) {
                        return true;
                    }
                }
            } else if (v != null && "ref".equals(meta.fieldType(f)) && entity.equalsIgnoreCase(meta.refEntity(f))
                    && Conv.eq(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v, id)) {
                return true;
            }
        }
        return false;
    }

    /** A deep copy; forStore turns references into ids. */
    public static DynamicObject copy(DynamicObject obj, boolean forStore) {
        DynamicObjectType type = obj.getDataEntityType();
        DynamicObject out = new DynamicObject(type);
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection c = src instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(src.getRowType())
                        : new DynamicObjectCollection(src.getRowType());
                for (DynamicObject row : src) {
                    c.add(copy(row, forStore));
                }
                v = c;
            } else if (forStore && v instanceof DynamicObject && "ref".equals(type.getMeta().fieldType(e.getKey()))
                    && Conv.toLong(((DynamicObject) v).getPkValue()) != 0L) {
                v = Conv.toLong(((DynamicObject) v).getPkValue());
            }
            out.values().put(e.getKey(), v);
        }
        return out;
    }

    /** A copy of all data, for a transaction rollback. */
    public static synchronized Object snapshot() {
        Map<String, List<DynamicObject>> snap = new HashMap<>();
        for (Map.Entry<String, List<DynamicObject>> e : DATA.entrySet()) {
            snap.put(e.getKey(), e.getValue().stream().map(r -> copy(r, true)).collect(Collectors.toList()));
        }
        return new Object[]{snap, seq};
    }

    /** Puts back the data of a snapshot. */
    public static synchronized void restore(Object snapshot) {
        Object[] s = (Object[]) snapshot;
        DATA.clear();
        DATA.putAll((Map<String, List<DynamicObject>>) s[0]);
        seq = Math.max(seq, (Long) s[1]);
    }

    /** Loads {"entity": [{field: value, ...}, ...], ...}; references by id, entries as arrays of rows. */
    public static void seed(Reader json) {
        String text = new BufferedReader(json).lines().collect(Collectors.joining("\n"));
        Map<String, Object> all = JSON.parseObject(text);
        for (Map.Entry<String, Object> e : all.entrySet()) {
            for (Object row : (List<?>) e.getValue()) {
                DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(e.getKey()));
                fill(obj, (Map<String, Object>) row);
                save(obj);
            }
        }
    }

    private static void fill(DynamicObject obj, Map<String, Object> row) {
        Meta.EntityMeta meta = obj.getDataEntityType().getMeta();
        for (Map.Entry<String, Object> f : row.entrySet()) {
            String name = f.getKey();
            Object v = f.getValue();
            String t = "id".equalsIgnoreCase(name) ? "long" : meta.fieldType(name);
            if ("entry".equals(t) && v instanceof List) {
                DynamicObjectCollection c = obj.getDynamicObjectCollection(name);
                for (Object r : (List<?>) v) {
                    fill(c.addNew(), (Map<String, Object>) r);
                }
                continue;
            }
            if (v != null && ("ref".equals(t) || "long".equals(t))) {
                v = Conv.toLong(v);
            } else if (v != null && "int".equals(t)) {
                v = (int) Conv.toLong(v);
            } else if (v != null && "date".equals(t)) {
                v = Conv.toDate(v);
            } else if (v != null && "decimal".equals(t)) {
                v = Conv.toDecimal(v.toString());
            } else if (v != null && "boolean".equals(t)) {
                v = Conv.toBool(v);
            } else if (v instanceof Integer) {
                v = Long.valueOf((Integer) v);
            }
            obj.set(name, v);
        }
    }
}
