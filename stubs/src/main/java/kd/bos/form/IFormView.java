/* Stand-in of the host platform (kd.bos): a shown form (the view plug-ins talk to). Plain, in memory, only what the module calls. */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    void close();

    <T extends Control> T getControl(String key);

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    IFormView getParentView();

    <T> T getService(Class<T> type);

    IFormView getView(String pageId);

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showConfirm(String msg, MessageBoxOptions options);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener, Map<Integer, String> btnNames);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue);

    void showErrorNotification(String msg);

    void showForm(FormShowParameter param);

    void showLoading(LocaleString msg, int ms);

    void showSuccessNotification(String msg);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int ms);

    void updateView();

    void updateView(String key);
}
