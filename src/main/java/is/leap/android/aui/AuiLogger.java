package is.leap.android.aui;

import android.util.Log;

/**
 * Debug log of the UI layer.
 */
public class AuiLogger {

    private static final String TAG = "LeapAUI";

    public static void log(String message) {
        // Info level; d below logs at debug level under the same tag.
        Log.i(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
