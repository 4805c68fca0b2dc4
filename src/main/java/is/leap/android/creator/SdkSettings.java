/*
 * Shared static state for the SDK: the enabled flag read by ActivityTracker, the tracked WebView
 * and its scale, app package and version info from PackageInfo, and various configuration strings
 * and timeouts. trackWebView keeps a weak reference to one WebView at a time and reads its scale
 * on the main thread.
 */
package is.leap.android.creator;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import is.leap.android.creator.j.AppUtils;

import java.lang.ref.WeakReference;

public class SdkSettings {

    /**
     * Starts as true; CreatorSdk.reset sets it to false, which stops resume and pause events from
     * being passed on.
     */
    public static boolean enabled = true;
    public static boolean sessionActive;
    public static WeakReference<WebView> webViewRef;
    public static int scaleMode;
    public static float webViewScale;

    public static String scannedProjectName;
    public static String packageName;
    public static String previewDocLink;
    public static Integer connectTimeout;
    public static Integer retryTimeout;
    public static String versionCode;
    public static String appPackageName;
    public static String versionName;
    public static String sampleAppDocLink;
    public static String speedCheckPayload;
    public static String manufacturer;
    public static String projectName;
    public static String generateQrDocLink;

    public static Integer timeoutMillis = 3000;
    public static String timeoutMessage = "Session Timed Out, try to re-connect";

    public static void setWebViewScale(float scale) {
        webViewScale = scale;
    }

    public static void loadAppInfo(Application app) {
        PackageInfo info = AppUtils.getPackageInfo(app);
        // With null info, the app fields keep their earlier values, which are null on the first
        // load, so isSampleApp then returns false.
        if (info == null) return;
        appPackageName = info.packageName;
        versionCode = AppUtils.getVersionCodeString(info);
        versionName = info.versionName;
    }

    public static void trackWebView(final WebView webView) {
        if (webView == null) return;

        // Tracking the same WebView again returns early without re-reading its scale, while a
        // different one replaces the old reference.
        if (webViewRef != null) {
            if (!webView.equals(webViewRef.get())) {
                webViewRef.clear();
            } else {
                return;
            }
        }

        webViewRef = new WeakReference<>(webView);

        // The posted task runs later, even when this call is already on the main thread, so
        // webViewScale keeps its old value until then.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // read the web view's scale on the main thread
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setWebViewScale(webView.getScale());
            }
        });
    }

    public static boolean isSampleApp() {
        // A prefix match, and false while appPackageName is unset.
        return appPackageName != null && appPackageName.startsWith("is.leap.android.sample");
    }
}
