/* Replacement of the base tax library (kd.taxc.bdtaxr): app parameters per org (bos_app_parameter: app, org, paramkey, paramvalue). */
package kd.taxc.bdtaxr.common.util.param;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Conv;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamUtil {
    /** Org id -> value: "true"/"false" as Boolean, a number as a base-data map {id}, other text as is; orgs without a value are absent. */
    public static Map<Long, Object> getAppParameterBatch(String appNumber, String paramKey, List<Long> orgIds) {
        Map<Long, Object> values = new HashMap<>();
        QFilter[] filters = {new QFilter("app", "=", appNumber), new QFilter("paramkey", "=", paramKey), new QFilter("org", "in", orgIds)};
        for (DynamicObject row : QueryServiceHelper.query("bos_app_parameter", "org,paramvalue", filters)) {
            Object v = row.get("paramvalue");
            String s = v == null ? null : v.toString().trim();
            if (v instanceof Boolean || "true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
                v = Boolean.valueOf(s);
            } else if (Conv.toDecimal(v) != null) {
                HashMap<String, Object> ref = new HashMap<>();
                ref.put("id", Conv.toLong(v));
                v = ref;
            }
            if (v != null) {
                values.put(row.getLong("org"), v);
            }
        }
        return values;
    }
}
