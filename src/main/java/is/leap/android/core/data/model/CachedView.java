package is.leap.android.core.data.model;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A resolved view for an identifier, or a "searched, missing" marker when it holds no view.
 */
public class CachedView {
    private final boolean visible;
    /**
     * The view is held weakly, so getView may return null even when visible is true.
     */
    private final WeakReference<View> viewRef;

    public CachedView(boolean visible) {
        this(visible, null);
    }

    public CachedView(boolean visible, WeakReference<View> viewRef) {
        this.visible = visible;
        this.viewRef = viewRef;
    }

    public boolean isVisible() {
        return visible;
    }

    public View getView() {
        return viewRef == null ? null : viewRef.get();
    }
}
