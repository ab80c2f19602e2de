/* Stand-in of the host platform (kd.bos): loads whole objects (copies) from the in-memory store. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.List;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = loadSingle(pk, type.getName());
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null, 0);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = Query.find(entity, filters, orderBy, top);
        DynamicObject[] out = new DynamicObject[rows.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = Store.copy(rows.get(i), false);
        }
        return out;
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject o = Store.get(entity, pk);
        return o == null ? null : Store.copy(o, false);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        DynamicObject[] rows = load(entity, null, filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * Ignores fields and copies the whole first matching row; the platform loads only the listed
     * properties.
     */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    /**
     * Reads the store directly, with none of the cache the platform uses.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
