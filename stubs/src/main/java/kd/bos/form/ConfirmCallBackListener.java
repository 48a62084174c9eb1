package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in for the platform's confirm callback: the callback id and the plug-in whose confirmCallBack gets the answer. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final AbstractFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }
}
