package kd.bos.cache;


/** Stand-in for the platform type of this name: only the members this module calls. */
public class ThreadCache {
    public static void put(String p0, String p1) {
    }
}
