package is.leap.android.core.util;

import java.util.UUID;

public class StringUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotNullAndNotEmpty(String value) {
        return !isNullOrEmpty(value);
    }

    public static String getRandomUUID() {
        return UUID.randomUUID().toString();
    }

    public static String getRandomUUIDWithoutDash() {
        // A random UUID as 32 hex characters, with its four dashes removed.
        return getRandomUUID().replace("-", "");
    }
}
