/* Replacement of the base tax library (kd.taxc.bdtaxr): tax orgs (bastax_taxorg; taxpayer = istaxpayer and status "1"). */
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgDataServiceHelper {
    private static final String TAXORG = "bastax_taxorg";

    public static TaxResult<Boolean> isTaxcOrgExistByOrgId(Long orgId) {
        return TaxResult.success(QueryServiceHelper.exists(TAXORG, new QFilter[]{new QFilter("org", "=", orgId)}));
    }

    public static TaxResult<Boolean> isTaxcOrgExistByOrgIdAndIsTaxpayer(Long orgId) {
        return TaxResult.success(QueryServiceHelper.exists(TAXORG, new QFilter[]{new QFilter("org", "=", orgId), taxpayer()}));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIdAndIsTaxpayer(List<Long> orgIds) {
        return load(new QFilter("org", "in", orgIds), taxpayer());
    }

    /** The org ids of all taxpayer tax orgs. */
    public static TaxResult<List<Long>> queryTaxcOrgIdByIsTaxpayer() {
        List<Long> ids = QueryServiceHelper.query(TAXORG, "org", new QFilter[]{taxpayer()}).stream()
                .map(r -> r.getLong("org")).collect(Collectors.toCollection(ArrayList::new));
        return TaxResult.success(ids);
    }

    /** The tax orgs, each with only the entry rows of the tax system. */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByIds(List<Long> orgIds, Long taxationsysId) {
        TaxResult<List<DynamicObject>> result = load(new QFilter("id", "in", orgIds));
        for (DynamicObject taxOrg : result.getData()) {
            taxOrg.getDynamicObjectCollection("entryentity").removeIf(e -> e.getLong("entry_taxationsys.id") != taxationsysId);
        }
        return result;
    }

    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgNum(List<String> orgNumbers) {
        return load(new QFilter("org.number", "in", orgNumbers));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIds(List<Long> orgIds) {
        return load(new QFilter("org", "in", orgIds));
    }

    static QFilter taxpayer() {
        return new QFilter("istaxpayer", "=", Boolean.TRUE).and(new QFilter("status", "=", "1"));
    }

    private static TaxResult<List<DynamicObject>> load(QFilter... filters) {
        return TaxResult.success(new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(TAXORG, null, filters))));
    }
}
