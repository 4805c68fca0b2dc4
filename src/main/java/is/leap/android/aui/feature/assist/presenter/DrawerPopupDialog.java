/*
 * Shows the popup as a side drawer: a card 80% of the screen width, pinned left or right by the
 * layout alignment, with the icon beside its inner edge. onTypeChanged sets the card's gravity and
 * corners and requests the anchor rect, updateLayout places the icon from the card's bounds, and
 * the show and hide animations slide the card in from, and back out to, the side it is pinned to.
 * Left is recognised from four alignment names; anything else, including missing layout info, is
 * treated as right.
 */
package is.leap.android.aui.feature.assist.presenter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.config.AssistantSettings;
import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.util.AnimatorUtils;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.LayoutInfo;
import is.leap.android.core.data.model.Style;

public class DrawerPopupDialog extends BasePopupDialog {
    /**
     * These calls act on views the base setup has already built and shown.
     */
    public DrawerPopupDialog(Activity activity, String accessibilityText) {
        super(activity, accessibilityText);

        // Disables card interaction
        pageView.setDraggable(false);
        pageView.setClickEnabled(false);

        // Drawer overlay should have no rounded corners
        cardContainer.setCornerRadius(0);
    }

    private boolean hasLeftAlignment() {
        // Read at layout and animation time, so a null layoutInfo gives right-side placement and
        // motion.
        if(assistInfo.layoutInfo == null) {
            return false;
        }

        return isLeftAlignment(assistInfo.layoutInfo.alignment);
    }

    private boolean isLeftAlignment(String alignment) {
        // A null alignment is treated as right-aligned, as is a missing layout info.
        if (alignment == null) {
            return false;
        }
        switch (alignment) {
            case "left":
            case "top_left":
            case "left_center":
            case "bottom_left":
                return true;
            default:
                return false;
        }
    }

    /**
     * A left-pinned card loses both left corners; every other alignment loses both right corners,
     * and the opposite side's corners are left unchanged.
     */
    private void updateCornerSides(String alignment) {
        if(isLeftAlignment(alignment)) {
            // Disable left side corners
            cardContainer.setEnableTopLeftCorner(false);
            cardContainer.setEnableBottomLeftCorner(false);
        }
        else {
            // Disable right side corners
            cardContainer.setEnableTopRightCorner(false);
            cardContainer.setEnableBottomRightCorner(false);
        }
    }

    /**
     * Receives the card's screen bounds from updateAnchorRect and keeps the icon 12 dp above the
     * bottom and 12 dp clear of the card's inner edge.
     */
    @Override
    public void updateLayout(Rect safeFrame) {
        FrameLayout.LayoutParams contentParams =
                (FrameLayout.LayoutParams) iconView.getLayoutParams();
        float horizontalMargin = ViewUtils.dpToPx(getContext(), 12);

        // Add bottom margin to content
        contentParams.bottomMargin = (int) horizontalMargin;

        int contentGravity;

        // Left: the margin from the left is the card's right bound plus 12 dp. Right: the margin
        // from the end is the card width plus 12 dp, e.g. an 864 px card at 3x density gives 864 +
        // 36 = 900 px.
        if(hasLeftAlignment()) {
            // Places content beside the card's right edge
            contentParams.leftMargin = (int) (safeFrame.right + horizontalMargin);

            contentGravity = Gravity.START | Gravity.BOTTOM;
        }
        else {
            contentParams.rightMargin = (int) (safeFrame.width() + horizontalMargin);

            contentGravity = Gravity.END | Gravity.BOTTOM;
        }

        contentParams.gravity = contentGravity;
        iconView.setLayoutParams(contentParams);
    }

    /**
     * Animator will play in total of 220 ms
     */
    @Override
    public void animateShow(final AnimationEndListener listener) {
        // The root is shown but made fully transparent, then fades in over 180 ms; the card, still
        // hidden by hideViews, is revealed only in that fade's end callback.
        showRootLayout();

        // Root fades in from transparent
        rootLayout.setAlpha(0);

        ObjectAnimator rootAnim = AnimatorUtils.alphaAnimator(rootLayout,
                0,
                1,
                180,
                null,
                0,
                new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        showCardContainer();

                        if(isIconEnabled()) {
                            bringContentToFront();
                        }
                    }
                });

        // The card starts one card width off the edge it is pinned to and slides to 0, e.g. from
        // 864 px for a right drawer or from -864 px for a left one.
        int cardFrom = cardContainer.getWidth();

        if(hasLeftAlignment()) {
            cardFrom = -cardFrom;
        }

        ObjectAnimator cardAnim = AnimatorUtils.translateAnimator(cardContainer,
                180,
                new LinearInterpolator(),
                0,
                null,
                cardFrom,
                0);

        iconView.setAlpha(0);

        // The icon waits 180 ms, then fades in over 40 ms; 180 + 40 gives the 220 ms total.
        ObjectAnimator contentDelay = AnimatorUtils.alphaAnimator(iconView,
                0,
                1,
                40,
                null,
                180,
                null);

        AnimatorUtils.playAnimators(220,
                new Animator[] { cardAnim, contentDelay },
                new Animator[] { rootAnim, cardAnim },
                new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Final alphas are forced to 1 so the popup ends fully opaque whatever
                        // state the animators stopped in.
                        rootLayout.setAlpha(1);
                        iconView.setAlpha(1);

                        if(listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                    }
                });
    }

    @Override
    public void applyStyle(Style style) {
        super.applyStyle(style);

        // Drawer card width is 80% of the screen width
        int width = (int) (AssistantSettings.screenWidth * 0.8f);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cardContainer.getLayoutParams();
        params.width = width;
        cardContainer.setLayoutParams(params);
    }

    @Override
    public void onTypeChanged(String alignment) {
        // Replaces the base behavior of aligning the whole window: here the card is aligned inside
        // the root instead.
        updateCornerSides(alignment);

        // Aligns the card
        int gravity = LayoutInfo.getAlignment(alignment);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cardContainer.getLayoutParams();
        params.gravity = gravity;

        cardContainer.setLayoutParams(params);

        // Aligns the content which is relative to card position
        updateAnchorRect();
    }

    @Override
    public void onResize(int width, int height) {
        // No op
    }

    /**
     * Animator will play in total of 260 ms.
     */
    @Override
    public void animateHide(final AnimationEndListener listener) {
        // The root waits 180 ms and fades over 80 ms, so 180 + 80 gives the 260 ms total, while
        // the card slides for 180 ms to one width past its pinned edge, the reverse of
        // animateShow.
        ObjectAnimator rootAnim = AnimatorUtils.alphaAnimator(rootLayout,
                1,
                0,
                80,
                null,
                180,
                null);

        int cardTo = cardContainer.getWidth();

        if(hasLeftAlignment()) {
            cardTo = -cardTo;
        }

        ObjectAnimator cardAnim = AnimatorUtils.translateAnimator(cardContainer,
                180,
                null,
                0,
                null,
                cardTo);

        // The icon fades out over 180 ms and then reports the DRAWER event; the caller's listener
        // goes straight to playAnimators, and for the base dismissDialog that listener is where
        // the window is dismissed.
        ObjectAnimator contentAnim = AnimatorUtils.alphaAnimator(iconView,
                1,
                0,
                180,
                null,
                0,
                new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Notify page callbacks that the drawer has been hidden
                        if(actionCallback != null) {
                            actionCallback.onEvent("DRAWER");
                        }
                    }
                });

        AnimatorUtils.playAnimators(260,
                new Animator[] { rootAnim, cardAnim, contentAnim },
                null,
                listener);
    }
}
