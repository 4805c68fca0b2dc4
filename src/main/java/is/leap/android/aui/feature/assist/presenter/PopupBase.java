package is.leap.android.aui.feature.assist.presenter;

import android.app.Activity;
import android.graphics.Rect;

import is.leap.android.aui.view.widget.ContentView;
import is.leap.android.core.data.model.Style;

/**
 * Base of the modal assists shown in their own dialog window. The dialog shows only once its page
 * has loaded (isReady) and the controller has asked for it (onShown), in either order.
 */
public abstract class PopupBase extends AssistPresenter {
    /**
     * Set by the load listener; nothing here clears it.
     */
    public boolean isReady;

    public PopupBase(Activity activity) {
        super(activity);
    }

    /**
     * Registers the view that shows the assist's page.
     */
    public void applyContent(ContentView contentView) {
        this.page = contentView;
        contentView.setPageCallback(this);
        contentView.setLoadListener(new Runnable() {
            @Override
            public void run() {
                isReady = true;
                // If the controller already asked for the dialog, it shows as soon as the page
                // loads. Otherwise onShown shows it later.
                if (shown) {
                    onShown();
                }
            }
        });
    }

    public abstract void dismissDialog(boolean animate);

    @Override
    public void onShown() {
        show();
    }

    @Override
    public void setShown(boolean shown) {
        // Only records the request; showing happens through onShown.
        this.shown = shown;
    }

    @Override
    public boolean isReady() {
        return isReady;
    }

    @Override
    public boolean isModal() {
        return true;
    }

    @Override
    public void applyStyle(Style style) {
    }

    @Override
    public void updateLayout(Rect rect) {
    }

    @Override
    public void applyPosition(Rect safeFrame, Rect anchorRect, String alignment) {
    }

    /**
     * The user ended the assist: pending timers stop; closing is up to the controller.
     */
    public void onStop() {
        cancelHide();
    }

    public boolean isCancelable() {
        return false;
    }

    public void onBackPressed() {
    }

    @Override
    public void hide() {
        dismissDialog(true);
    }

    @Override
    public void release() {
        // shown is cleared first, so a page that finishes loading afterwards does not call onShown
        // again.
        shown = false;
        dismissDialog(false);
    }
}
