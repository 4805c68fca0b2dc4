/*
 * Presents the assist as a sheet docked at the bottom of the screen that slides up when shown and
 * down when hidden. The constructor docks the card and turns off its bottom corners and the page
 * shadow. applyStyle caps the card height at a share of the screen height, and onResize replaces
 * it with the height the page reports. updateLayout places the icon just above the card's rect,
 * and the hide animation sends a BOTTOMUP event once the slide ends.
 */
package is.leap.android.aui.feature.assist.presenter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.config.AssistantSettings;
import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.ui.web.PageCallbacks;
import is.leap.android.aui.util.AnimatorUtils;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.Style;

public class BottomUpPresenter extends BasePopupDialog {
    public BottomUpPresenter(Activity activity, String accessibilityText) {
        super(activity, accessibilityText);
        // Only the top corners stay rounded, as the card sits against the bottom edge.
        this.cardContainer.setEnableBottomLeftCorner(false);
        this.cardContainer.setEnableBottomRightCorner(false);
        // Assumes the card already has FrameLayout params; the cast fails otherwise.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.cardContainer.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM;
        this.cardContainer.setLayoutParams(layoutParams);
        this.pageView.setShadowEnabled(false);
    }

    @Override
    public void updateLayout(Rect rect) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.iconView.getLayoutParams();
        float margin = ViewUtils.dpToPx(getContext(), 12.0f);
        // The icon floats 12 dp above the top of the rect. For example, at a density of 2 the
        // margin is 24 px, and a rect 400 px high gives bottomMargin 424.
        layoutParams.bottomMargin = (int) (rect.height() + margin);
        if (isIconLeftAligned()) {
            margin += rect.left;
        } else {
            // Right alignment puts the icon's right edge 12 dp inside rect.right: with right 1080,
            // a 96 px icon and a 24 px margin, leftMargin is 960.
            margin = (rect.right - margin) - layoutParams.width;
        }
        layoutParams.leftMargin = (int) margin;
        layoutParams.gravity = Gravity.BOTTOM | Gravity.START;
        this.iconView.setLayoutParams(layoutParams);
    }

    @Override
    public void applyStyle(Style style) {
        super.applyStyle(style);
        if (style != null) {
            float maxHeight = style.maxHeight;
            ViewGroup.LayoutParams layoutParams = this.cardContainer.getLayoutParams();
            // maxHeight is a fraction of the screen height, capped at 0.8. With a 2000 px screen,
            // 0.5 gives 1000 and 0.95 gives 1600; zero or less leaves the height alone.
            if (maxHeight > 0.0f && maxHeight <= 0.8f) {
                layoutParams.height = (int) (maxHeight * AssistantSettings.screenHeight);
            } else if (maxHeight > 0.0f && maxHeight > 0.8f) {
                layoutParams.height = (int) (AssistantSettings.screenHeight * 0.8f);
            }
        }
    }

    @Override
    public void onResize(int width, int height) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.cardContainer.getLayoutParams();
        // The page's own height replaces any cap that applyStyle set, then the anchor rect is
        // recomputed for the new size.
        layoutParams.height = height;
        this.cardContainer.setLayoutParams(layoutParams);
        updateAnchorRect();
    }

    @Override
    public void animateShow(AnimationEndListener animationEndListener) {
        showRootLayout();
        // The root starts transparent, and the card becomes visible only when the root fade ends.
        this.rootLayout.setAlpha(0.0f);
        ObjectAnimator rootFadeIn = AnimatorUtils.alphaAnimator(this.rootLayout, 0.0f, 1.0f, 180, null, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                BottomUpPresenter.this.showCardContainer();
                if (BottomUpPresenter.this.isIconEnabled()) {
                    BottomUpPresenter.this.bringContentToFront();
                }
                // The icon is made transparent here so that its own fade can bring it in.
                BottomUpPresenter.this.iconView.setAlpha(0.0f);
            }
        });
        // Slides the card from a translation equal to its layout height back to 0, so it rises
        // from below its resting place.
        ObjectAnimator slideUp = AnimatorUtils.translationYAnimator(this.cardContainer, 180, new LinearInterpolator(), 0, null, this.cardContainer.getLayoutParams().height, 0.0f);
        ObjectAnimator contentFadeIn = AnimatorUtils.alphaAnimator(this.iconView, 0.0f, 1.0f, 40, null, 180, null);
        AnimatorUtils.playAnimators(220, new Animator[]{slideUp, contentFadeIn}, new Animator[]{rootFadeIn, slideUp}, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Both alphas are forced to 1 at the end, whatever the separate fades left behind,
                // before the caller's listener runs.
                BottomUpPresenter.this.rootLayout.setAlpha(1.0f);
                BottomUpPresenter.this.iconView.setAlpha(1.0f);
                if (animationEndListener != null) {
                    animationEndListener.onAnimationEnd(animator);
                }
            }
        });
    }

    @Override
    public void animateHide(AnimationEndListener animationEndListener) {
        ObjectAnimator rootFadeOut = AnimatorUtils.alphaAnimator(this.rootLayout, 1.0f, 0.0f, 80, null, 180, null);
        ObjectAnimator slideDown = AnimatorUtils.translationYAnimator(this.cardContainer, 180, null, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                PageCallbacks callback = BottomUpPresenter.this.actionCallback;
                if (callback != null) {
                    // The BOTTOMUP event goes out only when the slide down finishes, and only if
                    // page callbacks are set.
                    callback.onEvent("BOTTOMUP");
                }
            }
        }, this.cardContainer.getHeight());
        // The icon disappears at once instead of fading out with the sheet.
        this.iconView.setVisibility(View.GONE);
        AnimatorUtils.playAnimators(260, new Animator[]{rootFadeOut, slideDown}, null, animationEndListener);
    }
}
