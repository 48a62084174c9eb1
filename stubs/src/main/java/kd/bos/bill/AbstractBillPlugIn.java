package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in for the platform's bill form plug-in base: a form plug-in. */
public class AbstractBillPlugIn extends AbstractFormPlugin {
    public AbstractBillPlugIn() {
    }
}
