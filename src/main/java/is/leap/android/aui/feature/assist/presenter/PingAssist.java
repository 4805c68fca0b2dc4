/*
 * Shows a ping assist as a single 48 dp RippleView. The view is attached to the host root at
 * construction and centred on the anchor by applyPosition. The ring loop starts in onShown, after
 * the base class has attached and shown the view. The view starts in a default colour, and
 * applyStyle replaces it with the style's background colour when one is given.
 */
package is.leap.android.aui.feature.assist.presenter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import is.leap.android.aui.ui.assist.view.RippleView;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.Style;

import java.util.ArrayList;

/**
 * One ring pulsing over the centre of the anchor, in the style's colour.
 */
public class PingAssist extends ViewPopupBase {
    private final RippleView rippleView;
    private final int size;

    public PingAssist(Activity activity, View rootView, String accessibilityText) {
        super(activity, rootView);
        rippleView = new RippleView(activity);
        // The same value is both the view's side and the ring's full diameter, so a ring grows to
        // fill the view.
        size = ViewUtils.dpToPx(activity, 48);
        rippleView.setWidth(size);
        rippleView.setAnimationTime(1200);
        applyColor("#FF0000");
        ViewUtils.setViewTag(rippleView, accessibilityText);
        attachView();
    }

    private void applyColor(String color) {
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(Color.parseColor(color));
        // One ring per cycle, so the list needs only this one colour.
        rippleView.setRippleCount(1);
        rippleView.setRippleColors(colors);
    }

    @Override
    public View getView() {
        return rippleView;
    }

    @Override
    public void applyStyle(Style style) {
        if (style != null && style.bgColor != null) {
            applyColor(style.bgColor);
        }
    }

    @Override
    public void applyPosition(Rect safeFrame, Rect anchorRect, String alignment) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.TOP | Gravity.START;
        // Example: size 96 px and an anchor centred at (300, 800) give margins 252 and 752, which
        // puts the ring's centre on the anchor's centre.
        params.leftMargin = anchorRect.centerX() - size / 2;
        params.topMargin = anchorRect.centerY() - size / 2;
        rippleView.setLayoutParams(params);
    }

    @Override
    public void applyDismissAction(DismissAction dismissAction) {
    }

    @Override
    public void onShown() {
        super.onShown();
        // startRipple returns early while its animator runs, so showing again does not restart the
        // loop.
        rippleView.startRipple();
    }
}
