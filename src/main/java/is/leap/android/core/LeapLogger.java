/*
 * Routes the SDK's log lines to android.util.Log under fixed tags, one per area. Output from every
 * method except logInit is gated by LeapCoreCache.isLoggingEnabled, so init lines always appear.
 */
package is.leap.android.core;

import android.util.Log;

import is.leap.android.core.data.LeapCoreCache;

public class LeapLogger {
    private static void log(String tag, String message) {
        if (LeapCoreCache.isLoggingEnabled) {
            Log.d(tag, message);
        }
    }

    private static void logWithException(String tag, String message, Exception exception) {
        if (LeapCoreCache.isLoggingEnabled) {
            if (exception != null) {
                // Prints the stack trace to standard error before the message is logged at error
                // level.
                exception.printStackTrace();
            }
            Log.e(tag, message);
        }
    }

    public static void logAnalytics(String message) {
        log("Leap:Core:Analytics:", message);
    }

    public static void logConfig(String message) {
        log("Leap:Core:Config:", message);
    }

    public static void logConfigError(String message, Exception exception) {
        logWithException("Leap:Core:Config:", message, exception);
    }

    /**
     * Logs at error level with no stack trace, the same as logConfigError with a null exception.
     */
    public static void logConfigQuiet(String message) {
        logWithException("Leap:Core:Config:", message, null);
    }

    public static void logCore(String message) {
        log("Leap:Core:", message);
    }

    public static void logCoreQuiet(String message) {
        logWithException("Leap:Core:", message, null);
    }

    public static void logException(String message, Exception exception) {
        logWithException("Leap:Core:", message, exception);
    }

    /**
     * Ignores the logging flag.
     */
    public static void logInit(String message) {
        Log.d("Leap:Core:Init:", message);
    }

    public static void logLeapContext(String message) {
        log("Leap:Core:LeapContext:", message);
    }

    public static void logViewFinder(String message) {
        log("Leap:Core:ViewFinder:", message);
    }
}
