package kd.bos.dataentity.utils;

/** Stand-in for the platform's culture settings: one language here. */
public class CultureInfoUtils {
    public static Object getDefaultLCId() {
        return "zh_CN";
    }
}
