package is.leap.android.aui.feature.assist.presenter;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.util.AnimatorUtils;
import is.leap.android.aui.view.widget.ContentView;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.Style;

import java.lang.ref.WeakReference;

/**
 * Base of the assists laid over the host's root FrameLayout (labels, notifications, slide-ins,
 * full-screen overlays), each with a page of web content.
 */
public abstract class BaseOverlayPresenter extends AssistPresenter {
    /**
     * Held weakly; get() can return null once the root view is gone.
     */
    private final WeakReference<View> rootRef;
    /**
     * The last placement is kept so the first show can apply an anchor that came before the view
     * was shown.
     */
    private Rect lastSafeFrame;
    private Rect lastAnchor;
    private String lastAlignment;

    public BaseOverlayPresenter(Activity activity, View rootView) {
        super(activity);
        this.rootRef = new WeakReference<>(rootView);
    }

    /**
     * The view added to the host root; subclasses create it after this constructor.
     */
    @Override
    public abstract View getView();

    /**
     * Registers the view that shows the assist's page.
     */
    public void attachContentView(ContentView contentView) {
        this.page = contentView;
        contentView.setPageCallback(this);
    }

    public void hideViews() {
        View view = getView();
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds the view to the host root (once), so its FrameLayout params exist before any placement.
     */
    public void applyDefaults() {
        addToRoot(getView(), rootRef.get());
    }

    /**
     * Non-modal overlays take their alignment here too, since the base binds it only for modals.
     */
    @Override
    public void bindAssistInfo(AssistInfo assistInfo) {
        super.bindAssistInfo(assistInfo);
        if (!isModal()) {
            // A missing layoutInfo passes a null alignment.
            onTypeChanged(assistInfo.layoutInfo == null ? null : assistInfo.layoutInfo.alignment);
        }
    }

    /**
     * Shows the view; the first time, it is placed at the last anchor and reported as on screen.
     */
    @Override
    public void onShown() {
        // Read before setShown(true) changes the flag.
        boolean first = !shown;
        applyDefaults();
        setShown(true);
        if (!first) {
            return;
        }
        // Only the first show replays the stored placement and reports the assist.
        applyLastPosition();
        animateShowReported();
    }

    /**
     * Places the view at the last anchor, once one has come.
     */
    public void applyLastPosition() {
        if (lastAnchor != null) {
            applyPosition(lastSafeFrame, lastAnchor, lastAlignment);
        }
    }

    @Override
    public void setShown(boolean shown) {
        this.shown = shown;
        View view = getView();
        if (view != null) {
            // INVISIBLE keeps the view laid out and its params in place. hideLayout uses GONE
            // instead.
            view.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void applyPosition(Rect safeFrame, Rect anchorRect, String alignment) {
        // This only records the placement; applyLastPosition replays it through the subclass.
        this.lastSafeFrame = safeFrame;
        this.lastAnchor = anchorRect;
        this.lastAlignment = alignment;
    }

    @Override
    public void animateShow(AnimationEndListener endListener) {
        View view = getView();
        AnimatorUtils.alphaAnimator(view, 0f, 1f, 150, null, 0, endListener).start();
    }

    /**
     * Plays the exit and reports it; the view is hidden when the exit ends.
     */
    @Override
    public void hide() {
        if (shown) {
            // Hides only while shown, so the exit is reported once.
            animateHideReported(getView());
        }
    }

    public void hideLayout() {
        View view = getView();
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void onShow() {
        View view = getView();
        // Undoes hideLayout only while shown, so a hidden assist is not revealed.
        if (shown && view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public boolean isSwipeable() {
        return false;
    }

    public boolean isCancelable() {
        return false;
    }

    @Override
    public void release() {
        setShown(false);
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
