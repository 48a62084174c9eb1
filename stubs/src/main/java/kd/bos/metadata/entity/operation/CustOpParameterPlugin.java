package kd.bos.metadata.entity.operation;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the platform's operation-parameter dialog plug-in base. The dialog is opened with
 * the stored parameter text in the custom param "parameter" (and the bill's field metadata in
 * "MetaContext"): after binding, showParameter gets it. The OK button "btnok" calls check; a false
 * answer shows its message and keeps the dialog open, otherwise returnParameter fills the
 * parameter, which is returned to the parent (as its text) and the dialog closes.
 */
public class CustOpParameterPlugin extends AbstractFormPlugin {
    public CustOpParameterPlugin() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CustOperationParameter parameter = new CustOperationParameter();
        Object stored = getView().getFormShowParameter().getCustomParam("parameter");
        parameter.setParameter(stored == null ? null : stored.toString());
        showParameter(parameter);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        if (!"btnok".equals(((Control) e.getSource()).getKey())) {
            return;
        }
        StringBuilder message = new StringBuilder();
        if (!check(message)) {
            getView().showErrorNotification(message.toString());
            return;
        }
        CustOperationParameter parameter = new CustOperationParameter();
        returnParameter(parameter);
        getView().returnDataToParent(parameter.getParameter());
        getView().close();
    }

    /** Nothing to check in the base: OK is accepted. */
    public boolean check(StringBuilder errorMessage) {
        return true;
    }

    protected void showParameter(CustOperationParameter parameter) {
    }

    protected void returnParameter(CustOperationParameter parameter) {
    }
}
