/* Replacement of the base tax library (kd.taxc.bdtaxr): taxpayer information (tctb_tax_main, one row per org; billstatus C = audited). */
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {
    private static final String TAX_MAIN = "tctb_tax_main";

    /** Audited rows of the orgs. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIds(List<Long> orgIds) {
        return TaxResult.success(load(new QFilter("orgid", "in", orgIds), new QFilter("billstatus", "=", "C")));
    }

    /** Flat rows of the selected fields; null org ids, tax system, filters or order are left out. */
    public static TaxResult<DynamicObjectCollection> queryTaxcMainByCustomFilter(List<Long> orgIds, Long taxationsysId, String selectFields,
                                                                                 QFilter[] customFilters, String orderBy) {
        List<QFilter> filters = new ArrayList<>();
        if (orgIds != null) {
            filters.add(new QFilter("orgid", "in", orgIds));
        }
        if (taxationsysId != null) {
            filters.add(new QFilter("taxationsys", "=", taxationsysId));
        }
        if (customFilters != null) {
            filters.addAll(Arrays.asList(customFilters));
        }
        return TaxResult.success(QueryServiceHelper.query(TAX_MAIN, selectFields, filters.toArray(new QFilter[0]), orderBy));
    }

    /** Rows of the orgs in any status; a null tax system is left out. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIdsWithNoStatus(List<Long> orgIds, Long taxationsysId) {
        QFilter taxationsys = taxationsysId == null ? null : new QFilter("taxationsys", "=", taxationsysId);
        return TaxResult.success(load(new QFilter("orgid", "in", orgIds), taxationsys));
    }

    /** The tax offices of the orgs' rows. */
    public static TaxResult<List<Long>> queryTaxOfficeIdByOrgId(List<Long> orgIds) {
        List<Long> ids = QueryServiceHelper.query(TAX_MAIN, "taxoffice", new QFilter[]{new QFilter("orgid", "in", orgIds),
                QFilter.isNotNull("taxoffice")}).stream().map(r -> r.getLong("taxoffice")).collect(Collectors.toList());
        return TaxResult.success(ids);
    }

    /** Org ids whose tax org is an enabled taxpayer, in tax system 1, audited (a mutable list). */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayer() {
        QFilter[] filters = {new QFilter("taxorg.status", "=", "1"), new QFilter("taxorg.istaxpayer", "=", Boolean.TRUE),
                new QFilter("taxationsys", "=", 1L), new QFilter("billstatus", "=", "C")};
        List<Long> ids = QueryServiceHelper.query(TAX_MAIN, "orgid", filters).stream().map(r -> r.getLong("orgid"))
                .distinct().collect(Collectors.toCollection(ArrayList::new));
        return TaxResult.success(ids);
    }

    /** Rows holding a VAT (zzs) category, with only the zzs category rows. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainZzsByOrgId(List<Long> orgIds) {
        List<DynamicObject> rows = load(new QFilter("orgid", "in", orgIds), new QFilter("categoryentryentity.taxtype", "=", "zzs"));
        for (DynamicObject row : rows) {
            row.getDynamicObjectCollection("categoryentryentity").removeIf(e -> !"zzs".equalsIgnoreCase(e.getString("taxtype")));
        }
        return TaxResult.success(rows);
    }

    /** The org's row, or data null. */
    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        List<DynamicObject> rows = load(new QFilter("orgid", "=", orgId));
        return TaxResult.success(rows.isEmpty() ? null : rows.get(0));
    }

    private static List<DynamicObject> load(QFilter... filters) {
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(TAX_MAIN, null, filters)));
    }
}
