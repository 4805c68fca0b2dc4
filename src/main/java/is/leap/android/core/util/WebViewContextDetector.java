/*
 * Reports clicks on elements inside a WebView to a ViewClickListener. attachWebView injects a
 * click-listener script for each new context, tagged with the context's id, and takes the shared
 * AnchorTouchBridge from LeapCoreCache once. Touches arrive through onAnchorTouch, which maps the
 * id back to an active context. detachWebView releases the bridge, injects scripts built with id
 * -1 and false for every active context, then forgets all contexts, so later attaches start from
 * an empty set.
 */
package is.leap.android.core.util;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.contextdetection.ViewClickListener;
import is.leap.android.core.contextdetection.webview.AnchorTouchBridge;
import is.leap.android.core.contextdetection.detector.JSLoader;
import is.leap.android.core.contextdetection.detector.JSMaker;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ContextViewInfo;
import is.leap.android.core.data.model.LeapContext;

import java.util.HashMap;
import java.util.Map;

public class WebViewContextDetector implements AnchorTouchBridge.AnchorTouchListener {
    private ViewClickListener clickListener;
    private AnchorTouchBridge touchBridge;
    private final JSLoader jsLoader;
    private final Map<LeapContext, ContextViewInfo> activeContexts;

    public WebViewContextDetector(ViewClickListener clickListener,
                                  AppExecutors appExecutors) {
        this.clickListener = clickListener;
        activeContexts = new HashMap<>();
        jsLoader = new JSLoader(null, appExecutors);
    }

    /**
     * Linear scan that returns the first active context with this id; id -1 or an empty map gives
     * null.
     */
    private LeapContext findContext(Map<LeapContext, ContextViewInfo> activeContexts, int id) {
        if (activeContexts == null || activeContexts.isEmpty() || id == -1) {
            return null;
        }
        for (Map.Entry<LeapContext, ContextViewInfo> activeContextEntry : activeContexts.entrySet()) {
            if (activeContextEntry.getKey().id == id) {
                return activeContextEntry.getKey();
            }
        }
        return null;
    }

    /**
     * Runs one script per active context, built from its web identifier with id -1 and false;
     * entries with no view info are skipped.
     */
    private void injectContextScripts(WebView webView) {
        if (webView == null)
            return;
        if (activeContexts == null || activeContexts.size() == 0)
            return;
        String script;
        for (Map.Entry<LeapContext, ContextViewInfo> activeContextEntry : activeContexts.entrySet()) {
            if (activeContextEntry.getValue() == null)
                continue;
            script = JSMaker.buildClickListener(activeContextEntry.getValue().webIdentifier, -1, false);
            jsLoader.evaluate(webView, script);
        }
    }

    @Override
    public void onAnchorTouch(int id, boolean isAssistive) {
        // Id -1 carries no context and is dropped before any lookup.
        if (id == -1)
            return;
        LeapContext leapContext = findContext(this.activeContexts, id);
        // The context passed can be null when no active context has the id.
        if (clickListener != null) {
            clickListener.onViewClicked(leapContext, isAssistive);
        }
    }

    public void detachWebView(WebView webView) {
        if (touchBridge != null) {
            touchBridge.clear();
            touchBridge = null;
        }
        // Scripts are injected before the map is cleared, because injectContextScripts reads
        // activeContexts and would find nothing afterwards.
        injectContextScripts(webView);
        activeContexts.clear();
        jsLoader.clearListener();
    }

    public void attachWebView(LeapContext context, ContextViewInfo contextInfo, WebView webView) {
        if (contextInfo == null
                || context == null
                || webView == null
                || contextInfo.webIdentifier == null)
        {
            return;
        }
        // The shared bridge is attached once until the next detach, with the assistive flag of
        // the first context that is attached.
        if (touchBridge == null) {
            // When LeapCoreCache holds no bridge yet, none is attached and the next attach tries
            // again.
            AnchorTouchBridge jsBridge = LeapCoreCache.jsBridge;
            if (jsBridge != null) {
                touchBridge = jsBridge;
                jsBridge.attach(this, contextInfo.isAssistive);
            }
        }
        // A context that is already active is not scripted again, so repeat attaches keep one
        // listener per context until detach.
        if (!activeContexts.containsKey(context)) {
            activeContexts.put(context, contextInfo);
            String script = JSMaker.buildClickListener(contextInfo.webIdentifier, context.id, true);
            jsLoader.evaluate(webView, script);
        }
    }
}
