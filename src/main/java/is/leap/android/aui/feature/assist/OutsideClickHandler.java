package is.leap.android.aui.feature.assist;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Brings an anchor lying outside its scrolling container's visible part back into view. While
 * the container scrolls, the arrow is kept hidden.
 */
public class OutsideClickHandler {

    /**
     * Returns true when a scroll was started. The app bar, if any, covers the top of the
     * container, so the visible part starts below it.
     */
    public static boolean handle(Activity activity, Rect anchorRect, View scrollView, View appBar,
                                 final ClickOutsideListener listener) {
        if (activity == null || anchorRect == null || scrollView == null) {
            return false;
        }
        Rect visible = new Rect();
        // Returns false when no part of the container is on screen.
        if (!scrollView.getGlobalVisibleRect(visible)) {
            return false;
        }
        if (appBar != null) {
            Rect barRect = new Rect();
            if (appBar.getGlobalVisibleRect(barRect)) {
                // For example, with the container top at 200 and the bar bottom at 320, the
                // visible part starts at 320.
                visible.top = Math.max(visible.top, barRect.bottom);
            }
        }
        // An anchor wholly inside the visible part needs no scroll.
        if (anchorRect.top >= visible.top && anchorRect.bottom <= visible.bottom) {
            return false;
        }
        // Centres the anchor: centerY 1500 against a visible centre of 900 gives scrollBy(0, 600).
        int dy = anchorRect.centerY() - visible.centerY();
        listener.onArrowSuppressed();
        scrollView.scrollBy(0, dy);
        // Posted, so the arrow returns only after the queued work following the scroll has run.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                listener.onArrowAllowed();
            }
        });
        return true;
    }

    public interface ClickOutsideListener {
        void onArrowSuppressed();

        void onArrowAllowed();
    }
}
