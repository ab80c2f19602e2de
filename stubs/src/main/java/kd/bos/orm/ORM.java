/* Stand-in of the host platform (kd.bos): ORM queries, same as QueryServiceHelper. */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Query.query(entity, fields, filters, null, 0);
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return Query.query(entity, fields, filters, orderBy, 0);
    }
}
