/* Replacement of the base tax library (kd.taxc.bdtaxr): checks an org may declare in the app; true = rejected, the reason shown in the view. */
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgCheckUtil {
    /** Permission, enabled taxpayer tax org, audited taxpayer information and (when given) the enabled tax category. */
    public static boolean check(IFormView view, String orgId, String appId, String categoryCode) {
        if (orgId == null || orgId.trim().isEmpty()) {
            return reject(view, "请先选择“税务组织”。");
        }
        Long id = Long.valueOf(orgId);
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{new QFilter("id", "=", id)});
        String name = org == null ? orgId : org.getString("name");
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, view.getEntityId(), null);
        if (!perm.hasAllOrgPerm() && !perm.getHasPermOrgs().contains(id)) {
            return reject(view, String.format("没有“%s”的权限。", name));
        }
        DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "status,istaxpayer", new QFilter[]{new QFilter("org", "=", id)});
        if (taxOrg == null || !"1".equals(taxOrg.getString("status"))) {
            return reject(view, String.format("“%s”不是可用的税务组织。", name));
        }
        if (!taxOrg.getBoolean("istaxpayer")) {
            return reject(view, String.format("“%s”不是纳税主体。", name));
        }
        DynamicObject taxMain = QueryServiceHelper.queryOne("tctb_tax_main", "billstatus", new QFilter[]{new QFilter("orgid", "=", id)});
        if (taxMain == null || !"C".equals(taxMain.getString("billstatus"))) {
            return reject(view, String.format("“%s”的纳税主体信息未审核。", name));
        }
        if (categoryCode != null && QueryServiceHelper.query("tctb_tax_main", "orgid,categoryentryentity.taxtype", new QFilter[]{
                new QFilter("orgid", "=", id), new QFilter("categoryentryentity.taxtype", "=", categoryCode),
                new QFilter("categoryentryentity.enable", "=", Boolean.TRUE)}).isEmpty()) {
            return reject(view, String.format("“%s”未启用税种“%s”。", name, categoryCode));
        }
        return false;
    }

    private static boolean reject(IFormView view, String message) {
        view.showErrorNotification(message);
        return true;
    }
}
