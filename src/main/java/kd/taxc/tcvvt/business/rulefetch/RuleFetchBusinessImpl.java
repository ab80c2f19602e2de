/*
 * Implements the two amount hooks of AbstractRuleFetchBusiness. Each hook ignores its rule and
 * template arguments and returns the amount it received, null included.
 */
package kd.taxc.tcvvt.business.rulefetch;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcvvt.business.abstractbusiness.AbstractRuleFetchBusiness;

/**
 * 规则取数实现：明细与汇总金额按取数结果原值返回
 */
public class RuleFetchBusinessImpl extends AbstractRuleFetchBusiness {

    @Override
    public BigDecimal handleDetailAmount(DynamicObject accessConfig, BigDecimal detailAmount, String templateNum) {
        return detailAmount;
    }

    @Override
    public BigDecimal handleSummaryAmount(DynamicObject accessConfig, BigDecimal sumAmount) {
        return sumAmount;
    }
}
