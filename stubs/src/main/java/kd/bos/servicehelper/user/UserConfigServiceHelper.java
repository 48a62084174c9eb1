package kd.bos.servicehelper.user;


/** Stand-in for the platform type of this name: only the members this module calls. */
public class UserConfigServiceHelper {
    public static void clearSetting(Object p0, String p1) {
    }
    public static String getSetting(Object p0, String p1) {
        return null;
    }
    public static void setSetting(Object p0, String p1, String p2) {
    }
}
