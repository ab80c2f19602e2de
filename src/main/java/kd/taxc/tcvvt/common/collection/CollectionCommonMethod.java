/*
 * Restricts and defaults the org field of a collection form to the accounting organizations the
 * current user may use. Both public methods share one lookup by user id and view "10".
 */
package kd.taxc.tcvvt.common.collection;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvvt.business.taxorg.TcvvtTaxOrgCommonBusiness;
import kd.taxc.tcvvt.common.util.EmptyCheckUtils;

/**
 * 集团科目采集：核算组织（组织视图 10）的选择与预置
 */
public class CollectionCommonMethod {

    private static final String ACCOUNTING_VIEW = "10";

    private static final String ORG = "org";

    /** 组织 F7 只显示当前用户有权的核算组织 */
    public static void setAccountancyOrgView(BeforeF7SelectEvent evt, IFormView view) {
        // The filter is rebuilt from the user's permitted ids each time the selector opens.
        evt.addCustomQFilter(new QFilter("id", "in", getAccountancyOrgIds()));
    }

    /** 没有可用核算组织时提示；组织为空时预置当前组织（不可用时取第一个） */
    public static void validatorAndSetOrg(IFormView view, IDataModel model) {
        List<Long> orgIds = getAccountancyOrgIds();
        // Stops after the error, so no organization is filled in.
        if (orgIds.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("当前用户没有可用的核算组织。", "CollectionCommonMethod_0", "taxc-tcvvt"));
            return;
        }
        if (EmptyCheckUtils.isEmpty(model.getValue(ORG))) {
            long orgId = RequestContext.get().getOrgId();
            // Keeps the current organization if it is permitted, otherwise takes the first
            // permitted id. For example, current 5 with permitted [7, 9] sets 7. The value is
            // passed as a one-element array.
            model.setValue(ORG, new Object[]{orgIds.contains(orgId) ? orgId : orgIds.get(0)});
        }
    }

    private static List<Long> getAccountancyOrgIds() {
        return TcvvtTaxOrgCommonBusiness.queryOrgIdByViewWithPerm(RequestContext.get().getCurrUserId(), ACCOUNTING_VIEW);
    }
}
