/*
 * Deprecated declaration-page plugin that wires the tcvvt step pages and a StatusService into the
 * shared declaration flow and fixes the template type to "gbcw". It passes extra parameters when
 * step page "2" opens and saves the policy confirmation page before leaving step "1".
 */
package kd.taxc.tcvvt.formplugin.declare;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.AbstractDeclarePlugin;
import kd.taxc.tcvvt.common.constant.TaxStepsConstant;
import kd.taxc.tcvvt.formplugin.status.StatusService;

@Deprecated
public class TcvvtDeclarePlugin extends AbstractDeclarePlugin {
    public TcvvtDeclarePlugin() {
        super.setDeclarePageMap(TaxStepsConstant.getTcvvt());
        super.setStatusService(new StatusService());
    }

    @Override
    public String getTemplateType() {
        return "gbcw";
    }

    @Override
    public String getDeclarePageEntity() {
        return "tcvvt_declare";
    }

    @Override
    public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage) {
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("showmcinfo", getPageCache().get("showmcinfo"));
        if ("2".equals(focuspage)) {
            customParams.put("templatetype", getTemplateType());
            customParams.put("ParentCache", "true");
            customParams.put("refresh", String.valueOf(!"2".equals(status)));
        }
        return customParams;
    }

    @Override
    public boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage) {
        if(focusPage.equals("1") && "0".equals(status)){
            String policypageid = getPageCache().get("declarepageid");
            //政策页面的dataEntity通过getView(pageId)获取对应的IFormView取得
            IFormView policyview = this.getView().getView(policypageid);
            DynamicObject dataEntity = policyview.getModel().getDataEntity(true);
            OperationResult result = OperationServiceHelper.executeOperate("save", "tcvvt_policy_confirm", new DynamicObject[]{dataEntity}, OperateOption.create());
            if(!result.isSuccess()){
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "TcvvtDeclarePlugin_0", "taxc-tcvvt", new Object[0]));
            }
            return result.isSuccess();
        }
        return true;
    }
}
