package is.leap.android.aui.feature.assist.presenter;

import android.app.Activity;
import android.view.View;

/**
 * Tooltip: the label's card of web content placed on the anchor, shown with the pointer that the
 * TOOLTIP type has and the label has not.
 */
public class TooltipAssist extends TooltipPresenter {
    /**
     * All behaviour comes from TooltipPresenter; this type only gives the tooltip its own class.
     */
    public TooltipAssist(Activity activity, View rootView, String accessibilityText) {
        super(activity, rootView, accessibilityText);
    }
}
