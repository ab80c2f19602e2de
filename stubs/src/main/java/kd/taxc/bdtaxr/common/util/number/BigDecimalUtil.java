/* Replacement of the base tax library (kd.taxc.bdtaxr): decimal arithmetic on loosely typed values. */
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;

public class BigDecimalUtil {
    /** a - b; null or blank counts as 0, numbers and numeric strings are converted. */
    public static BigDecimal subtractObject(Object a, Object b) {
        return toDecimal(a).subtract(toDecimal(b));
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }
}
