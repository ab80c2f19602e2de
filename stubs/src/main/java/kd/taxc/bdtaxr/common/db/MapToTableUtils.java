/* Replacement of the base tax library (kd.taxc.bdtaxr): declaration cells (entity#ewblxh#field) split into per-entity rows. */
package kd.taxc.bdtaxr.common.db;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MapToTableUtils {
    /** Entity -> rows, one row per ewblxh holding its fields and ewblxh; the given entity is always a key. */
    public static Map<String, DynamicObjectCollection> mapToTable(String entity, String flag, Map<String, String> cells) {
        Map<String, DynamicObjectCollection> tables = new LinkedHashMap<>();
        tables.put(entity, new DynamicObjectCollection(new DynamicObjectType(entity)));
        Map<String, DynamicObject> rows = new LinkedHashMap<>();
        for (Map.Entry<String, String> cell : new TreeMap<>(cells == null ? new TreeMap<>() : cells).entrySet()) {
            String[] key = cell.getKey().split("#", 3);
            if (key.length < 3) {
                continue;
            }
            DynamicObjectCollection table = tables.computeIfAbsent(key[0], k -> new DynamicObjectCollection(new DynamicObjectType(k)));
            DynamicObject row = rows.computeIfAbsent(key[0] + "#" + key[1], k -> {
                DynamicObject r = new DynamicObject(table.getRowType());
                r.set("ewblxh", key[1]);
                table.add(r);
                return r;
            });
            row.set(key[2], cell.getValue());
        }
        return tables;
    }
}
