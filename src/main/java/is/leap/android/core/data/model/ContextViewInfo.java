package is.leap.android.core.data.model;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A click target: a native view (held weakly) or a web identifier, and whether its instruction is
 * already shown.
 */
public class ContextViewInfo {
    public final String webIdentifier;
    public final boolean isAssistive;
    /**
     * Null for web targets. A native view is held weakly, so getView returns null once it is
     * collected. webIdentifier is null for native targets.
     */
    private final WeakReference<View> viewRef;

    public ContextViewInfo(String webIdentifier, boolean isAssistive) {
        this.webIdentifier = webIdentifier;
        this.isAssistive = isAssistive;
        this.viewRef = null;
    }

    public ContextViewInfo(View view, boolean isAssistive) {
        this.webIdentifier = null;
        this.isAssistive = isAssistive;
        this.viewRef = new WeakReference<>(view);
    }

    public View getView() {
        return viewRef == null ? null : viewRef.get();
    }
}
