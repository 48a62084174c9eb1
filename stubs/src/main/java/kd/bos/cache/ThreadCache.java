package kd.bos.cache;


/** Stand-in for the platform's per-request cache: only put is called, and nothing in this module reads the value back, so nothing is kept. */
public class ThreadCache {
    public static void put(String key, String value) {
        // no reader of the cache on this machine: the value is not kept
    }
}
