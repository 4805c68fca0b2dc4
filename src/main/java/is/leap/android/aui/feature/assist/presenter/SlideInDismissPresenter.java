/*
 * Shows content in a card that docks at a screen edge, slides in and out horizontally, and can be
 * swiped away. The constructor builds the views through setup. onTypeChanged stores the alignment
 * and hands swipe parameters to the draggable layout. onResize then caps the width, places the
 * layout and rounds the card. The show and hide animations slide the layout by one content width,
 * toward or away from the docked side. A completed swipe is reported to the listener as an opt-out
 * action.
 */
package is.leap.android.aui.feature.assist.presenter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.AuiEnvironment;
import is.leap.android.aui.R;
import is.leap.android.aui.config.AssistantSettings;
import is.leap.android.aui.util.AnimatorUtils;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.view.widget.ContentView;
import is.leap.android.aui.overlay.content.card.RoundedCardView;
import is.leap.android.aui.ui.assist.view.DraggableLayout;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.Style;

public class SlideInDismissPresenter extends BaseOverlayPresenter implements DraggableLayout.SwipeActionListener, DraggableLayout.CompletionListener {
    /**
     * Computed once when the class loads from the screen width at that time; later changes to
     * AssistantSettings.screenWidth do not update it.
     */
    private static final double maxOffset;

    private DraggableLayout draggableLayout;
    private RoundedCardView cardView;

    private ContentView indicatorView;

    /**
     * The capped content width; it sets both the right-side margin and the distance of every
     * slide.
     */
    private int contentWidth;
    private int contentHeight;
    /**
     * Null until onTypeChanged runs; a switch on a null String throws NullPointerException, so
     * onTypeChanged must come before onResize, animateShow or animateHide.
     */
    private String position;

    static {
        // Content width is capped at 80% of the screen width
        maxOffset = AssistantSettings.screenWidth * 0.8;
    }

    public SlideInDismissPresenter(
        Activity activity,
        View view,
        String accessibilityText
    ) {
        super(activity, view);

        this.setup(activity, accessibilityText);
    }

    /**
     * Called on hide as well as show, where the views are normally already visible.
     */
    private void showViews() {
        this.cardView.setVisibility(View.VISIBLE);
        this.indicatorView.setVisibility(View.VISIBLE);
    }

    // Places the layout against the screen edge that matches the configured position
    private void updateMargins() {
        // Right-side positions offset the layout by one content width from the left, left-side
        // positions use zero, top positions sit at 20% of the screen height and all others at 80%.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)this.draggableLayout.getLayoutParams();

        String pos = this.position;
        byte index = -1;
        switch(pos) {
            case "bottom_right":
                index = 0;
                break;
            case "top_left":
                index = 1;
                break;
            case "bottom_left":
                index = 2;
                break;
            case "left":
                index = 3;
                break;
            case "right":
                index = 4;
                break;
            case "top_right":
                index = 5;
                break;
            // Any other alignment maps to -1, which matches no case below, so the existing margins
            // are kept.
            default:
                break;
        }

        int topMargin;
        switch(index) {
            // For example, with a 1080 x 2000 screen and a content width of 864, bottom_right and
            // right give a top margin of 1600 and a left margin of 216.
            case 0:
            case 4:
                topMargin = (int)(AssistantSettings.screenHeight * 0.8);
                layoutParams.topMargin = topMargin;
                layoutParams.leftMargin = AssistantSettings.screenWidth - this.contentWidth;
                break;
            case 1:
                topMargin = (int)(AssistantSettings.screenHeight * 0.2);
                layoutParams.topMargin = topMargin;
                layoutParams.leftMargin = 0;
                break;
            case 2:
            case 3:
                topMargin = (int)(AssistantSettings.screenHeight * 0.8);
                layoutParams.topMargin = topMargin;
                layoutParams.leftMargin = 0;
                break;
            case 5:
                topMargin = (int)(AssistantSettings.screenHeight * 0.2);
                layoutParams.topMargin = topMargin;
                layoutParams.leftMargin = AssistantSettings.screenWidth - this.contentWidth;
        }

        this.draggableLayout.setLayoutParams(layoutParams);
    }

    private void animateDraggable(int duration, int startValue, int endValue, AnimationEndListener listener) {
        AnimatorUtils.animateSlide(this.draggableLayout, startValue, endValue, duration, new LinearInterpolator(), listener);
    }

    /**
     * The corners on the docked edge are made square and the two facing the screen keep the
     * radius, so the card looks attached to that edge.
     */
    private void applyCornerRadius(int cornerRadius, String position) {
        this.cardView.setCornerRadius(cornerRadius);
        if (this.isLeftSide(position)) {
            this.cardView.setEnableTopLeftCorner(false);
            this.cardView.setEnableBottomLeftCorner(false);
        } else {
            this.cardView.setEnableTopRightCorner(false);
            this.cardView.setEnableBottomRightCorner(false);
        }

    }

