/*
 * Geometry for the assist arrow: turns view and web-page coordinates into window rects, sizes the
 * arrow band at the bottom of the screen and sorts an anchor against the visible focus area.
 * placeArrow combines these and reports each anchor to an ArrowPositionListener, as in bound or as
 * out of bound with a direction and position code.
 */
package is.leap.android.aui.feature.assist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import is.leap.android.aui.AuiEnvironment;
import is.leap.android.aui.f.i.i.ArrowPositionListener;
import is.leap.android.aui.config.AssistantSettings;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.LeapCoreCache;

import org.json.JSONObject;

public class ArrowLayout {

    // 3: anchor lies mostly below the focus area, 2: mostly above it, 1: inside it
    private static int getArrowDirection(Rect anchorRect, Rect focusRect) {
        // With anchor top 1800 and height 100, 1800 + 60 = 1860; against a focus bottom of 1850
        // that gives 3, and against a focus bottom of 1900 the second test decides.
        if ((anchorRect.top + anchorRect.height() * 0.6) > focusRect.bottom) {
            return 3;
        } else if ((anchorRect.bottom - anchorRect.height() * 0.4) < focusRect.top) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * A 50 dp high band inset 8 dp from both sides, whose bottom sits arrowBottomMargin plus the
     * bottom inset above screenHeight; for screenHeight 2300, a 110 px margin and zero inset,
     * bottom is 2190.
     */
    public static Rect createArrowBounds(int screenWidth, int screenHeight, int arrowBottomMargin){
        Rect rect = new Rect();
        Context context = AuiEnvironment.getInstance().getContext();
        int leftMargin = ViewUtils.dpToPx(context, 8);
        int arrowHeight = ViewUtils.dpToPx(context, 50);
        rect.left = leftMargin;
        int bottomMargin = (int) (arrowBottomMargin + AssistantSettings.getBottomInset(context));
        rect.bottom = screenHeight - bottomMargin;
        rect.top = rect.bottom-arrowHeight;
        rect.right = screenWidth - leftMargin;
        return rect;
    }

    /**
     * A null view gives an empty rect; scaleX and scaleY are applied to width and height, so a 200
     * px view at scale 0.5 spans 100 px.
     */
    private static Rect getWindowRect(View view) {
        Rect rect = new Rect();
        if (view == null) {
            return rect;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int left = location[0];
        int top = location[1];
        int right = left + ((int)(view.getWidth() * view.getScaleX()));
        int bottom = top + ((int)(view.getHeight() * view.getScaleY()));
        rect = new Rect(left, top, right, bottom);
        return rect;
    }

    /**
     * Shifts every edge by the host's left and top padding, so the size is unchanged; hostView
     * must be non-null whenever rootView is.
     */
    public static Rect getPaddedRect(View hostView, View rootView) {
        if (rootView == null) {
            return null;
        } else {
            Rect rect = getWindowRect(rootView);
            Rect newRect = new Rect();
            int horizontalPadding = hostView.getPaddingLeft();
            int verticalPadding = hostView.getPaddingTop();
            newRect.left = rect.left - horizontalPadding;
            newRect.top = rect.top - verticalPadding;
            newRect.right = rect.right - horizontalPadding;
            newRect.bottom = rect.bottom - verticalPadding;
            return newRect;
        }
    }

    /**
     * Missing keys count as 0, and values are truncated to int before being multiplied by the web
     * view scale.
     */
    public static Rect parseRectJson(JSONObject rectData, int[] offset) {
        if (rectData == null) {
            return null;
        } else {
            Rect rect = new Rect();
            float scale = LeapCoreCache.webViewScale;
            int left = (int)rectData.optDouble("left", 0);
            int top = (int)rectData.optDouble("top", 0);
            int right = (int)rectData.optDouble("right", 0);
            int bottom = (int)rectData.optDouble("bottom", 0);
            rect.left = (int)(left * scale);
            // Only offset[1] is added, and only to the vertical edges; top 100 at scale 2.5 with
            // offset[1] 300 gives 550. offset needs at least two elements.
            rect.top = (int)(top * scale) + offset[1];
            rect.right = (int)(right * scale);
            rect.bottom = (int)(bottom * scale) + offset[1];
            return rect;
        }
    }

    /**
     * Returns without calling the listener when activity, focus rect or anchor rect is missing.
     */
    public static void placeArrow(Activity activity, View rootView, View outboundView, Rect anchorRect, ArrowPositionListener listener) {
        if (activity == null) {
            return;
        }
        Rect focusRect = ViewFocusUtil.getFocusRect(activity, rootView);
        if (focusRect == null || anchorRect == null) {
            return;
        }
        // With the keyboard up under adjustResize the focus area becomes the root view's own
        // bounds and a native anchor is measured again.
        if (ViewUtils.isKeyboardVisible(activity)) {
            if (ViewUtils.isAdjustResize(ViewUtils.getSoftInputMode(activity))) {
                // A web anchor has no outbound view; its rect, just read off the page, is kept.
                if (outboundView != null) {
                    anchorRect = getGlobalRelativeRect(rootView, outboundView);
                }
                focusRect = ViewFocusUtil.getViewBounds(rootView);
            }
            // An anchor whose middle, less the toolbar height, lies below the focus height is
            // reported out of bound with direction 3 and position code 1.
            if (!ViewFocusUtil.hasEnoughSpace(anchorRect, focusRect, AssistantSettings.getToolbarHeight(activity))) {
                listener.onOutBound(3, 1, anchorRect);
                return;
            }
        }
        // Otherwise position code 2 is used for out-of-bound anchors, with the direction worked
        // out above.
        int direction = ArrowLayout.getArrowDirection(anchorRect, focusRect);
        if (direction == 1) {
            listener.onInBound(anchorRect);
        } else {
            listener.onOutBound(direction, 2, anchorRect);
        }
    }

    /**
     * The bound view's global visible rect, shifted by the host's left and top padding; a null
     * bound view gives null.
     */
    public static Rect getGlobalRelativeRect(View hostView, View boundView) {
        if (boundView == null) {
            return null;
        } else {
            Rect rect = new Rect();
            boundView.getGlobalVisibleRect(rect);
            int startCutoff = hostView.getPaddingLeft();
            int topCutoff = hostView.getPaddingTop();
            rect.left = rect.left - startCutoff;
            rect.top = rect.top - topCutoff;
            rect.right = rect.right - startCutoff;
            rect.bottom = rect.bottom - topCutoff;
            return rect;
        }
    }
}
