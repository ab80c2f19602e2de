/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the direct (tax bureau) declaration plug-in; no bureau channel exists, so every sending fails with a plain message. */
package kd.taxc.bdtaxr.formplugin.declare.tsate.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Conv;
import kd.bos.host.Store;

/** Item "btn_directdeclare" sends the declaration of the page (page cache "sbbid", a tcvat_nsrxx id) after a confirm. */
public class DirectDeclareFormPlugin extends AbstractFormPlugin {
    private static final String CALLBACK = "directdeclare";

    public String getConfirmMoneyMsg(List<Long> pkIds, BigDecimal ybtse) {
        return String.format("确定将%s张申报表（应补退税额%s）发送至税局吗？", pkIds.size(), ybtse);
    }

    protected void showTaskInfo(int totalSize, int successSize, int failSize, String failTip, List<String> failMsgs) {
        getView().showTipNotification(String.format(failTip, totalSize, successSize, failSize));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (!"btn_directdeclare".equals(evt.getItemKey())) {
            return;
        }
        List<Long> pkIds = pkIds();
        if (pkIds.isEmpty()) {
            getView().showErrorNotification("没有可发送的申报表。");
            return;
        }
        BigDecimal ybtse = BigDecimal.ZERO;
        for (Long id : pkIds) {
            DynamicObject head = Store.get("tcvat_nsrxx", id);
            ybtse = head == null ? ybtse : ybtse.add(head.getBigDecimal("ybtse"));
        }
        getView().showConfirm(getConfirmMoneyMsg(pkIds, ybtse), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(CALLBACK, this), null);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (CALLBACK.equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            int n = pkIds().size();
            showTaskInfo(n, 0, n, "共%s张申报表，成功%s张，失败%s张",
                    new ArrayList<>(Collections.nCopies(n, "当前环境没有税局通道，无法直连申报。")));
        }
    }

    private List<Long> pkIds() {
        long id = Conv.toLong(getPageCache().get("sbbid"));
        return id == 0L ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(id));
    }
}
