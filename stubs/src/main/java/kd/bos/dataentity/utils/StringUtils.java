package kd.bos.dataentity.utils;

/** Stand-in for the platform's string helper: null-safe tests on strings. */
public class StringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** Whether the value, as text, has something other than white space. */
    public static boolean isNotBlank(Object value) {
        return value != null && !value.toString().trim().isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
