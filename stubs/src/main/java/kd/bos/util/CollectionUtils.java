package kd.bos.util;

import java.util.Collection;

/** Stand-in for the platform's collection helper: null-safe emptiness checks. */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
