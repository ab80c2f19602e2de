/* Stand-in of the host platform (kd.bos): deletes matching rows from the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.List;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Query.find(entity, filters, null, 0)) {
            ids.add(row.getPkValue());
        }
        Store.delete(entity, ids);
        return ids.size();
    }
}
