/*
 * Relays anchor-touch calls from WebView JavaScript to the one registered listener, along with the
 * anchorClickable flag given at attach time. A later attach replaces both the listener and the
 * flag, and after clear any further touches are ignored.
 */
package is.leap.android.core.contextdetection.webview;

import android.webkit.JavascriptInterface;

public class AnchorTouchBridge {
    private AnchorTouchListener listener;
    private boolean anchorClickable;

    public interface AnchorTouchListener {
        void onAnchorTouch(int id, boolean anchorClickable);
    }

    public void clear() {
        if (this.listener != null) {
            this.listener = null;
        }
    }

    public void attach(AnchorTouchListener listener, boolean anchorClickable) {
        this.listener = listener;
        this.anchorClickable = anchorClickable;
    }

    /**
     * The annotation lets page JavaScript call this method through the bridge, and WebView runs
     * such calls on a background thread, not the main thread.
     */
    @JavascriptInterface
    public void onAnchorTouched(int id) {
        // Read the listener once, it may be cleared at the same time
        AnchorTouchListener current = listener;
        if (current != null) {
            current.onAnchorTouch(id, anchorClickable);
        }
    }
}
