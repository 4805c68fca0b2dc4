package is.leap.android.core.util;

/**
 * String-building helpers used where strings are concatenated.
 */
public class JsStrings {

    /**
     * A null value is appended as the text "null".
     */
    public static String concat(String prefix, Object value) {
        return prefix + value;
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    /**
     * Appends to the given builder itself, then returns its whole text.
     */
    public static String appendAndFinish(StringBuilder builder, String value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }

    public static String wrap(String prefix, String mid, String suffix) {
        return prefix + mid + suffix;
    }
}
