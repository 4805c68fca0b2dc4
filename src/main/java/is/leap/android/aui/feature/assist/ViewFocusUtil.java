/*
 * Focus and bounds helpers for placing assists: the area an anchor is measured against, a vertical
 * room check, and focusing the first EditText in a view tree.
 */
package is.leap.android.aui.feature.assist;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import is.leap.android.aui.util.ViewUtils;

public class ViewFocusUtil {

    /**
     * The whole display when the view is the window root, otherwise the view's own padded bounds.
     */
    public static Rect getFocusRect(Activity activity, View view) {
        return ViewUtils.isWindowRoot(activity, view) ? ViewUtils.getDisplayRect(activity) : getViewBounds(view);
    }

    /**
     * The anchor's vertical middle, less the toolbar height, must fit within rootViewRect's
     * height; top 1500, height 100 and toolbar 150 give 1400, which fails against a height of
     * 1200.
     */
    public static boolean hasEnoughSpace(Rect anchorRect, Rect rootViewRect, int toolbarHeight) {
        int halfAnchorHeight = anchorRect.height() / 2;
        int requiredHeight = anchorRect.top + halfAnchorHeight - toolbarHeight;

        int availableHeight = rootViewRect.height();
        return requiredHeight <= availableHeight;
    }

    /**
     * Depth-first in child order; stops at the first EditText found and returns whether one was
     * focused.
     */
    public static boolean focusFirstEditText(View rootView) {
        if (rootView == null) {
            return false;
        }
        if (rootView instanceof EditText) {
            requestEditFocus(rootView);
            return true;
        } else if (rootView instanceof ViewGroup) {
            ViewGroup viewGroup = ((ViewGroup) rootView);
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (focusFirstEditText(viewGroup.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Making the view focusable in touch mode first lets requestFocus succeed while the device is
     * in touch mode.
     */
    private static void requestEditFocus(View view) {
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    /**
     * Uses layout positions in the parent and takes padding off the right and bottom edges only;
     * left 0, right 1080 and 16 px padding each side give right 1048.
     */
    public static Rect getViewBounds(View view) {
        return new Rect(view.getLeft(), view.getTop(),
                view.getRight() - view.getPaddingRight() - view.getPaddingLeft(),
                view.getBottom() - view.getPaddingTop() - view.getPaddingBottom());
    }
}
