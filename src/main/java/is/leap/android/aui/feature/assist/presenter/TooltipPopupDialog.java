/*
 * Shows a finger-guide view over a tracked view: setup builds and attaches it, applyPosition
 * centers a 100 dp square on the hint rect, onShown shows it, and dismissDialog and onStop hide it
 * only while it is visible.
 */
package is.leap.android.aui.feature.assist.presenter;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import is.leap.android.aui.AuiEnvironment;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.ui.assist.view.FingerGuideView;
import is.leap.android.core.data.model.DismissAction;

/**
 * Dialog which tracks view and shows tooltip
 */
public class TooltipPopupDialog extends ViewPopupBase {
    private FingerGuideView tooltipView;

    public TooltipPopupDialog(Activity activity, View inputView, String accessibilityText) {
        super(activity, inputView);

        setup(activity, accessibilityText);
    }

    @Override
    public void applyDismissAction(DismissAction dismissAction) {
    }

    public void setup(Activity activity, String accessibilityText) {
        // Built from the AuiEnvironment context, and before dismissDialog, whose override reads
        // its visibility.
        tooltipView = new FingerGuideView(AuiEnvironment.getInstance().getContext());

        dismissDialog(false);
        attachView();

        // Aligns tooltip
        ViewUtils.setViewTag(tooltipView, accessibilityText);
    }

    @Override
    public void applyPosition(Rect inputViewRect, Rect hintRect, String alignment) {
        // Tooltip view is 100dp square, centered on the hint rect
        int size = ViewUtils.dpToPx(getContext(), 100);

        // Fresh params on each call, e.g. 100 dp = 200 px at 2x density with center (500, 800)
        // gives top 700 and left 400.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);

        params.topMargin = hintRect.centerY() - (size / 2);
        params.leftMargin = hintRect.centerX() - (size / 2);
        params.gravity = Gravity.TOP | Gravity.START;

        tooltipView.setLayoutParams(params);
    }

    @Override
    public void dismissDialog(boolean animate) {
        super.dismissDialog(animate);

        // hide runs only for a visible view, so a view that is not visible is left as it is.
        if(tooltipView.getVisibility() != View.VISIBLE) {
            return;
        }

        tooltipView.hide();
    }

    @Override
    public View getView() {
        return tooltipView;
    }

    @Override
    public void onStop() {
        super.onStop();

        if(tooltipView.getVisibility() != View.VISIBLE) {
            return;
        }

        tooltipView.hide();
    }

    @Override
    public void onShown() {
        super.onShown();

        // Shows tooltip view
        tooltipView.show();
    }
}
