package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in for the platform's basedata/bill form plug-in base: a form plug-in (the load, copy, import and row events sit on AbstractFormPlugin here). */
public class AbstractBasePlugIn extends AbstractFormPlugin {
    public AbstractBasePlugIn() {
    }
}
