/*
 * Direct-declaration form plugin that replaces the base confirmation text with a fixed warning and
 * reports batch results as one success or one error notification.
 */
package kd.taxc.tcvvt.formplugin.declare;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.bdtaxr.formplugin.declare.tsate.form.DirectDeclareFormPlugin;

public class TcvvtDirectDeclareFormPlugin extends DirectDeclareFormPlugin {

    @Override
    public String getConfirmMoneyMsg(List<Long> pkIds, BigDecimal ybtse) {
        return ResManager.loadKDString( "发送申报后无法撤销，确定申报吗？","TcvvtDirectDeclareFormPlugin_0", "taxc-tcvvt", new Object[0]);
    }

    @Override
    protected void showTaskInfo(int totalSize, int successSize, int failSize, String failTip, List<String> failMsgs) {
        StringBuilder title = new StringBuilder();
        // failTip is used as a format string that receives totalSize, successSize and failSize in
        // that order. It is included only when there are failures and the tip is non-empty;
        // otherwise the prefix is empty.
        if(failSize > 0 && StringUtil.isNotEmpty(failTip)){
            title.append(failTip).append("。");
        }
        String formattedTip = String.format(title.toString(), totalSize, successSize, failSize);
        // On full success no counts are shown; only the fixed success message appears.
        if(failSize == 0){
            getView().showSuccessNotification(ResManager.loadKDString("直连申报成功。", "TcvvtDirectDeclareFormPlugin_1", "taxc-tcvvt", new Object[0]));
        }
        else {
            // The formatted tip is followed by the failure label. Only the first failure message is
            // shown, so failMsgs must not be empty when failSize > 0.
            getView().showErrorNotification(formattedTip + ResManager.loadKDString("直连申报失败。", "TcvvtDirectDeclareFormPlugin_2", "taxc-tcvvt", new Object[0])
                    + " " + failMsgs.get(0));
        }
    }

}
