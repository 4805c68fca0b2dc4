package is.leap.android.aui.feature.assist.presenter;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import is.leap.android.core.data.model.Style;

import java.lang.ref.WeakReference;

/**
 * Base of the assists drawn as one native view (hints, ripples) inside the host's root
 * FrameLayout, placed over the anchor.
 */
public abstract class ViewPopupBase extends AssistPresenter {
    /**
     * Held weakly; get() can return null once the root view is gone.
     */
    private final WeakReference<View> rootRef;

    public ViewPopupBase(Activity activity, View rootView) {
        super(activity);
        this.rootRef = new WeakReference<>(rootView);
    }

    /**
     * The assist's own view; subclasses create it after this constructor.
     */
    @Override
    public abstract View getView();

    /**
     * Adds the view to the host root, once.
     */
    public void attachView() {
        addToRoot(getView(), rootRef.get());
    }

    /**
     * Shows the view; the first time, reports the assist as on screen.
     */
    @Override
    public void onShown() {
        boolean first = !shown;
        attachView();
        show();
        // Only the first show notifies the callback.
        if (first && actionCallback != null) {
            actionCallback.onHide();
            actionCallback.onClear();
        }
    }

    /**
     * Showing makes the view visible; hiding is left to dismissDialog and release, which
     * subclasses extend to stop their own animations.
     */
    @Override
    public void setShown(boolean shown) {
        this.shown = shown;
        View view = getView();
        if (shown && view != null) {
            // Alpha is reset because an animated dismiss fades the view out; a re-shown view would
            // otherwise stay transparent.
            view.setAlpha(1f);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An animated dismiss fades the view out and reports the exit; otherwise subclasses hide
     * their views themselves.
     */
    public void dismissDialog(boolean animate) {
        // A dismiss that is not animated, or comes while not shown, only clears the flag and
        // leaves the view as it is.
        if (!animate || !shown) {
            shown = false;
            return;
        }
        animateHideReported(getView());
    }

    /**
     * The user ended the assist: pending timers stop.
     */
    public void onStop() {
        cancelHide();
    }

    public void onBackPressed() {
        // Back closes the assist at once, without the exit animation.
        dismissDialog(false);
    }

    @Override
    public void hide() {
        dismissDialog(true);
    }

    @Override
    public void release() {
        dismissDialog(false);
        // Dismissed before it is detached.
        removeFromParent(getView());
    }

    @Override
    public boolean isModal() {
        return false;
    }

    @Override
    public void updateLayout(Rect rect) {
    }

    @Override
    public void applyStyle(Style style) {
    }
}
