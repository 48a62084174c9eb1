package kd.bos.metadata.entity.operation;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the platform's operation-parameter dialog plug-in base: showParameter fills the
 * dialog from the stored parameter, check vets it on OK (false keeps the dialog open) and
 * returnParameter writes the parameter to be stored.
 */
public class CustOpParameterPlugin extends AbstractFormPlugin {
    public CustOpParameterPlugin() {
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
