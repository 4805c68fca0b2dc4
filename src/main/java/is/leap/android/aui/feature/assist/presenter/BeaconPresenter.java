/*
 * Shows a beacon: a pulsing ripple view pinned to a corner, edge or centre of an anchor rect.
 * Construction builds the ripple, hides it, attaches it and gives it a default colour and size.
 * applyStyle then replaces the colour and size from the bound style and extra props. applyPosition
 * turns the alignment string into top and left margins that centre the ripple on the chosen point,
 * and onShown starts the ripple after show has prepared it.
 */
package is.leap.android.aui.feature.assist.presenter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.ui.assist.view.RippleView;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.ExtraProps;
import is.leap.android.core.data.model.Style;

import java.util.ArrayList;

public class BeaconPresenter extends ViewPopupBase {
    /**
     * Side length of the ripple view in pixels; 18 dp until applyStyle reads the beaconRippleSize
     * extra prop.
     */
    private int rippleSize;
    private RippleView rippleView;

    public BeaconPresenter(Activity activity, View view, String accessibilityText) {
        super(activity, view);
        initView(activity, accessibilityText);
    }

    public void initView(Activity activity, String accessibilityText) {
        this.rippleView = new RippleView(getContext());
        setShown(false);
        attachView();
        setupRipple();
        ViewUtils.setViewTag(this.rippleView, accessibilityText);
    }

    private void setupRipple() {
        // Red by default, until a style supplies bgColor.
        applyRippleColor("#FF0000");
        this.rippleView.setAlpha(1.0f);
        this.rippleSize = ViewUtils.dpToPx(getContext(), 18.0f);
    }

    private void applyRippleColor(String color) {
        ArrayList<Integer> colors = new ArrayList<>();
        // Color.parseColor throws IllegalArgumentException on text it cannot parse, so any colour
        // passed here, style.bgColor included, must be in a form it accepts.
        Integer rippleColor = Integer.valueOf(Color.parseColor(color));
        // Both ripples get the same colour, one entry for each of the 2 ripples set below.
        colors.add(rippleColor);
        colors.add(rippleColor);
        this.rippleView.setRippleCount(2);
        this.rippleView.setRippleColors(colors);
    }

    @Override
    public void applyStyle(Style style) {
        if (style != null) {
            applyRippleColor(style.bgColor);
            ExtraProps extraProps = getExtraProps();
            if (extraProps != null) {
                // A beaconRippleSize of zero or less falls back to 18 dp; with no extra props at
                // all, the earlier size is kept.
                int rippleSizeDp = extraProps.getIntProp("beaconRippleSize");
                if (rippleSizeDp <= 0) {
                    rippleSizeDp = 18;
                }
                this.rippleSize = ViewUtils.dpToPx(getContext(), rippleSizeDp);
            }
            // Size, animation time and delay are applied only when a style is present.
            this.rippleView.setWidth(this.rippleSize);
            this.rippleView.setAnimationTime(2500);
            this.rippleView.setDelayTime(350);
        }
    }

    @Override
    public void applyPosition(Rect safeFrame, Rect anchorRect, String alignment) {
        // Existing params are reused so the view keeps its other settings; when the view has none,
        // new ones are made square at rippleSize.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.rippleView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(this.rippleSize, this.rippleSize);
        } else {
            layoutParams.width = this.rippleSize;
            layoutParams.height = this.rippleSize;
        }
        // Every margin subtracts half the size, so the ripple's centre lands on the chosen point.
        // For example, with rippleSize 36 and an anchor of left 100, top 200, right 300, bottom
        // 260, bottom_right gives topMargin 260-18=242 and leftMargin 300-18=282.
        int halfSize = this.rippleSize / 2;
        int c;
        // The alignment string is first mapped to a case number. An unknown string maps to -1,
        // which matches no case below and leaves the margins untouched.
        switch (alignment) {
            case "bottom_right":
                c = 0;
                break;
            case "bottom_center":
                c = 1;
                break;
            case "left_center":
                c = 2;
                break;
            case "bottom":
                c = 3;
                break;
            case "center":
                c = 4;
                break;
            case "top_center":
                c = 5;
                break;
            case "top_left":
                c = 6;
                break;
            case "bottom_left":
                c = 7;
                break;
            case "top":
                c = 8;
                break;
            case "left":
                c = 9;
                break;
            case "right":
                c = 10;
                break;
            case "top_right":
                c = 11;
                break;
            case "right_center":
                c = 12;
                break;
            default:
                c = -1;
                break;
        }
        switch (c) {
            case 0:
                layoutParams.topMargin = anchorRect.bottom - halfSize;
                layoutParams.leftMargin = (anchorRect.left + anchorRect.width()) - halfSize;
                break;
            case 1:
            // bottom and bottom_center share the middle point of the bottom edge.
            case 3:
                layoutParams.topMargin = anchorRect.bottom - halfSize;
                layoutParams.leftMargin = anchorRect.centerX() - halfSize;
                break;
            case 2:
                layoutParams.topMargin = anchorRect.centerY() - halfSize;
                layoutParams.leftMargin = anchorRect.left - halfSize;
                break;
            case 4:
                layoutParams.topMargin = anchorRect.centerY() - halfSize;
                layoutParams.leftMargin = anchorRect.centerX() - halfSize;
                break;
            case 5:
            // top_center and top share the middle point of the top edge.
            case 8:
                layoutParams.topMargin = anchorRect.top - halfSize;
                layoutParams.leftMargin = anchorRect.centerX() - halfSize;
                break;
            case 6:
            // top_left and left both use the top-left corner.
            case 9:
                layoutParams.topMargin = anchorRect.top - halfSize;
                layoutParams.leftMargin = anchorRect.left - halfSize;
                break;
            case 7:
                layoutParams.topMargin = (anchorRect.top + anchorRect.height()) - halfSize;
                layoutParams.leftMargin = anchorRect.left - halfSize;
                break;
            case 10:
            // right and top_right both use the top-right corner.
            case 11:
                layoutParams.topMargin = anchorRect.top - halfSize;
                layoutParams.leftMargin = (anchorRect.left + anchorRect.width()) - halfSize;
                break;
            case 12:
                layoutParams.topMargin = anchorRect.centerY() - halfSize;
                layoutParams.leftMargin = (anchorRect.left + anchorRect.width()) - halfSize;
                break;
        }
        // Setting the params again makes the new size and margins take effect.
        this.rippleView.setLayoutParams(layoutParams);
    }

    @Override
    public View getView() {
        return this.rippleView;
    }

    @Override
    public void applyDismissAction(DismissAction dismissAction) {

    }

    @Override
    public void show() {
        super.show();
        // Prepared after the base show, so the ripple is ready when onShown starts it.
        this.rippleView.prepareRipple();
    }

    @Override
    public void onShown() {
        super.onShown();
        // Posted to the view, so startRipple runs from the view's message queue after the current
        // work rather than inside onShown.
        this.rippleView.post(new Runnable() {
            @Override
            public final void run() {
                BeaconPresenter.this.rippleView.startRipple();
            }
        });
    }
}
