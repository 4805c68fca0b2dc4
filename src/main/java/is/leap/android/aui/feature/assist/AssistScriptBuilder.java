package is.leap.android.aui.feature.assist;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import is.leap.android.aui.f.i.i.ArrowPositionListener;
import is.leap.android.aui.f.i.i.ReadyListener;
import is.leap.android.aui.ui.web.HostViewProvider;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.contextdetection.detector.JSMaker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds a web anchor with a script in the host's web view. The script of a CLICK assist clicks
 * the element and reports ready; any other script returns the element's bounds, which are turned
 * into a window rect: the first one binds the anchor, later ones (on scroll) move the arrow.
 */
public class AssistScriptBuilder {
    private static final String PREFIX = "javascript:";

    private final ReadyListener readyListener;
    private final ArrowPositionListener positionListener;
    private final HostViewProvider host;
    private WebView trackedWebView;
    private String boundsScript;
    private String boundsName;
    private boolean bound;

    public AssistScriptBuilder(AppExecutors executors, ReadyListener readyListener,
                               ArrowPositionListener positionListener, HostViewProvider host) {
        this.readyListener = readyListener;
        this.positionListener = positionListener;
        this.host = host;
    }

    public static String getScriptName(String type) {
        // Anything but "CLICK", null included, gets the bounds script.
        return "CLICK".equals(type) ? "javascript:click" : "javascript:getAssistBounds";
    }

    public static String buildScript(String identifier, String type) {
        return JSMaker.getScript(identifier, getScriptName(type));
    }

    /**
     * Defines the script's function in the page and calls it, handling what it returns.
     */
    public void injectScript(final WebView webView, String script, final String name) {
        if (webView == null) {
            return;
        }
        // Only bounds scripts are kept, so a scroll re-runs the bounds lookup and never repeats a
        // click.
        if (!"javascript:click".equals(name)) {
            boundsScript = script;
            boundsName = name;
        }
        run(webView, script, name, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                onResult(webView, name, value);
            }
        });
    }

    /**
     * Defines the script's function in the page and calls it, ignoring the result.
     */
    public void evaluateScript(WebView webView, String script, String name) {
        if (webView == null || script == null) {
            return;
        }
        run(webView, script, name, null);
    }

    private void run(WebView webView, String script, String name, ValueCallback<String> callback) {
        // The first evaluation defines the function, with the prefix stripped since
        // evaluateJavascript takes plain JavaScript. The second calls it, for example
        // "getAssistBounds()", and only its result is used.
        webView.evaluateJavascript(script.startsWith(PREFIX) ? script.substring(PREFIX.length()) : script, null);
        String function = name.startsWith(PREFIX) ? name.substring(PREFIX.length()) : name;
        webView.evaluateJavascript(function + "()", callback);
    }

    private void onResult(WebView webView, String name, String value) {
        JSONObject result;
        try {
            // evaluateJavascript delivers "null" as text when the function returns nothing; that
            // and bad JSON end here without a report.
            result = value == null || "null".equals(value) ? null : new JSONObject(value);
        } catch (JSONException e) {
            return;
        }
        if (result == null) {
            return;
        }
        if ("javascript:click".equals(name)) {
            // Ready is reported only when the page says the click happened.
            if (result.optBoolean("click_performed")) {
                readyListener.onReady();
            }
            return;
        }
        int[] location = new int[2];
        // The web view's window offset is passed along, so the page's bounds become window
        // coordinates.
        webView.getLocationInWindow(location);
        Rect rect = ArrowLayout.parseRectJson(result, location);
        // The first rect after a reset binds the anchor; later ones come from scrolling and only
        // move the arrow.
        if (!bound) {
            bound = true;
            positionListener.onAnchorBound(rect);
            return;
        }
        ArrowLayout.placeArrow(host.getActivity(), host.getRootView(), null, rect, positionListener);
    }

    /**
     * Each scroll re-runs the last bounds script, so the arrow follows the anchor.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            if (trackedWebView != null && boundsScript != null) {
                injectScript(trackedWebView, boundsScript, boundsName);
            }
        }
    };

    /**
     * Places the arrow for the bound rect and follows the web view's scrolling from then on.
     */
    public void startTracking(View root, View anchor, Rect rect) {
        WebView webView = host.getWebView();
        // Adds the listener only for a web view not already tracked, so the same view never gets
        // it twice.
        if (webView != null && trackedWebView != webView) {
            trackedWebView = webView;
            webView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
        ArrowLayout.placeArrow(host.getActivity(), root, anchor, rect, positionListener);
    }

    public void reset() {
        // After this, the next bounds result binds the anchor again.
        bound = false;
        boundsScript = null;
        if (trackedWebView != null) {
            trackedWebView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            trackedWebView = null;
        }
    }
}
