package kd.bos.web;


/** Stand-in for the platform type of this name: only the members this module calls. */
public class DispatchServiceHelper {
    public static Object invokeBOSServiceByAppId(String p0, String p1, String p2, Object[] p3) {
        return null;
    }
}
