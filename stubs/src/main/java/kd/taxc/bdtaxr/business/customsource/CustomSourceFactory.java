/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the custom finance-report data sources (none is kept, so every sum is zero). */
package kd.taxc.bdtaxr.business.customsource;

import java.math.BigDecimal;
import java.util.Date;

public class CustomSourceFactory {
    private static final CustomSourceFactory INSTANCE = new CustomSourceFactory();

    public static CustomSourceFactory getInstance() {
        return INSTANCE;
    }

    /** Sum of the amount field over a custom source for org and period; zero, never null. */
    public BigDecimal queryBizDataRetSum(Long orgId, Date skssqq, Date skssqz, Long tableId, String amountFieldName,
                                        String entityName, String conditionJson, String advancedconf, Long category) {
        return BigDecimal.ZERO;
    }
}
