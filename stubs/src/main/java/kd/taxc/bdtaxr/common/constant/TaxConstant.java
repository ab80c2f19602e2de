/* Replacement of the base tax library (kd.taxc.bdtaxr): tax constants (tax-limit names). */
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

public class TaxConstant {
    /** Tax-limit code -> display name. */
    public static Map<String, String> getTaxLimitNameMap() {
        Map<String, String> map = new HashMap<>();
        map.put("month", "月度");
        map.put("season", "季度");
        map.put("halfyear", "半年度");
        map.put("year", "年度");
        return map;
    }
}
