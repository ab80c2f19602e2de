/* Replacement of the base tax library (kd.taxc.bdtaxr): org and tax-org ids narrowed to the user's permitted orgs. */
package kd.taxc.bdtaxr.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;

public class TaxcCombineDataServiceHelper {
    /** The tax orgs' org ids the user may access. */
    public static TaxResult<List<Long>> queryTaxcOrgIdsWithPerm(Long userId) {
        return permitted(ids("bastax_taxorg", "org"), userId, null, null, null);
    }

    public static TaxResult<List<Long>> queryOrgIdByViewWithPerm(Long userId, String appId, String entityNum, String permItemId) {
        return permitted(ids("bos_org", "id"), userId, appId, entityNum, permItemId);
    }

    /** The permitted orgs of the org view (the host keeps one view holding every org). */
    public static TaxResult<List<Long>> queryOrgIdByViewWithPerm(Long userId, String viewNumber) {
        return permitted(ids("bos_org", "id"), userId, null, null, null);
    }

    public static TaxResult<List<Long>> queryTaxcOrgIdByIsTaxpayerWithPerm(long userId, String appId, boolean flag) {
        return permitted(TaxcOrgDataServiceHelper.queryTaxcOrgIdByIsTaxpayer().getData(), userId, appId, null, null);
    }

    /** The given orgs that are permitted, taxpayers, and have taxpayer information. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByOrgIdAndIsTaxpayerWithPerm(Long userId, List<Long> orgIds) {
        List<Long> taxpayers = TaxcOrgDataServiceHelper.queryTaxcOrgIdByIsTaxpayer().getData();
        List<Long> withMain = ids("tctb_tax_main", "orgid");
        List<Long> ids = orgIds.stream().filter(id -> taxpayers.contains(id) && withMain.contains(id)).collect(Collectors.toList());
        return permitted(ids, userId, null, null, null);
    }

    private static List<Long> ids(String entity, String field) {
        return QueryServiceHelper.query(entity, field, new QFilter[0]).stream().map(r -> r.getLong(field)).distinct().collect(Collectors.toList());
    }

    private static TaxResult<List<Long>> permitted(List<Long> ids, long userId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, permItemId);
        return TaxResult.success(ids.stream().filter(id -> perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(id))
                .collect(Collectors.toList()));
    }
}
