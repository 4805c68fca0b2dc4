/*
 * Keeps an assist arrow aligned with its anchor view while the screen scrolls or redraws.
 * startTracking holds the anchor weakly, records its padded bounds, registers a scroll listener on
 * the flow container and a draw listener on the anchor, and places the arrow at once. Each scroll
 * or draw posts updateTask to a background handler, which recomputes the padded bounds against the
 * host's root view and re-places the arrow only if they moved. stopTracking clears the recorded
 * bounds, drops pending updates and unregisters both listeners; updatePointer stops tracking and
 * reports fresh bounds to the pointer host.
 */
package is.leap.android.aui.feature.assist;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import is.leap.android.aui.f.i.i.ArrowPositionListener;
import is.leap.android.aui.ui.web.HostViewProvider;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.util.AppUtils;

import java.lang.ref.WeakReference;

public class AnchorTracker {

    /**
     * Held weakly so the tracker does not keep the anchor view from being collected.
     */
    private WeakReference<View> anchorRef;
    /**
     * Bounds of the last placement; null makes the next update place the arrow regardless.
     */
    private Rect lastRect;
    private final AppExecutors.ThreadHandler handler;
    private final ArrowPositionListener pointerHost;
    private final HostViewProvider flowHost;

    public AnchorTracker(AppExecutors executors, ArrowPositionListener pointerHost, HostViewProvider flowHost) {
        handler = executors.bgThread();
        this.pointerHost = pointerHost;
        this.flowHost = flowHost;
    }

    public void updatePointer(View flowContainer, View anchor) {
        // Stopping first keeps an already posted update from re-placing the arrow after the new
        // bounds are reported.
        stopTracking();
        if (anchor == null) {
            return;
        }
        Rect padded = ArrowLayout.getPaddedRect(flowContainer, anchor);
        pointerHost.onAnchorBound(padded);
    }

    // Re-places the arrow only when the visible anchor's padded bounds changed
    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            View anchor = findAnchorView();
            // A hidden anchor skips the update and keeps lastRect, so the arrow is re-placed once
            // the anchor reappears with different bounds.
            if (anchor == null || anchor.getVisibility() != View.VISIBLE) {
                return;
            }
            View flowRoot = flowHost.getRootView();
            Rect padded = ArrowLayout.getPaddedRect(flowRoot, anchor);
            if (lastRect != null && lastRect.equals(padded)) {
                return;
            }
            // Stored before placing, so draws that follow with the same bounds are ignored.
            lastRect = padded;
            ArrowLayout.placeArrow(flowHost.getActivity(), flowRoot, anchor, padded, pointerHost);
        }
    };

    public void stopTracking() {
        lastRect = null;
        handler.removeCallbacks(updateTask);
        View flowRoot = flowHost.getRootView();
        if (flowRoot != null) {
            flowRoot.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
        View anchor = findAnchorView();
        if (anchor != null) {
            anchor.getViewTreeObserver().removeOnDrawListener(drawListener);
        }
    }

    public void startTracking(View flowContainer, View anchor, Rect padded) {
        anchorRef = new WeakReference<>(anchor);
        // Seeding with the initial bounds keeps the first draw callback, with unchanged bounds,
        // from placing the arrow a second time.
        lastRect = padded;
        flowContainer.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        if (anchor != null) {
            anchor.getViewTreeObserver().addOnDrawListener(drawListener);
        }
        ArrowLayout.placeArrow(flowHost.getActivity(), flowContainer, anchor, padded, pointerHost);
    }


    private View findAnchorView() {
        return AppUtils.getView(anchorRef);
    }

    private final ViewTreeObserver.OnDrawListener drawListener = new ViewTreeObserver.OnDrawListener() {
        @Override
        public void onDraw() {
            // Posts on every frame drawn; updateTask's bounds comparison keeps this from
            // re-placing the arrow each time.
            handler.post(updateTask);
        }
    };

    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            handler.post(updateTask);
        }
    };


}
