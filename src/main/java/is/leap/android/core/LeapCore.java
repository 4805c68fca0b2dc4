/*
 * Static entry point for the host app. init builds the single LeapCoreInternal once. Every other
 * call checks for that object first; if it is missing, the call returns after a debug log and does
 * nothing. start saves the key and starts the session; disable, logout, flushData and the web view
 * calls forward to the internal object.
 */
package is.leap.android.core;

import android.app.Application;
import android.util.Log;
import android.webkit.WebView;

import is.leap.android.core.data.LeapCoreCache;

import java.util.Map;

public class LeapCore {
    private static LeapCoreInternal internal;

    private static boolean isNotInitialised() {
        if (internal == null) {
            Log.d("Leap:Core:", "LeapCore is not initialised");
            return true;
        }
        return false;
    }

    public static void disable() {
        // A second disable while already disabled is ignored.
        if (isNotInitialised() || !LeapCoreCache.isLeapEnabled) {
            return;
        }
        LeapLogger.logCore("disable() called by client");
        internal.disable();
    }

    public static void enableWeb(WebView webView) {
        if (isNotInitialised() || webView == null) {
            return;
        }
        LeapLogger.logCore("enableWeb called by client with");
        internal.onWebViewEnabled(webView);
    }

    public static void flushData(Map<String, Object> map) {
        // Properties passed while preview mode is on are dropped, not queued.
        if (isNotInitialised() || LeapCoreCache.isPreviewModeON) {
            return;
        }
        internal.cacheData(map);
    }

    public static void init(Application application) {
        // Later init calls are ignored, even when they pass a different Application.
        if (internal == null) {
            internal = new LeapCoreInternal(application);
        }
    }

    public static void logout() {
        if (isNotInitialised()) {
            return;
        }
        internal.logout();
    }

    public static void start(String apiKey) {
        if (internal == null) {
            LeapLogger.logCore(" LeapCore() not initialised yet! ");
        } else {
            internal.start(apiKey);
        }
    }

    public static void updateWebViewScale(float scale) {
        // Only a scale of exactly 0 is rejected; any other value, negative ones included, is
        // forwarded.
        if (isNotInitialised() || scale == 0.0f) {
            return;
        }
        LeapLogger.logCore("updateWebViewScale called by client with scale - " + scale);
        internal.setWebViewScale(scale);
    }

    public static void start(String apiKey, Map<String, Object> properties, String deploymentId, boolean inDiscovery) {
        if (internal == null) {
            LeapLogger.logCore(" LeapCore() not initialised yet! ");
        } else {
            internal.startWithData(apiKey, properties, deploymentId, inDiscovery);
        }
    }
}
