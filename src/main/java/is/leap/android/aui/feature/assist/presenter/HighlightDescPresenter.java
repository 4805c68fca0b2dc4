/*
 * Lays out and animates the description variant of a highlight: an indicator icon is placed beside
 * a highlighted rectangle, and the anchor's content view and the indicator fade in together. New
 * geometry arrives through updateLayout and applyPosition, and animateShow and animateHide drive
 * appearance. Both updateLayout and animateShow check hasDescription, so without a description
 * updateLayout neither shows nor places the indicator. Hiding first reports an event, then fades
 * the whole anchor view.
 */
package is.leap.android.aui.feature.assist.presenter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.config.AssistantSettings;
import is.leap.android.aui.util.AnimatorUtils;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.view.widget.ContentView;
import is.leap.android.aui.ui.assist.view.AnchorView;

/**
 * Receives anchor rectangles through updateLayout as an AnchorView.RectListener; indicatorView,
 * anchorView, position, iconVisible, iconPosition and actionCallback are inherited fields.
 */
public class HighlightDescPresenter extends BaseHighlightPresenter implements AnchorView.RectListener {
    public HighlightDescPresenter(Activity activity, View view, String accessibilityText) {
        super(activity, view, accessibilityText);

        this.setup(activity, accessibilityText);
    }

    /**
     * Sizes the indicator to a 36 dp square and pins it to the rectangle's left edge, or to its
     * right edge minus the icon width, then anchors it vertically either above the rectangle or
     * against the screen bottom.
     */
    private void positionIcon(Rect rectCoordinates) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)this.indicatorView.getLayoutParams();
        float offset = ViewUtils.dpToPx(this.getContext(), 12.0F);
        int size = ViewUtils.dpToPx(this.getContext(), 36.0F);
        layoutParams.width = size;
        layoutParams.height = size;
        float iconSize = ViewUtils.dpToPx(this.getContext(), 36.0F);
        int leftMargin;
        if (this.isIconLeftAligned()) {
            leftMargin = rectCoordinates.left;
        } else {
            leftMargin = (int)(rectCoordinates.right - iconSize);
        }

        layoutParams.leftMargin = leftMargin;
        int margin;
        // When position equals 4, the bottom margin is measured up from the screen bottom, so the
        // gravity must switch to BOTTOM for that margin to apply.
        if (4 == this.position) {
            margin = (int)(AssistantSettings.screenHeight - rectCoordinates.bottom - offset);
            layoutParams.bottomMargin = margin;
            layoutParams.gravity = Gravity.BOTTOM | Gravity.START;
        } else {
            // The icon sits 3.5 offsets (42 dp) above the rectangle's top; for example, a top of
            // 500 px at density 2 gives 500 - 84 = 416 px.
            margin = (int)(rectCoordinates.top - offset * 3.5);
            layoutParams.topMargin = margin;
            layoutParams.gravity = Gravity.TOP | Gravity.START;
        }

        this.indicatorView.setLayoutParams(layoutParams);
    }

    @Override
    public void updateLayout(Rect rectCoordinates) {
        if (rectCoordinates == null) {
            return;
        }

        // A rectangle without a description leaves the views hidden and the indicator where it
        // was.
        if (!this.hasDescription()) {
            return;
        }
        this.showViews();
        this.positionIcon(rectCoordinates);
    }

    @Override
    public void animateShow(AnimationEndListener endListener) {
        if (this.hasDescription()) {
            this.showViews();
        }

        this.anchorView.show();
        ContentView webView = this.anchorView.getLeapWebView();
        // Alpha is zeroed before the animator is built so the content cannot show at full opacity
        // before the fade begins.
        webView.setAlpha(0.0F);
        ObjectAnimator contentAnimator = AnimatorUtils.alphaAnimator(webView,
                0.0F, 1.0F,
                80, new LinearInterpolator(),
                200, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                webView.setAlpha(1.0F);
            }
        });
        // If no animator comes back, nothing fades and endListener is not called.
        if (contentAnimator == null) {
            return;
        }

        // Without a description only the content fades, and endListener is not passed to this
        // animator.
        if (!this.hasDescription()) {
            contentAnimator.start();
        } else {
            this.indicatorView.setAlpha(0.0F);
            ObjectAnimator indicatorAnimator = AnimatorUtils.alphaAnimator(this.indicatorView, 0.0F, 1.0F,
                    80, new LinearInterpolator(),
                    200, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    indicatorView.setAlpha(1.0F);
                }
            });
            // Both fades run as a group under the value 280, and endListener is attached to the
            // group rather than to either animator.
            AnimatorUtils.playAnimators(280, new Animator[]{contentAnimator, indicatorAnimator}, null, endListener);
        }

    }

    @Override
    public void applyPosition(Rect safeFrame, Rect anchorRect, String alignment) {
        super.applyPosition(safeFrame, anchorRect, alignment);
        // The base class handles the anchor position; the icon is placed again only while it is
        // visible.
        if (!this.iconVisible) {
            return;
        }
        this.applyIconPosition(this.iconPosition);
    }

    @Override
    public void animateHide(final AnimationEndListener endListener) {
        // The event is sent only when a callback exists and the anchor is a highlight anchor.
        if (this.actionCallback != null && this.isHighlightAnchor()) {
            this.actionCallback.onEvent("HIGHLIGHT_WITH_DESC");
        }

        float bgAlpha = this.anchorView.getBgAlpha();
        // The fade starts from the anchor's current background alpha, not from 1, so it does not
        // jump; 240 / 2 gives 120.
        ObjectAnimator animator = AnimatorUtils.alphaAnimator(this.anchorView,
                bgAlpha, 0.0F,
                240 / 2, new LinearInterpolator(),
                0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // The anchor is hidden only after the fade ends, and only then is the caller's
                // listener told.
                anchorView.hide();
                if (endListener != null) {
                    endListener.onAnimationEnd(animator);
                }

            }
        });
        animator.start();
    }

}
