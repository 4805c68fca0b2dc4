/*
 * Checks that DraggableLayout reports a swipe only when a slow drag covers enough distance. Each
 * dragLeft call builds a fresh activity holding a 300 by 100 layout with one child, sets the swipe
 * direction parameter to 2, and feeds a down, four moves and an up through dispatchTouchEvent,
 * while the listener collects reported directions in the shared swipes list.
 */
package is.leap.android.aui.ui.assist.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DraggableLayoutTest {

    /**
     * Shared by both drags in one test, so the second assertion also proves the first drag added
     * nothing.
     */
    private final List<Integer> swipes = new ArrayList<>();

    /** A slow drag (long pauses, so no fling) of the child by dx, released where it stops. */
    private void dragLeft(int dx) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DraggableLayout layout = new DraggableLayout(activity);
        layout.addView(new View(activity), new ViewGroup.LayoutParams(300, 100));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(layout, new ViewGroup.LayoutParams(300, 100));
        // Measure and layout are run by hand so the layout and child have their 300 by 100 bounds
        // before the touches arrive.
        layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 300, 100);
        DraggableLayout.SwipeParams params = new DraggableLayout.SwipeParams();
        params.direction = 2;
        layout.setParams(params);
        layout.setSwipeActionListener(new DraggableLayout.SwipeActionListener() {
            @Override
            public void onSwipe(int direction) {
                swipes.add(direction);
            }
        });
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 50, 0));
        // Four equal steps one second apart; for dx 60 the finger goes 250, 235, 220, 205, 190 and
        // the up lands at 190.
        for (int step = 1; step <= 4; step++) {
            t += 1000;
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 250 - dx * step / 4f, 50, 0));
        }
        t += 1000;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 250 - dx, 50, 0));
    }

    @Test
    public void slowLeftSwipeReportsOnlyPastTheThreshold() {
        // A 60 px drag, a fifth of the width, must report nothing; a 250 px drag, from x 250 to 0,
        // must report direction 2 exactly once.
        dragLeft(60);
        assertEquals("[]", swipes.toString());
        dragLeft(250);
        assertEquals("[2]", swipes.toString());
    }
}
