/*
 * Sizes and animates the popup card. The page reports its pixel size through onResize, which
 * resizes the card and refreshes the anchor rect. updateLayout pins the icon above the card's top
 * edge, on the left or the right. Showing runs three animators together; once they end, it
 * restores full alpha and raises the content if the icon is enabled. Hiding fades the root out and
 * reports the close through the action callback before the caller's listener runs.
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

/**
 * Centred card that fades and grows in over a dimmed screen, with the icon above its top corner.
 */
public class PopupAssist extends BasePopupDialog {
    public PopupAssist(Activity activity, String accessibilityText) {
        super(activity, accessibilityText);
    }

    /**
     * The page reports its size (pixels); the card takes it.
     */
    @Override
    public void onResize(int width, int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cardContainer.getLayoutParams();
        params.width = width;
        params.height = height;
        cardContainer.setLayoutParams(params);
        // Called after the new params are set, so the anchor rect is worked out from the resized
        // card.
        updateAnchorRect();
    }

    @Override
    public void updateLayout(Rect cardRect) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iconView.getLayoutParams();
        int margin = ViewUtils.dpToPx(getContext(), 12);
        params.gravity = Gravity.TOP | (isIconLeftAligned() ? Gravity.START : Gravity.END);
        // Example: card top 400, icon height 80 and margin 24 give 296, so the icon's bottom sits
        // 24 px above the card; the max with 0 keeps it on screen when the card is near the top,
        // where it may overlap the card.
        params.topMargin = Math.max(0, cardRect.top - params.height - margin);
        // Both side margins are set, and the gravity chosen above decides which one applies,
        // lining the icon up with the card's left or right edge.
        params.leftMargin = cardRect.left;
        params.rightMargin = rootLayout.getWidth() - cardRect.right;
        iconView.setLayoutParams(params);
    }

    @Override
    public void animateShow(final AnimationEndListener listener) {
        showRootLayout();
        showCardContainer();
        ObjectAnimator rootFade = AnimatorUtils.alphaAnimator(rootLayout, 0, 1, 150, null, 0, null);
        ObjectAnimator cardScale = AnimatorUtils.scaleAnimator(cardContainer, 0.9f, 1, 0.9f, 1, 150, null, 0, null);
        // The icon starts transparent and fades in over 50 ms after a 150 ms delay, so it shows
        // only once the card has finished growing.
        iconView.setAlpha(0);
        ObjectAnimator contentFade = AnimatorUtils.alphaAnimator(iconView, 0, 1, 50, null, 150, null);
        AnimatorUtils.playAnimators(200, new Animator[]{rootFade, cardScale, contentFade}, null, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Alphas are forced to 1 so the final state does not depend on the animators' last
                // frame.
                rootLayout.setAlpha(1);
                iconView.setAlpha(1);
                if (isIconEnabled()) {
                    bringContentToFront();
                    updateAnchorRect();
                }
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
    }

    @Override
    public void animateHide(final AnimationEndListener listener) {
        AnimatorUtils.alphaAnimator(rootLayout, 1, 0, 150, null, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (actionCallback != null) {
                    // The close is reported as a POPUP event before the caller's listener runs.
                    actionCallback.onEvent("POPUP");
                }
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        }).start();
    }
}
