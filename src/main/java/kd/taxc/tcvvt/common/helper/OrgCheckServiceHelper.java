/*
 * Checks orgs before tax work through the remote tctb OrgCheckService: relation to an accounting
 * org, enablement, taxpayer authorisation, license and default-org choice. orgEnable and
 * isTaxPayerAuth return true when the reply's "code" is "true" in any case. When error messages
 * are requested and a view exists, they also show the reply's failInfo as an error notification.
 * checkOrgAndEnable runs a local permission check first and only then delegates to orgEnable.
 */
package kd.taxc.tcvvt.common.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcvvt.common.util.PermissionUtils;

import org.apache.commons.lang3.ObjectUtils;

public class OrgCheckServiceHelper {

    public static boolean checkRelation(Long accountOrg, Date startDate, Date endDate){
        // Unboxes the remote Boolean, so a null reply throws NullPointerException.
        return (Boolean)DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgCheckService", "checkRelation", new Object[]{accountOrg, startDate, endDate});
    }

    public static boolean orgEnable(IFormView view, DynamicObjectCollection org, boolean needErrorMsg){
        // A null or empty collection returns false without calling the service. Only the first
        // org's id is sent.
        if(null == org || org.isEmpty()){
            return false;
        }
        Map<String, String> map = (Map<String, String>)DispatchServiceHelper.invokeBizService("taxc",
                "tctb", "OrgCheckService", "orgEnable", new Object[]{org.get(0).getLong("id"), needErrorMsg});
        // Any code other than "true" returns false with no notification.
        if(StringUtils.equalsIgnoreCase(map.get("code"),"true")){
            if(needErrorMsg && null != view){
                view.showErrorNotification(map.get("failInfo"));
            }
            return true;
        }else{
            return false;
        }

    }

    public static boolean isTaxPayerAuth(IFormView view, String orgId, boolean needErrorMsg) {
        // For list views the bill form id replaces the view's entity id, so the service checks the
        // form the list shows.
        String entityName = view.getEntityId();
        if(view instanceof ListView){
            entityName = ((ListView)view).getBillFormId();
        }
        Map<String, String> map = (Map<String, String>)DispatchServiceHelper.invokeBizService("taxc",
                "tctb", "OrgCheckService", "isTaxPayerAuth", new Object[]{orgId, entityName, needErrorMsg});
        if(StringUtils.equalsIgnoreCase(map.get("code"),"true")){
            if(needErrorMsg && null != view){
                view.showErrorNotification(map.get("failInfo"));
            }
            return true;
        }else{
            return false;
        }
    }

    public static boolean licenseCheckByAppid(TreeNode node, String appid){
        // The tree node's id is sent unchanged as the org id.
        String orgId = node.getId();
        return (Boolean)DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgCheckService",
                "licenseCheckByAppid", new Object[]{orgId, appid});

    }

    public static boolean checkOrgAndEnable(IFormView view, String orgId, boolean needErrorMsg){
        // Loaded first so the org name is available for the permission message. If the query finds
        // nothing and needErrorMsg is true, org.get(0) throws.
        DynamicObjectCollection org = OrgServiceHelper.queryOrgListByCondition(TreeUtils.convertParam("id", orgId));
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        // Returns true when the user lacks this org, unless they hold permission on all orgs. For
        // example, an orgId of "100" not in the permitted set returns true, with a message if
        // requested. orgId must parse as a long.
        if(!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(orgId))){
            if(needErrorMsg) {
                view.showErrorNotification(String.format(ResManager.loadKDString(
                                "当前用户无组织“%s”的操作权限，请联系管理员进行用户授权。", "OrgCheckServiceHelper_0", "taxc-tcvvt", new Object[0]),
                        org.get(0).getString("name")));
            }
            return true;
        }

        // Reached only for a permitted org, where orgEnable decides the result.
        if (orgEnable(view,org,needErrorMsg)){
            return true;
        }
        return false;
    }

    public static Long setDefaultOrg(IFormView view, Long orgid, DynamicObjectCollection permOrgs){
        if(null == permOrgs){
            return null;
        }
        // Collects the "id" of each permitted org to send to the service.
        List<Long> orgList = permOrgs.stream().map(p-> p.getLong("id")).collect(Collectors.toList());
        Map<String, Object> map = (Map<String, Object>)DispatchServiceHelper.invokeBizService("taxc",
                "tctb", "OrgCheckService", "setDefaultOrg", new Object[]{orgid, orgList});
        // A missing or empty orgid shows failInfo and returns null, so view must not be null on
        // this path.
        if(ObjectUtils.isEmpty(map.get("orgid"))){
            view.showErrorNotification((String)map.get("failInfo"));
            return null;
        }else{
            // The reply value is cast directly to Long.
            return (Long)map.get("orgid");
        }
    }

}
