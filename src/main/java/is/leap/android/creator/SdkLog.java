/*
 * Debug logging helpers under one tag that print only while SdkStarter.enabled is true. logMessage
 * is logError with no exception, so it prints no stack trace.
 */
package is.leap.android.creator;

import android.util.Log;

public class SdkLog {

    public static void log(String message) {
        if (!SdkStarter.enabled) return;
        Log.d("LeapCreatorLogger", message);
    }

    public static void logError(String message, Exception exception) {
        if (!SdkStarter.enabled) return;

        if (exception != null) {
            exception.printStackTrace();
        }
        Log.d("LeapCreatorLogger", message);
    }

    public static void logMessage(String message) {
        logError(message, null);
    }

}
