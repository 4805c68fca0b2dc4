package is.leap.android.aui.feature.assist.presenter;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.util.AnimatorUtils;
import is.leap.android.aui.view.widget.ContentView;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.Style;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Base of the assists laid over the host's root FrameLayout (labels, notifications, slide-ins,
 * full-screen overlays), each with a page of web content.
 */
public abstract class BaseOverlayPresenter extends AssistPresenter {
    private final WeakReference<View> rootRef;
    public boolean shown;
    private ContentView page;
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
        View view = getView();
        ViewGroup root = (ViewGroup) rootRef.get();
        if (view == null || root == null || view.getParent() != null) {
            return;
        }
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        root.addView(view);
    }

    /**
     * Non-modal overlays take their alignment here too, since the base binds it only for modals.
     */
    @Override
    public void bindAssistInfo(AssistInfo assistInfo) {
        super.bindAssistInfo(assistInfo);
        if (!isModal()) {
            onTypeChanged(assistInfo.layoutInfo == null ? null : assistInfo.layoutInfo.alignment);
        }
    }

    @Override
    public void handleEvent(String htmlUrl, Map<String, String> contentFileUriMap) {
        if (page != null) {
            page.loadUrl(htmlUrl, contentFileUriMap);
        }
    }

    /**
     * Shows the view; the first time, it is placed at the last anchor and reported as on screen.
     */
    @Override
    public void onShown() {
        boolean first = !shown;
        applyDefaults();
        setShown(true);
        if (!first) {
            return;
        }
        if (lastAnchor != null) {
            applyPosition(lastSafeFrame, lastAnchor, lastAlignment);
        }
        animateShowReported();
    }

    @Override
    public void setShown(boolean shown) {
        this.shown = shown;
        View view = getView();
        if (view != null) {
            view.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void applyPosition(Rect safeFrame, Rect anchorRect, String alignment) {
        this.lastSafeFrame = safeFrame;
        this.lastAnchor = anchorRect;
        this.lastAlignment = alignment;
    }

    @Override
    public void animateShow(AnimationEndListener endListener) {
        View view = getView();
        AnimatorUtils.alphaAnimator(view, 0f, 1f, 150, null, 0, endListener).start();
    }

    @Override
    public void animateHide(AnimationEndListener endListener) {
        View view = getView();
        AnimatorUtils.alphaAnimator(view, view.getAlpha(), 0f, 150, null, 0, endListener).start();
    }

    /**
     * Plays the exit and reports it; the view is hidden when the exit ends.
     */
    @Override
    public void hide() {
        if (!shown) {
            return;
        }
        shown = false;
        if (actionCallback != null) {
            actionCallback.onShow();
        }
        animateHide(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                View view = getView();
                if (!shown && view != null) {
                    view.setVisibility(View.INVISIBLE);
                    view.setAlpha(1f);
                }
                if (actionCallback != null) {
                    actionCallback.onReset();
                }
            }
        });
    }

    public void hideLayout() {
        View view = getView();
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void onShow() {
        View view = getView();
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