    /**
     * Only top_left, bottom_left and left count as left; every other value, including unknown
     * ones, is treated as the right side.
     */
    private boolean isLeftSide(String position) {
        byte index;
        resolve: {
            switch(position) {
                case "top_left":
                    index = 0;
                    break resolve;
                case "bottom_left":
                    index = 1;
                    break resolve;
                case "left":
                    index = 2;
                    break resolve;
            }
            index = -1;
        }

        switch(index) {
            case 0:
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * Uses the current contentWidth, so onResize must have run for the slide distances to be
     * right.
     */
    private void showWithAnimation(boolean shouldAppear, AnimationEndListener listener) {
        this.showViews();
        // The slide in takes 200 ms and the slide out 150 ms; the listener is called when the
        // slide ends.
        int duration = 150;
        if (shouldAppear) {
            duration = 200;
        }

        // The direction comes from this.position, the alignment as resolved in onTypeChanged.
        if (this.isLeftSide(this.position)) {
            if (shouldAppear) {
                // Left side slides in from fully off screen to 8 px past the edge.
                this.animateDraggable(duration, -this.contentWidth, 8, listener);
            } else {
                // On hide the slide runs from 0 out by a full content width, away from the screen.
                this.animateDraggable(duration, 0, -this.contentWidth, listener);
            }
        } else if (shouldAppear) {
            // The margins already place the card one content width in from the right edge, so the
            // slide is relative to that: from the screen width to 8 px past flush.
            this.animateDraggable(duration, this.contentWidth, 8, listener);
        } else {
            this.animateDraggable(duration, 0, this.contentWidth, listener);
        }

    }

    /**
     * Gives the draggable layout direction code 2 for left-side positions and 3 for the rest,
     * matching the side the card slides out toward.
     */
    private DraggableLayout.SwipeParams createParams(String position) {
        DraggableLayout.SwipeParams params = new DraggableLayout.SwipeParams();
        byte direction;
        if (this.isLeftSide(position)) {
            direction = 2;
        } else {
            direction = 3;
        }

        params.direction = direction;
        return params;
    }

    @Override
    public boolean isCancelable() {
        // Always true, so the card can be dismissed at any time.
        return true;
    }

    @Override
    public void onSwipe(int swipeDirection) {
        // Hands the reported direction straight to the layout's own slide-out.
        this.draggableLayout.slideOut(swipeDirection);
    }

    @Override
    public View getView() {
        return this.draggableLayout;
    }

    /**
     * Registers this presenter as both the completion and the swipe listener, nests the content
     * view in the card and the card in the draggable layout, and leaves everything hidden and
     * marked not shown.
     */
    public void setup(Activity activity, String accessibilityText) {
        this.draggableLayout = (DraggableLayout) AuiEnvironment.getInstance().inflate(R.layout.leap_slide_in_dismiss_layout);
        this.draggableLayout.setCompletionListener(this);
        this.draggableLayout.setSwipeActionListener(this);
        this.cardView = new RoundedCardView(activity);
        this.indicatorView = new ContentView(activity);
        this.cardView.addView(this.indicatorView);
        this.draggableLayout.addView(this.cardView);
        ViewUtils.setViewTag(this.cardView, accessibilityText);
        this.attachContentView(this.indicatorView);
        // The views stay hidden until animateShow calls showViews.
        this.hideViews();
        this.setShown(false);
        this.applyDefaults();
    }

    @Override
    public void animateShow(AnimationEndListener listener) {
        this.showWithAnimation(true, listener);
    }

    @Override
    public void applyDismissAction(DismissAction dismissAction){}

    @Override
    public void applyStyle(Style style) {
        super.applyStyle(style);
        if (style == null) {
            return;
        }

        // Color.parseColor throws IllegalArgumentException for a color string it cannot read.
        this.cardView.setStroke(style.strokeWidth, Color.parseColor(style.strokeColor));
        // A later onResize calls applyCornerRadius, which replaces this radius with half the
        // content height.
        float cornerRadius = this.resolveCornerRadius(style, 8);
        this.cardView.setCornerRadius(cornerRadius);
        float elevation = this.resolveElevation(style, 0);
        this.cardView.setElevation(elevation);
    }

    @Override
    public void onTypeChanged(String alignment) {
        // A null alignment falls back to bottom_right, so position is never null after this call.
        this.position = alignment;
        if (alignment == null) {
            this.position = "bottom_right";
        }

        DraggableLayout.SwipeParams params = this.createParams(this.position);
        this.draggableLayout.setParams(params);
    }

    @Override
    public void animateHide(AnimationEndListener listener) {
        this.showWithAnimation(false, listener);
    }

    @Override
    public void onComplete() {
        // Fires after a completed swipe; nothing is reported when no listener is set.
        if (this.listener != null) {
            this.listener.onUserAction("optOutClick", "swipeToDismiss");
        }

    }

    @Override
    public void onResize(int width, int height) {
        // The width is capped at maxOffset: with a 1080 px screen the cap is 864, so 1000 becomes
        // 864 and 600 stays 600.
        double limit = maxOffset;
        limit = width <= limit ? width : limit;
        this.contentWidth = (int)limit;
        // The margins depend on the new contentWidth, so they are updated only after it is set.
        this.updateMargins();
        this.contentHeight = height;
        this.indicatorView.setSize(this.contentWidth, this.contentHeight);
        // A radius of half the height makes the free end a semicircle; for example, a height of
        // 120 gives a radius of 60.
        this.applyCornerRadius(this.contentHeight / 2, this.position);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)this.draggableLayout.getLayoutParams();
        // The layout's own params are reused when present, and a new pair sized to the content is
        // made otherwise.
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(this.contentWidth, this.contentHeight);
        } else {
            layoutParams.width = this.contentWidth;
            layoutParams.height = this.contentHeight;
        }

        this.draggableLayout.setLayoutParams(layoutParams);
    }
}
