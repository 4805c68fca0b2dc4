/*
 * Draws a tooltip as a small rounded card wrapping the content view, placed around an anchor
 * rectangle. onResize stores the card's size, and applyPosition turns a position name into margins
 * that centre the card on one of the anchor's corners, edge midpoints or its centre. Showing
 * scales the card up from zero and hiding scales it back down. Until onResize runs, the width is 0
 * and the height is the 16 dp set in setupCard.
 */
package is.leap.android.aui.feature.assist.presenter;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import is.leap.android.aui.view.widget.ContentView;
import is.leap.android.aui.overlay.content.card.RoundedCardView;
import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.util.AnimatorUtils;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.Style;

public class TooltipPresenter extends BaseOverlayPresenter {

    private RoundedCardView cardView;

    private ContentView contentView;

    /**
     * Read by applyPosition. Its only assignment is in onResize.
     */
    private int width;

    private int height;

    public TooltipPresenter(Activity activity, View anchor, String source) {
        super(activity, anchor);
        init(activity, source);
    }

    private void showViews() {
        cardView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.VISIBLE);
    }

    private void setupCard(){
        cardView.setAlpha(1.0f);
        // This fixed colour is set after applyDefaults, so it replaces any background that
        // applyDefaults set.
        cardView.setBackgroundColor(Color.parseColor("#109A0D"));
        height = ViewUtils.dpToPx(getContext(), 16);
    }

    public void init(Activity activity, String source) {
        // The views must exist before they can be tagged or attached, so createViews runs first.
        createViews(getContext());
        ViewUtils.setViewTag(cardView, source);
        attachContentView(contentView);

        hideViews();
        setShown(false);
        applyDefaults();
        setupCard();
    }

    public void createViews(Context context) {
        cardView = new RoundedCardView(context);
        contentView = new ContentView(context);
        cardView.addView(contentView);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        // This centres the content inside the card. It relies on the card handing back FrameLayout
        // params once the child is added.
        layoutParams.gravity = Gravity.CENTER;
        contentView.setLayoutParams(layoutParams);
    }

    @Override
    public void animateShow(final AnimationEndListener listener) {
        showViews(); // Set ContentView and RoundedCardView visible.
        // The scale is reset to 0 before the animator starts, so the card grows from nothing even
        // if it was left at full size.
        cardView.setScaleX(0);
        cardView.setScaleY(0);
        Animator expand = AnimatorUtils.scaleAnimator(cardView, 0, 1, 0, 1, 40, null, 0,
                new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The end scale is set again so the card is left exactly at full size.
                        cardView.setScaleX(1);
                        cardView.setScaleY(1);
                        if(listener != null)
                            listener.onAnimationEnd(animation);
                    }
                });
        expand.start();
    }

    @Override
    public void applyDismissAction(DismissAction dismissAction) {
        // Do nothing
    }

    @Override
    public void applyStyle(Style style) {
        // Unlike the notification, the base style is applied even when style is null. Only the
        // card-specific settings are skipped.
        super.applyStyle(style);
        if(style == null)
            return;

        cardView.setStroke(style.strokeWidth, Color.parseColor(style.strokeColor));
        float cornerRadius = resolveCornerRadius(style, 4);
        cardView.setCornerRadius(cornerRadius);
        float elevation = resolveElevation(style, 0);
        cardView.setElevation(elevation);
    }

    @Override
    public void applyPosition(Rect mainRect, Rect anchor, String position) {
        super.applyPosition(mainRect, anchor, position);

        // A hidden tooltip keeps its current params. It is placed the next time this runs while
        // shown.
        if(!shown)
            return;

        FrameLayout.LayoutParams cardLayoutParams = (FrameLayout.LayoutParams) cardView.getLayoutParams();
        cardLayoutParams.width = width;
        cardLayoutParams.height = height;

        if(position == null) // Default.
            position = "bottom_center";

        // Each case centres the card on an anchor point by subtracting half the size. For example,
        // take anchor (left 100, top 200, right 300, bottom 260) with a card of 80×16.
        // "bottom_center" gives top margin 260−8 = 252 and left margin 200−40 = 160. A name that
        // matches no case leaves the old margins in place.
        switch (position) {
            case "top_center":
            case "top":
                cardLayoutParams.topMargin = anchor.top - (height/2);
                cardLayoutParams.leftMargin = anchor.centerX() - (width/2);
                break;

            case "bottom_right":
                cardLayoutParams.topMargin = anchor.bottom - (height/2);
                cardLayoutParams.leftMargin = anchor.right - (width/2);
                break;

            case "bottom_left":
                cardLayoutParams.topMargin = anchor.bottom - (height/2);
                cardLayoutParams.leftMargin = anchor.left - (width/2);
                break;

            case "bottom_center":
            case "bottom":
                cardLayoutParams.topMargin = anchor.bottom - (height/2);
                cardLayoutParams.leftMargin = anchor.centerX() - (width/2);
                break;

            case "top_left":
            case "left":
                cardLayoutParams.topMargin = anchor.top - (height/2);
                cardLayoutParams.leftMargin = anchor.left - (width/2);
                break;

            case "center":
                cardLayoutParams.topMargin = anchor.centerY() - (height/2);
                cardLayoutParams.leftMargin = anchor.centerX() - (width/2);
                break;

            case "top_right":
            case "right":
                cardLayoutParams.topMargin = anchor.top - (height/2);
                cardLayoutParams.leftMargin = anchor.right - (width/2);
                break;

            case "right_center":
                cardLayoutParams.topMargin = anchor.centerY() - (height/2);
                cardLayoutParams.leftMargin = anchor.right - (width/2);
                break;

            case "left_center":
                cardLayoutParams.topMargin = anchor.centerY() - (height/2);
                cardLayoutParams.leftMargin = anchor.left - (width/2);
                break;
        }

        cardView.setLayoutParams(cardLayoutParams);
    }

    @Override
    public void animateHide(final AnimationEndListener listener) {
        // The views are made visible first, so the shrink can be seen even if they were hidden.
        showViews();
        cardView.setScaleX(1);
        cardView.setScaleY(1);
        Animator shrink = AnimatorUtils.scaleAnimator(cardView, 1, 0, 1, 0, 40, null, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cardView.setScaleX(0);
                cardView.setScaleY(0);
                if(listener != null)
                    listener.onAnimationEnd(animation);
            }
        });
        shrink.start();
    }

    /**
     * A shown card is placed again at its anchor with the new size.
     */
    @Override
    public void onResize(int width, int height) {
        // The stored size is reused by applyPosition for the margin maths.
        this.width = width;
        this.height = height;

        contentView.setSize(this.width, this.height);

        FrameLayout.LayoutParams cardLayoutParams = (FrameLayout.LayoutParams) cardView.getLayoutParams();
        // The card is never added to a parent here, so it may have no layout params yet. In that
        // case new params with the stored size are created.
        if(cardLayoutParams == null){
            cardLayoutParams = new FrameLayout.LayoutParams(this.width, this.height);
        } else {
            cardLayoutParams.width = this.width;
            cardLayoutParams.height = this.height;
        }

        cardView.setLayoutParams(cardLayoutParams);
        applyLastPosition();
    }

    @Override
    public View getView() {
        // The card is the root that the host adds to the screen.
        return cardView;
    }
}
