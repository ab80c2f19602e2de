/* Replacement of the base tax library (kd.taxc.bdtaxr): declaration ids and bill numbers (prefix from the entity's bill-number rule). */
package kd.taxc.bdtaxr.common.declare.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;

public class DeclareServiceHelper {
    /** A new number: rule prefix + today (yyyyMMdd) + a unique sequence. */
    public static String generateSBBNo(String entity) {
        return number(entity, new Date());
    }

    /** A new number dated by the object's skssqz (today when empty). */
    public static String generateSBBNo(String entity, DynamicObject dyo, String orgId) {
        Date skssqz = dyo == null ? null : dyo.getDate("skssqz");
        return number(entity, skssqz == null ? new Date() : skssqz);
    }

    /** A new primary key. */
    public static Long generateSBBId(String entity) {
        return Store.newId();
    }

    private static String number(String entity, Date date) {
        String prefix = Meta.entity(entity).billno();
        return (prefix == null ? "" : prefix) + new SimpleDateFormat("yyyyMMdd").format(date) + Store.newId();
    }
}
