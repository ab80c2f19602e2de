/*
 * Chooses the financial report template for an organization and a tax period. It reads the org's
 * accounting standard, derives the period type from the two dates, then scans that standard's
 * templates in number order. An exact period-type match is preferred, otherwise the first template
 * with no period type is used.
 */
package kd.taxc.tcvvt.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 财务报表模板查询
 */
public class TcvvtTemplateUtils {

    /**
     * 组织与期间适用的财务报表模板（id,number,type.number），无则 null。
     * 规则来自模板数据而非本模块：bdtaxr_template_main 上声明会计准则 accountingstandard 与期间类型 taxlimit
     * （month/season/year，空表示不限），取与组织 tctb_tax_main.accountingstandards 相同、期间类型相符者，其次取不限者。
     */
    public static DynamicObject getTemplateType(String orgId, Date skssqq, Date skssqz) {
        // orgId must be a decimal number string, or Long.valueOf throws NumberFormatException.
        DynamicObject taxMain = QueryServiceHelper.queryOne("tctb_tax_main", "accountingstandards.id",
                new QFilter[]{new QFilter("orgid", "=", Long.valueOf(orgId))});
        // An org with no tax-main record has no standard to match, so there is no template.
        if (taxMain == null) {
            return null;
        }
        String taxLimit = DateUtils.getTaxLimit(skssqq, skssqz);
        DynamicObject anyPeriod = null;
        for (DynamicObject template : QueryServiceHelper.query("bdtaxr_template_main", "id,number,type.number,taxlimit",
                new QFilter[]{new QFilter("accountingstandard", "=", taxMain.getLong("accountingstandards.id"))}, "number")) {
            // Rows arrive sorted by number, so the lowest-numbered exact match is returned at
            // once.
            if (StringUtils.equals(taxLimit, template.getString("taxlimit"))) {
                return template;
            }
            // Only the first blank-limit template is kept as the fallback. With templates 01
            // (blank) and 02 (season), a season period returns 02 and any other period type
            // returns 01.
            if (anyPeriod == null && StringUtils.isBlank(template.getString("taxlimit"))) {
                anyPeriod = template;
            }
        }
        return anyPeriod;
    }
}
