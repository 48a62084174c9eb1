package kd.bos.servicehelper.devportal;


/** Stand-in for the platform type of this name: only the members this module calls. */
public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String p0) {
        return null;
    }
    public static Object getSubsysTree(Object p0, Object p1, Object p2, String p3, boolean p4, boolean p5, boolean p6) {
        return null;
    }
}
