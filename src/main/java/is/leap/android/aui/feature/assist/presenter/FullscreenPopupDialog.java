/*
 * Shows the popup as a fullscreen overlay with square corners and an icon fixed in a top corner.
 * The enter animation fades and scales the card up while the page and icon fade in after delays.
 * The exit is an immediate root fade that reports a FULLSCREEN event before calling the caller's
 * listener. The icon's position does not depend on the card, so onResize only reapplies it through
 * updateAnchorRect.
 */
package is.leap.android.aui.feature.assist.presenter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;

import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.util.AnimatorUtils;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.Style;

public class FullscreenPopupDialog extends BasePopupDialog {
    public FullscreenPopupDialog(Activity activity, String accessibilityText) {
        super(activity, accessibilityText);

        // Disable card interaction
        pageView.setDraggable(false);
        pageView.setClickEnabled(false);

        // Fullscreen overlay should have no rounded corners
        cardContainer.setCornerRadius(0);
    }

    /**
     * cardRect is ignored; the icon sits 12 dp from the top and 12 dp from the left or right edge,
     * chosen by isIconLeftAligned.
     */
    @Override
    public void updateLayout(Rect cardRect) {
        FrameLayout.LayoutParams contentParams =
                (FrameLayout.LayoutParams) iconView.getLayoutParams();
        int margin = ViewUtils.dpToPx(getContext(), 12);

        int contentGravity = Gravity.TOP;

        if(isIconLeftAligned()) {
            contentParams.leftMargin = margin;
            contentGravity |= Gravity.START;
        }
        else {
            contentParams.rightMargin = margin;
            contentGravity |= Gravity.END;
        }

        // Add top margin to content
        // Content position is independent of card
        contentParams.topMargin = margin;
        contentParams.gravity = contentGravity;

        iconView.setLayoutParams(contentParams);
    }

    /**
     * Animator will play in total of 200 ms
     */
    @Override
    public void animateShow(AnimationEndListener listener) {
        // Root and card are shown at once and then animated: the 150 ms card fade, the 100 ms page
        // fade after a 100 ms delay and the 50 ms icon fade after 150 ms all end by the 200 ms
        // total.
        showRootLayout();
        showCardContainer();

        // Card fades in from transparent
        cardContainer.setAlpha(0);

        ObjectAnimator cardAnim = AnimatorUtils.alphaAnimator(cardContainer,
                0,
                1,
                150,
                null,
                0,
                new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        cardContainer.setAlpha(1);

                        if(isIconEnabled()) {
                            bringContentToFront();
                        }
                    }
                });

        // Card dimensions will only increase in scale
        // Pre-scale down card to 80%
        cardContainer.setScaleX(0.8f);
        // The scale runs from 0.8 to 1 over 100 ms, e.g. a 1000 px wide card grows from 800 px to
        // full width.
        cardContainer.setScaleY(0.8f);

        ObjectAnimator cardScaleAnim = AnimatorUtils.scaleAnimator(cardContainer,
                0.8f,
                1,
                0.8f,
                1,
                100,
                null,
                0,
                new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Restore card scale
                        cardContainer.setScaleX(1);
                        cardContainer.setScaleY(1);
                    }
                });

        // Overlay fades in after a delay
        pageView.setAlpha(0);

        ObjectAnimator overlayAnim = AnimatorUtils.alphaAnimator(pageView,
                0,
                1,
                100,
                null,
                100,
                null);

        iconView.setAlpha(0);

        ObjectAnimator contentDelay = AnimatorUtils.alphaAnimator(iconView,
                0,
                1,
                50,
                null,
                150,
                null);

        AnimatorUtils.playAnimators(200,
                new Animator[] { cardAnim, cardScaleAnim, overlayAnim },
                new Animator[] { cardAnim, contentDelay },
                new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Restores overlay opacity
                        pageView.setAlpha(1);

                        // Restores content opacity
                        iconView.setAlpha(1);

                        if(listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                    }
                });
    }

    /**
     * Overrides without calling super, so none of the base styling (elevation, corner radius, root
     * background and alpha) is applied; onShown still reads the style for the status bar color.
     */
    @Override
    public void applyStyle(Style style) {
    }

    @Override
    public void animateHide(AnimationEndListener listener) {
        // A zero duration with no delay makes the hide an immediate fade, started directly rather
        // than through playAnimators; the base dismissDialog's window dismissal runs in the passed
        // listener after the FULLSCREEN event.
        ObjectAnimator rootAnim = AnimatorUtils.alphaAnimator(rootLayout,
                1,
                0,
                0,
                null,
                0,
                new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Notify page callbacks that the fullscreen overlay has been hidden
                        if(actionCallback != null) {
                            actionCallback.onEvent("FULLSCREEN");
                        }

                        if(listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                    }
                });
        rootAnim.start();
    }

    /**
     * updateAnchorRect does nothing while the icon is disabled; otherwise its posted call
     * reapplies the top-corner placement after layout.
     */
    @Override
    public void onResize(int width, int height) {
        // Repositions content when the layout changes
        updateAnchorRect();
    }
}
