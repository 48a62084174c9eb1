package kd.sdk.scmc.im.utils;

import kd.bos.form.events.BeforeDoOperationEventArgs;

/** Stand-in for the platform type of this name: only the members this module calls. */
public class FormUtils {
    public static String getOpKey(BeforeDoOperationEventArgs p0) {
        return null;
    }
}
