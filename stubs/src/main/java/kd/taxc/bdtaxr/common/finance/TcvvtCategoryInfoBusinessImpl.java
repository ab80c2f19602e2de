/* Replacement of the base tax library (kd.taxc.bdtaxr): the tcvvt tax categories (taxtype qhjt, zdsy, cwbb rows of tctb_tax_main.categoryentryentity). */
package kd.taxc.bdtaxr.common.finance;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TcvvtCategoryInfoBusinessImpl {
    private static final String TAX_MAIN = "tctb_tax_main";
    private static final String CATEGORY = "categoryentryentity";

    public static DynamicObject queryqhjtCategoryInfoByOrgId(String orgId) {
        return taxMainWithCategory(orgId, "qhjt");
    }

    public static DynamicObject queryzdsyCategoryInfoByOrgId(String orgId) {
        return taxMainWithCategory(orgId, "zdsy");
    }

    /** The org's enabled finance-report category row (submissionform, declareperiod), or null. */
    public static DynamicObject querycwbbCategoryInfoByOrgId(String orgId) {
        DynamicObject taxMain = taxMainWithCategory(orgId, "cwbb");
        if (taxMain == null) {
            return null;
        }
        return taxMain.getDynamicObjectCollection(CATEGORY).stream().filter(e -> e.getBoolean("enable")).findFirst().orElse(null);
    }

    public static List<Long> queryqhjtCategoryInfoByOrgIds(List<Long> orgIds) {
        return orgIdsWithCategory(orgIds, "qhjt");
    }

    public static List<Long> queryzdsyCategoryInfoByOrgIds(List<Long> orgIds) {
        return orgIdsWithCategory(orgIds, "zdsy");
    }

    public static List<Long> querycwbbCategoryInfoByOrgIds(List<Long> orgIds) {
        return orgIdsWithCategory(orgIds, "cwbb");
    }

    /** The org's tctb_tax_main row holding only the category's rows, or null when the org has no row. */
    private static DynamicObject taxMainWithCategory(String orgId, String category) {
        DynamicObject taxMain = BusinessDataServiceHelper.loadSingle(TAX_MAIN, new QFilter[]{new QFilter("orgid", "=", Long.valueOf(orgId))});
        if (taxMain != null) {
            taxMain.getDynamicObjectCollection(CATEGORY).removeIf(e -> !category.equalsIgnoreCase(e.getString("taxtype")));
        }
        return taxMain;
    }

    /** The org ids having the category enabled. */
    private static List<Long> orgIdsWithCategory(List<Long> orgIds, String category) {
        QFilter[] filters = {new QFilter("orgid", "in", orgIds), new QFilter(CATEGORY + ".taxtype", "=", category),
                new QFilter(CATEGORY + ".enable", "=", Boolean.TRUE)};
        return QueryServiceHelper.query(TAX_MAIN, "orgid," + CATEGORY + ".taxtype", filters).stream().map(r -> r.getLong("orgid"))
                .distinct().collect(Collectors.toCollection(ArrayList::new));
    }
}
