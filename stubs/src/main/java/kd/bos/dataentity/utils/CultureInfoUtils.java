package kd.bos.dataentity.utils;


/** Stand-in for the platform type of this name: only the members this module calls. */
public class CultureInfoUtils {
    public static Object getDefaultLCId() {
        return null;
    }
}
