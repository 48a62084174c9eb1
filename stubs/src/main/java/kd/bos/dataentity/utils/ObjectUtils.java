package kd.bos.dataentity.utils;


/** Stand-in for the platform type of this name: only the members this module calls. */
public class ObjectUtils {
    public static boolean isEmpty(Object p0) {
        return false;
    }
}
