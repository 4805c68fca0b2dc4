/*
 * Holds static network and router settings and the launch step that signals readiness. launch
 * ignores its context and handler, calls the callback's onReady at once on the calling thread, and
 * does nothing when the callback is null.
 */
package is.leap.android.creator;

import android.content.Context;
import android.os.Handler;

public class SdkStarter {
    public static boolean enabled;
    public static boolean socketRouterActive;
    public static boolean restRouterActive;
    public static String permissionBaseUrl;
    public static String socketUrl;
    public static String routerBaseUrl;


    public static void launch(final Context applicationContext, final Handler mainHandler, final SdkStarter.ReadyCallback callback) {
        if (callback == null) return;
        callback.onReady();
    }

    public interface ReadyCallback {
        void onReady();
    }
}
