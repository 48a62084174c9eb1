package kd.sdk.scmc.im.utils;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

/** Stand-in for the inventory module's form utilities: only the members this module calls. */
public class FormUtils {
    /** The key of the operation the event is raised for. */
    public static String getOpKey(BeforeDoOperationEventArgs args) {
        return ((AbstractOperate) args.getSource()).getOperateKey();
    }
}
