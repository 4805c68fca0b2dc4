/*
 * Lets a child be dragged along one axis chosen by SwipeParams. On release it either reports a
 * swipe to close or settles the child back at its resting edges, while slideOut separately
 * animates the whole layout off screen and then notifies the completion listener. Touches reach a
 * ViewDragHelper both while intercepting and while handling events, and computeScroll drives the
 * settle animation frame by frame. Directions are 0 up, 1 down, 2 left and 3 right, and setParams
 * must be called before the first drag because every drag callback reads params.
 */
package is.leap.android.aui.ui.assist.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import is.leap.android.aui.config.AssistantSettings;
import is.leap.android.aui.f.i.i.AnimationEndListener;

public class DraggableLayout extends FrameLayout {
    private ViewDragHelper dragHelper;
    private int minFlingVelocity;
    private CompletionListener completionListener;
    private SwipeParams params;
    private SwipeActionListener swipeActionListener;

    public DraggableLayout(final Context context) {
        super(context);
        init(context);
    }

    public DraggableLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DraggableLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        DragCallback callback = new DragCallback();
        // a sensitivity of 1/8 scales the drag helper's touch slop by eight
        this.dragHelper = ViewDragHelper.create(this, 0.125F, callback);
        this.minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        this.dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this layout, so the helper sees
        // each move and the release.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // Events are fed to the helper before children see them, while the choice to intercept is
        // left to FrameLayout's default.
        this.dragHelper.processTouchEvent(event);
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public void computeScroll() {// needed for automatic settling.
        super.computeScroll();
        // Moves the settling view one frame; another frame is asked for while it still settles.
        if (this.dragHelper.continueSettling(true))
            ViewCompat.postInvalidateOnAnimation(this);
    }

    public void setParams(final SwipeParams params) {
        this.params = params;
    }

    /**
     * Vertical slides run 200ms from the current translation to twice the screen height away.
     * Horizontal ones run 300ms from a fixed start: 0 to -width for left, and screenWidth - width
     * to screenWidth for right. The completion listener fires when the animation ends.
     */
    public void slideOut(int direction) {
        Property<View, Float> property = null;
        float[] values;
        long duration = 200;
        if (direction == 1) { // down
            property = TRANSLATION_Y;
            values = new float[]{AssistantSettings.screenHeight * 2};
        } else if (direction == 0) { // up
            property = TRANSLATION_Y;
            values = new float[]{-AssistantSettings.screenHeight * 2};
        } else if (direction == 2) { // left
            property = TRANSLATION_X;
            values = new float[]{0.0F, -getWidth()};
            duration = 300;
        } else if (direction == 3) { // right
            property = TRANSLATION_X;
            values = new float[]{AssistantSettings.screenWidth - getWidth(), AssistantSettings.screenWidth};
            duration = 300;
        } else {
            duration = 0;
            values = null;
        }
        ObjectAnimator valueAnimator = ObjectAnimator.ofFloat(this, property, values);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (completionListener != null) {
                    completionListener.onComplete();
                }
            }
        });
        valueAnimator.start();
    }

    public void setCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
    }

    public void setSwipeActionListener(SwipeActionListener listener) {
        this.swipeActionListener = listener;
    }

    public interface CompletionListener {
        void onComplete();
    }

    public interface SwipeActionListener {
        void onSwipe(int direction);
    }

    /**
     * Direction uses the same 0 to 3 codes; horizontalEdge and verticalEdge are the resting left
     * and top that the child is clamped to and settled back at.
     */
    public static class SwipeParams {
        public int direction;
        public int verticalEdge = 0;
        public int horizontalEdge = 0;
    }

    public class DragCallback extends ViewDragHelper.Callback {
        private DragCallback() {}

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Any child may be captured, whatever pointer touched it.
            return true;
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            boolean trigger_close = false;
            switch (params.direction) {
                case 2: // left
                    // xvel is negative in a leftward fling: such a fling closes on any leftward
                    // offset, while a slow release closes only once the right edge is left of
                    // width / 3.
                    int maxSlideLeft = xvel < -minFlingVelocity ? getWidth() : getWidth() / 3;
                    if (releasedChild.getRight() >= maxSlideLeft) {
                        trigger_close = false;
                    } else {
                        trigger_close = true;
                    }
                    break;
                case 3: // right
                    // For example, with width 900 a rightward fling closes once left passes 150,
                    // and a slow release once it passes 300.
                    int maxSlideRight = xvel > minFlingVelocity ? getWidth() / 6 : getWidth() / 3;
                    if (releasedChild.getLeft() <= maxSlideRight) {
                        trigger_close = false;
                    } else {
                        trigger_close = true;
                    }
                    break;
                case 0: // up
                    // A release moving fast in either vertical direction raises the bar to half
                    // the height: with height 1200 it closes once bottom is above 600, but a slow
                    // release closes only once bottom is above 400.
                    int maxSlideUp = Math.abs(yvel) < minFlingVelocity ? getHeight() / 3 : getHeight() / 2;
                    if (releasedChild.getBottom() >= maxSlideUp) {
                        trigger_close = false;
                    } else {
                        trigger_close = true;
                    }
                    break;
                case 1: // down
                    // A downward fling lowers the bar to a third: with height 1200 it closes once
                    // top passes 400, and otherwise once it passes 600.
                    int maxSlideDown = yvel > minFlingVelocity ? getHeight() / 3 : getHeight() / 2;
                    if (releasedChild.getTop() <= maxSlideDown) {
                        trigger_close = false;
                    } else {
                        trigger_close = true;
                    }
                    break;
                default:
                    break;
            }
            // When closing, the child is left where it was released; with no swipe listener it
            // settles back even past the threshold.
            if (trigger_close && swipeActionListener != null) {
                swipeActionListener.onSwipe(params.direction);
                return;
            }
            // settle the captured view back at the resting edges
            dragHelper.settleCapturedViewAt(params.horizontalEdge, params.verticalEdge);
            // The invalidate starts the computeScroll loop that runs the settle animation.
            DraggableLayout.this.invalidate();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // ViewDragHelper checks touch slop only on an axis whose drag range is above zero, so
            // with horizontalEdge 0 a vertical swipe is captured on vertical movement alone.
            return params.direction == 2 ||
                    params.direction == 3 ?
                    getWidth() : params.horizontalEdge;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return child.getHeight();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Vertical swipes pin the child at horizontalEdge. Left swipes stop it moving right of
            // 0, and right swipes stop it moving left of 0. Any other code leaves left as dragged.
            switch (params.direction) {
                case 0:
                case 1:
                    return params.horizontalEdge;
                case 2:
                    if (left > 0) {
                        return 0;
                    }
                    break;
                case 3:
                    if (left < 0) {
                        return 0;
                    }
                    break;
            }
            return left;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Up swipes never let top exceed verticalEdge, so the child moves only upward from it.
            // Down swipes never let top fall below it, and horizontal swipes pin top at 0.
            switch (params.direction) {
                case 0:
                    return Math.min(top, params.verticalEdge);
                case 1:
                    return Math.max(top, params.verticalEdge);
            }
            return 0;
        }
    }
}
