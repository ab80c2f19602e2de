/* Replacement of the base tax library (kd.taxc.bdtaxr): runs a status operation (submit, unsubmit, audit, unaudit) on declarations. */
package kd.taxc.bdtaxr.common.util;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class DeclareUtils {
    /** Runs the entity's operation on the pks and shows the outcome; true on success. */
    public static boolean submit(IFormView view, List<Object> pkIds, String operationKey, String entity, boolean flag) {
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entity, pkIds.toArray(), OperateOption.create());
        if (result.isSuccess()) {
            view.showSuccessNotification(String.format("%s成功。", name(operationKey)));
        } else {
            view.showErrorNotification(String.format("%s失败：%s", name(operationKey), result.getMessage()));
        }
        return result.isSuccess();
    }

    private static String name(String operationKey) {
        switch (operationKey) {
            case "submit":
                return "提交";
            case "unsubmit":
                return "撤销提交";
            case "audit":
                return "审核";
            case "unaudit":
                return "反审核";
            default:
                return operationKey;
        }
    }
}
