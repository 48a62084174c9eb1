package kd.bos.dataentity.resource;

/** Stand-in for the platform's resource texts: the given text, with its arguments formatted in at {0}, {1}, ... */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : java.text.MessageFormat.format(text, args);
    }
}
