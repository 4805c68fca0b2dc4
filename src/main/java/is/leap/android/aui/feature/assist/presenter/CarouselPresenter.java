/*
 * Presents a carousel assist whose behaviour depends on the carouselType extra prop. Only the
 * overlay type takes the base style and follows the page's height; other types, such as
 * fullscreen, keep the container as set up. The constructor removes the page shadow and border and
 * squares off the card corners. Show fades the root, card, page and icon in together. Hide clears
 * the root almost at once and sends a CAROUSEL event to the page callbacks shortly after.
 */
package is.leap.android.aui.feature.assist.presenter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;

import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.ui.web.PageCallbacks;
import is.leap.android.aui.util.AnimatorUtils;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.Style;

public class CarouselPresenter extends BasePopupDialog {


    @Override
    public void updateLayout(Rect rect) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.iconView.getLayoutParams();
        int margin = ViewUtils.dpToPx(getContext(), 12.0f);
        layoutParams.topMargin = margin;
        if (isIconLeftAligned()) {
            layoutParams.leftMargin = margin;
            layoutParams.gravity = Gravity.TOP | Gravity.START;
        } else {
            layoutParams.rightMargin = margin;
            layoutParams.gravity = Gravity.TOP | Gravity.END;
        }
        this.iconView.setLayoutParams(layoutParams);
    }

    public CarouselPresenter(Activity activity, String accessibilityText) {
        super(activity, accessibilityText);
        this.pageView.setShadowEnabled(false);
        this.pageView.setBorderEnabled(false);
        this.cardContainer.setCornerRadius(0.0f);
    }

    @Override
    public void applyStyle(Style style) {
        // Expects the bound info to carry extra props that include a carouselType.
        String stringProp = getExtraProps().getStringProp("carouselType");
        char typeIndex = 65535;
        int hashCode = stringProp.hashCode();
        // The hash checks only narrow the candidates, and equals confirms the match. Only overlay
        // sets the index that applies the base style, so fullscreen and any other value leave the
        // style unapplied.
        if (hashCode != -1091287984) {
            if (hashCode == 110066619 && stringProp.equals("fullscreen")) {
                typeIndex = 0;
            }
        } else if (stringProp.equals("overlay")) {
            typeIndex = 1;
        }
        if (typeIndex == 1) {
            super.applyStyle(style);
        }
    }

    @Override
    public void onResize(int width, int height) {
        // Only the overlay type follows the page size, and a height of zero or less keeps the
        // current height; the anchor rect is updated for every type.
        if ("overlay".equals(getExtraProps().getStringProp("carouselType"))) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.cardContainer.getLayoutParams();
            if (height > 0) {
                layoutParams.height = height;
            }
            this.cardContainer.setLayoutParams(layoutParams);
        }
        updateAnchorRect();
    }

    @Override
    public void animateShow(AnimationEndListener animationEndListener) {
        showRootLayout();
        // Root and card are made visible first, and each fade starts from an alpha of 0 set just
        // before it.
        showCardContainer();
        ObjectAnimator rootFadeIn = AnimatorUtils.alphaAnimator(this.rootLayout, 0.0f, 1.0f, 150, null, 0, null);
        this.cardContainer.setAlpha(0.0f);
        ObjectAnimator cardFadeIn = AnimatorUtils.alphaAnimator(this.cardContainer, 0.0f, 1.0f, 150, null, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // The card is set fully opaque at the end, and the icon is raised above the
                // content when it is enabled.
                CarouselPresenter.this.cardContainer.setAlpha(1.0f);
                if (CarouselPresenter.this.isIconEnabled()) {
                    CarouselPresenter.this.bringContentToFront();
                }
            }
        });
        this.pageView.setAlpha(0.0f);
        ObjectAnimator overlayFadeIn = AnimatorUtils.alphaAnimator(this.pageView, 0.0f, 1.0f, 100, null, 100, null);
        this.iconView.setAlpha(0.0f);
        AnimatorUtils.playAnimators(200, new Animator[]{cardFadeIn, rootFadeIn, overlayFadeIn}, new Animator[]{cardFadeIn, AnimatorUtils.alphaAnimator(this.iconView, 0.0f, 1.0f, 50, null, 150, null)}, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Page and icon are forced to full alpha before the caller's listener runs.
                CarouselPresenter.this.pageView.setAlpha(1.0f);
                CarouselPresenter.this.iconView.setAlpha(1.0f);
                if (animationEndListener != null) {
                    animationEndListener.onAnimationEnd(animator);
                }
            }
        });
    }

    @Override
    public void animateHide(AnimationEndListener animationEndListener) {
        // The root fade is given a length of 1, so it clears the root almost at once; the caller's
        // listener runs from this fade's end, independent of the CAROUSEL event below.
        AnimatorUtils.alphaAnimator(this.rootLayout, 1.0f, 0.0f, 1, null, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (animationEndListener != null) {
                    animationEndListener.onAnimationEnd(animator);
                }
            }
        }).start();
        AppExecutors appExecutors = this.executors;
        if (appExecutors != null) {
            // CAROUSEL is sent 120ms after the hide starts, and not at all if no executors were
            // set.
            appExecutors.mainThread().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    PageCallbacks callback = CarouselPresenter.this.actionCallback;
                    if (callback != null) {
                        callback.onEvent("CAROUSEL");
                    }
                }
            }, 120);
        }
    }
}
