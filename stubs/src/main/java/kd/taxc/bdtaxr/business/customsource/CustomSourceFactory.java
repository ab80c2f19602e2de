/* Replacement of the base tax library (kd.taxc.bdtaxr): the custom finance-report data sources (tdm_finance_*filter), summed over their stored rows; the advanced date setting is not applied, the period is taken as given. */
package kd.taxc.bdtaxr.business.customsource;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.util.FilterBuilderUtils;

public class CustomSourceFactory {
    private static final CustomSourceFactory INSTANCE = new CustomSourceFactory();

    public static CustomSourceFactory getInstance() {
        return INSTANCE;
    }

    /** Sum of the amount field over the source's rows of the org whose period lies within skssqq..skssqz, narrowed by the rule's condition; zero, never null. */
    public BigDecimal queryBizDataRetSum(Long orgId, Date skssqq, Date skssqz, Long tableId, String amountFieldName,
                                        String entityName, String conditionJson, String advancedconf, Long category) {
        QFilter filter = new QFilter("org", "=", orgId).and("skssqq", ">=", skssqq).and("skssqz", "<=", skssqz);
        QFilter condition = FilterBuilderUtils.buildFilter(conditionJson, entityName);
        if (condition != null) {
            filter.and(condition);
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(entityName, amountFieldName, new QFilter[]{filter})) {
            BigDecimal amount = row.getBigDecimal(amountFieldName);
            sum = amount == null ? sum : sum.add(amount);
        }
        return sum;
    }
}
