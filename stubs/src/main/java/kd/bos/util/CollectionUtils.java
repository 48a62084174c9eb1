package kd.bos.util;

import java.util.Collection;

/** Stand-in for the platform type of this name: only the members this module calls. */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> p0) {
        return false;
    }
    public static boolean isNotEmpty(Collection<?> p0) {
        return false;
    }
}
