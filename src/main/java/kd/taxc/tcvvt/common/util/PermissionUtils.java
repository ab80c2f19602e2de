/*
 * Finds the organizations where the current user holds the query permission item for a form's app
 * and entity. The view-based method derives the app, the entity and the user, then delegates to
 * the user-based method, which asks the platform permission service.
 */
package kd.taxc.tcvvt.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限工具类：用户在权限项上有权的组织
 */
public class PermissionUtils {

    /** 查询权限项 */
    private static final String PERM_ITEM_QUERY = "47156aff000000ac";

    /** 当前用户对页面所属应用和实体（列表取单据）有查询权的组织 */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        // A list view answers for the bill it lists rather than for the list form itself, so both
        // kinds of page check the same entity.
        String entityNumber = view instanceof ListView ? ((ListView) view).getBillFormId() : view.getEntityId();
        String appId = view.getFormShowParameter().getAppId();
        return getAllPermOrgsByUserId(appId, entityNumber, PERM_ITEM_QUERY, RequestContext.get().getCurrUserId());
    }

    public static HasPermOrgResult getAllPermOrgsByUserId(String appId, String entityNumber, String permItemId, long userId) {
        return PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNumber, permItemId);
    }
}
