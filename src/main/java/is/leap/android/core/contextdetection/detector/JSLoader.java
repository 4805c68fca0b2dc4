/*
 * Runs JavaScript in a WebView on the main thread. loadScript loads a script and can then call a
 * named function, parsing its returned value as JSON for a single JSListener; evaluate runs code
 * without reading a result. Before loading, a null webview or one without a URL is skipped, and so
 * is one without a canonical class name or from the Google Mobile Ads internal webview package.
 * Results are delivered in the main-thread callback or posted to the background executor, and
 * clearListener stops later deliveries.
 */
package is.leap.android.core.contextdetection.detector;

import android.annotation.SuppressLint;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import is.leap.android.core.AppExecutors;

import is.leap.android.core.util.JsStrings;

import org.json.JSONException;
import org.json.JSONObject;

// Injects loader scripts into webviews and hands the JSON results back either
// on the calling thread or on a background thread.
public class JSLoader {

    private final AppExecutors appExecutors;

    public interface JSListener {

        void onValueReceived(JSONObject data);
    }

    private JSListener listener;

    public JSLoader(JSListener listener, AppExecutors appExecutors) {
        this.listener = listener;
        this.appExecutors = appExecutors;
    }

    public void clearListener() {
        listener = null;
    }

    public synchronized void loadScript(final WebView webView,
                                        final String scriptData,
                                        final String functionName,
                                        final boolean useBackgroundThread) {
        // The skip check and loading run inside the posted task because WebView methods must be
        // called on the UI thread; the URL is read when the task runs.
        appExecutors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                if (shouldSkipInjection(webView)) {
                    return;
                }
                loadUrlAndEvaluate(webView, scriptData, functionName, useBackgroundThread);
            }
        });
    }

    public static boolean shouldSkipInjection(WebView webView) {
        return isInjectionSkipped(webView);
    }

    private void loadUrlAndEvaluate(final WebView webView,
                                    final String scriptData,
                                    final String functionName,
                                    final boolean useBackgroundThread) {
        // The script is loaded first; then the call built from functionName and "();" is evaluated
        // and its result read. A null or empty name stops after loading.
        webView.loadUrl(scriptData);
        if (functionName == null || functionName.isEmpty()) {
            return;
        }
        String loaderFunction = JsStrings.concat(functionName, "();");
        webView.evaluateJavascript(loaderFunction, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // evaluateJavascript reports a JS null or undefined result as the string "null",
                // which isUsable rejects along with null and empty, so the listener is not called.
                if (!JSMaker.isUsable(value)) {
                    return;
                }
                handleValue(value, useBackgroundThread, webView);
            }
        });
    }

    private static boolean isInjectionSkipped(WebView webView) {
        if (webView == null) {
            return true;
        }
        String url = webView.getUrl();
        if (url == null || url.isEmpty()) {
            return true;
        }
        Class<? extends WebView> cls = webView.getClass();
        String clsName = cls.getCanonicalName();
        if (clsName == null) {
            return true;
        }
        // A class without a canonical name, such as an anonymous subclass, is skipped as well.
        return clsName.startsWith("com.google.android.gms.ads.internal.webview");
    }

    private void handleValue(final String value,
                             final boolean useBackgroundThread,
                             final WebView webView) {
        // Without the background flag the listener runs on the thread that invoked the
        // evaluateJavascript callback.
        if (useBackgroundThread) {
            appExecutors.bgThread().post(new Runnable() {
                @Override
                public void run() {
                    notifyListener(value);
                }
            });
        } else {
            notifyListener(value);
        }
    }

    private void notifyListener(final String value) {
        // Reads the field once, so both branches use the same listener.
        JSListener listener = this.listener;
        try {
            JSONObject json = new JSONObject(value);
            // The listener is read once at delivery time, so after clearListener results are
            // dropped.
            if (listener != null) {
                listener.onValueReceived(json);
            }
        } catch (JSONException e) {
            // A value that is not a JSON object is reported as null rather than dropped.
            if (listener != null) {
                listener.onValueReceived(null);
            }
        }
    }

    /**
     * Unlike loadScript, this runs no skip check and reads no result.
     */
    public synchronized void evaluate(WebView webView, String data) {
        evaluateOnMainThread(webView, data);
    }

    private synchronized void evaluateOnMainThread(final WebView webView,
                                                   final String scriptData) {
        appExecutors.mainThread().post(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                webView.evaluateJavascript(scriptData, null);
            }
        });
    }
}
