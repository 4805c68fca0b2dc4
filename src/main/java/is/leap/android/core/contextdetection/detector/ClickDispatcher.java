/*
 * Routes click targets to one of two trackers and undoes both on refresh. A web-mode target
 * without a native view goes to WebViewContextDetector, bound to the given web view; every other
 * target goes to AccessibilityClickTracker. Both report clicks to the same ViewClickListener.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.contextdetection.ViewClickListener;
import is.leap.android.core.data.model.ContextViewInfo;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.util.AccessibilityClickTracker;
import is.leap.android.core.util.WebViewContextDetector;

import java.util.Map;

public class ClickDispatcher {

    private final AccessibilityClickTracker clickTracker;
    private final WebViewContextDetector asyncClickHandler;

    public ClickDispatcher(ViewClickListener listener, AppExecutors appExecutors) {
        this.clickTracker = new AccessibilityClickTracker(listener);
        this.asyncClickHandler = new WebViewContextDetector(listener, appExecutors);
    }

    /**
     * Both trackers are reset together, so no hook from an earlier dispatch stays active after a
     * refresh.
     */
    public void refresh(WebView webView) {
        clickTracker.restoreDelegates();
        asyncClickHandler.detachWebView(webView);
    }

    public void dispatchClicks(Map<LeapContext, ContextViewInfo> targets, boolean isWeb, WebView webView) {
        if (targets == null || targets.isEmpty()) return;
        for (Map.Entry<LeapContext, ContextViewInfo> entry : targets.entrySet()) {
            LeapContext ctx = entry.getKey();
            ContextViewInfo info = entry.getValue();
            // A web-mode target that does carry a native view is still tracked by the native
            // tracker.
            if (isWeb && info.getView() == null) {
                asyncClickHandler.attachWebView(ctx, info, webView);
            } else {
                clickTracker.attachClickDetection(ctx, info);
            }
        }
    }
}
