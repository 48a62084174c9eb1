package kd.bos.dataentity.utils;


/** Stand-in for the platform type of this name: only the members this module calls. */
public class StringUtils {
    public static boolean equals(String p0, String p1) {
        return false;
    }
    public static boolean isBlank(String p0) {
        return false;
    }
    public static boolean isEmpty(String p0) {
        return false;
    }
    public static boolean isNotBlank(Object p0) {
        return false;
    }
    public static boolean isNotEmpty(String p0) {
        return false;
    }
}
