/*
 * Presents a highlight assist as one full-screen AnchorView attached to the host root. setup
 * builds that layer hidden, with an icon child, and wires the page and rect callbacks back to this
 * presenter. handleEvent then loads the page, applyPosition picks the screen half for the page and
 * cuts the hole, and onShown attaches the layer and reports the first appearance. The inherited
 * shown flag is read and written by setShown, hide and release. animateHide fades the layer from
 * its current alpha before marking it GONE.
 */
package is.leap.android.aui.feature.assist.presenter;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import is.leap.android.aui.config.AssistantSettings;
import is.leap.android.aui.f.WebContentView;
import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.ui.assist.view.AnchorView;
import is.leap.android.aui.util.AnimatorUtils;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.Style;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Highlights the anchor: the rest of the screen is dimmed, the page describing the anchor sits
 * below it (or above it when the anchor is low on the screen), and the icon may sit beside it.
 */
public class BaseHighlightPresenter extends AssistPresenter {
    /**
     * Held weakly so this presenter does not keep the host's root view alive; it is read only when
     * onShown attaches the layer, so a collected root reaches addToRoot as null.
     */
    private final WeakReference<View> rootRef;
    public AnchorView anchorView;
    /** the icon shown beside the highlight */
    public View indicatorView;
    /** 4 when the page sits below the anchor, 3 when above */
    public int position;
    public boolean iconVisible;
    public Rect iconPosition;
    /**
     * Set only by handleEvent; non-null means a page was requested, which is what hasDescription
     * reports.
     */
    private String htmlUrl;

    public BaseHighlightPresenter(Activity activity, View rootView, String text) {
        super(activity);
        this.rootRef = new WeakReference<>(rootView);
        setup(activity, text);
    }

    /**
     * Builds the views once; a later call only tags them again.
     */
    public void setup(Activity activity, String text) {
        if (anchorView == null) {
            anchorView = new AnchorView(activity);
            anchorView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The icon becomes a child of the dim layer, with FrameLayout params built from the
            // ones createSmall gave it, so it appears and fades together with the layer.
            indicatorView = WebContentView.createSmall(activity);
            anchorView.addView(indicatorView, new FrameLayout.LayoutParams(indicatorView.getLayoutParams()));
            // Starts GONE; only showViews makes it visible, and only when the icon is enabled.
            indicatorView.setVisibility(View.GONE);
            anchorView.getLeapWebView().setPageCallback(this);
            // Each setHighlight on the anchor view hands a copy of the hole rect back to this
            // presenter's updateLayout.
            anchorView.setRectListener(new AnchorView.RectListener() {
                @Override
                public void updateLayout(Rect rect) {
                    BaseHighlightPresenter.this.updateLayout(rect);
                }
            });
            // Kept GONE until animateShow, so building the views does not dim the screen.
            anchorView.hide();
        }
        ViewUtils.setViewTag(anchorView, text);
    }

    public boolean hasDescription() {
        return htmlUrl != null;
    }

    public void showViews() {
        if (isIconEnabled()) {
            indicatorView.setVisibility(View.VISIBLE);
        }
    }

    public void applyIconPosition(Rect rect) {
        updateLayout(rect);
    }

    @Override
    public void handleEvent(String htmlUrl, Map<String, String> contentFileUriMap) {
        this.htmlUrl = htmlUrl;
        anchorView.getLeapWebView().loadUrl(htmlUrl, contentFileUriMap);
    }

