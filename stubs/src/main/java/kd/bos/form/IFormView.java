package kd.bos.form;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/** Stand-in for the platform type of this name: only the members this module calls. */
public interface IFormView {
    void close();
    void download(String p0);
    <T extends Control> T getControl(String p0);
    String getEntityId();
    FormShowParameter getFormShowParameter();
    IDataModel getModel();
    String getPageId();
    IFormView getParentViewNoPlugin();
    IFormView getViewNoPlugin(String p0);
    void invokeOperation(String p0);
    void invokeOperation(String p0, OperateOption p1);
    void returnDataToParent(Object data);
    void sendFormAction(IFormView p0);
    void setEnable(Boolean p0, String... p1);
    void setEnable(Boolean p0, int p1, String... p2);
    void setVisible(Boolean p0, String... p1);
    void showConfirm(String p0, MessageBoxOptions p1, ConfirmCallBackListener p2);
    void showConfirm(String p0, List<MessageBoxLink> p1, MessageBoxOptions p2, ConfirmTypes p3, ConfirmCallBackListener p4);
    void showConfirm(String p0, List<MessageBoxLink> p1, MessageBoxOptions p2, ConfirmTypes p3, ConfirmCallBackListener p4, Map<Integer,String> p5, String p6);
    void showErrorNotification(String p0);
    void showForm(FormShowParameter p0);
    void showMessage(String p0);
    void showSuccessNotification(String p0);
    void showTipNotification(String p0);
    void updateView();
    void updateView(String p0);
    void updateView(String p0, int p1);
}