    /**
     * Opens the hole on the anchor and puts the page on the side with more room.
     */
    @Override
    public void applyPosition(Rect safeFrame, Rect anchorRect, String alignment) {
        iconPosition = anchorRect;
        // Example on a 2000 px screen: an anchor centred at y=600 is above 1000, giving 4 and the
        // page below it; centred at y=1400 gives 3 and the page above. A centre exactly on the
        // midpoint counts as the lower half.
        position = anchorRect.centerY() < AssistantSettings.screenHeight / 2 ? 4 : 3;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) anchorView.getLeapWebView().getLayoutParams();
        int gap = ViewUtils.dpToPx(getContext(), 12);
        if (position == 4) {
            params.gravity = android.view.Gravity.TOP;
            // Example with a 12 dp gap at density 2 (24 px): anchor bottom 500 gives a top margin
            // of 524.
            params.topMargin = anchorRect.bottom + gap;
            params.bottomMargin = 0;
        } else {
            params.gravity = android.view.Gravity.BOTTOM;
            // Measured up from the screen bottom: screen 2000, anchor top 1500 and gap 24 give
            // 524, so the page's bottom edge sits 24 px above the anchor. The other margin is
            // zeroed so a placement on the opposite side does not linger.
            params.bottomMargin = AssistantSettings.screenHeight - anchorRect.top + gap;
            params.topMargin = 0;
        }
        anchorView.getLeapWebView().setLayoutParams(params);
        // Moves the hole onto the anchor and redraws the dim; AnchorView then forwards a copy of
        // the rect to updateLayout.
        anchorView.setHighlight(anchorRect);
    }

    @Override
    public void updateLayout(Rect rect) {
    }

    @Override
    public void onShown() {
        // Read before setShown flips the flag, so only the change from hidden to shown reports the
        // show animation; later calls just call addToRoot again.
        boolean first = !shown;
        addToRoot(anchorView, rootRef.get());
        setShown(true);
        if (!first) {
            return;
        }
        animateShowReported();
    }

    @Override
    public void setShown(boolean shown) {
        this.shown = shown;
        // The icon counts as visible only while shown and enabled; hiding always clears it.
        iconVisible = shown && isIconEnabled();
        if (!shown) {
            anchorView.hide();
        }
    }

    @Override
    public void animateShow(AnimationEndListener endListener) {
        // Made VISIBLE first, since a GONE layer would stay unseen while its alpha animates.
        anchorView.show();
        AnimatorUtils.alphaAnimator(anchorView, 0f, 1f, 150, null, 0, endListener).start();
    }

    @Override
    public void animateHide(final AnimationEndListener endListener) {
        // Starts from the current alpha, so a hide during a fade-in does not jump to opaque; the
        // layer goes GONE only when the 120 ms fade ends, and then the caller's listener runs.
        AnimatorUtils.alphaAnimator(anchorView, anchorView.getBgAlpha(), 0f, 120, null, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                anchorView.hide();
                if (endListener != null) {
                    endListener.onAnimationEnd(animation);
                }
            }
        }).start();
    }

    @Override
    public void hide() {
        // Only a shown highlight is animated out; hiding one that was never shown does nothing.
        if (shown) {
            animateHideReported(null);
        }
    }

    @Override
    public void applyStyle(Style style) {
        if (style == null) {
            return;
        }
        try {
            int color = Color.parseColor(style.bgColor);
            // Example: bgColor #000000 with alpha 0.5 gives argb(127, 0, 0, 0); the style's alpha
            // replaces whatever alpha the parsed colour had.
            anchorView.setDimColor(Color.argb((int) (style.alpha * 255), Color.red(color), Color.green(color), Color.blue(color)));
        } catch (Exception e) {
            // keeps the default dim when the colour is missing or not parseable
        }
    }

    /**
     * A tap outside the highlight dismisses it when the assist allows that.
     */
    @Override
    public void applyDismissAction(DismissAction dismissAction) {
        if (dismissAction == null || !dismissAction.outsideClick) {
            return;
        }
        // The listener sits on the whole full-screen layer, so a tap inside the hole also counts
        // as this click.
        anchorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the controller binds a listener, the tap is ignored.
                if (listener != null) {
                    listener.onUserAction("optOutClick", "outsideClick");
                }
            }
        });
    }

    @Override
    public void release() {
        // Hides first, which clears shown and the icon flag and sets the layer GONE, then detaches
        // it from its parent.
        setShown(false);
        removeFromParent(anchorView);
    }

    @Override
    public boolean isModal() {
        return false;
    }
}
