package is.leap.android.aui.ui.assist.view;

import a.h.b.a_2;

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

import is.leap.android.aui.config.AssistantSettings;
import is.leap.android.aui.f.i.i.AnimationEndListener;

/**
 * Frame layout whose child can be dragged along one axis chosen by SwipeParams.direction (0 up, 1
 * down, 2 left, 3 right). On release it either reports a swipe or animates the child back to the
 * resting edges held in params.
 */
public class DraggableLayout extends FrameLayout {
    private a.h.b.a_2 dragHelper;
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

    /**
     * Every constructor funnels here, so the drag helper and fling threshold are always set before
     * the first touch event arrives.
     */
    private void init(Context context) {
        DragCallback callback = new DragCallback();
        a_2 helper = new a_2(getContext(), this, callback);
        // scale the drag helper's touch slop by eight
        helper.b_4 = (int) (8.0F * helper.b_4);
        this.dragHelper = helper;
        this.minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Always consuming the event keeps the following move and up events arriving here, so the
        // helper sees the whole gesture.
        this.dragHelper.i(event);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // The helper watches intercepted events too, but the parent's own decision is returned, so
        // touches still reach the children until a drag is captured.
        this.dragHelper.i(event);
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public void computeScroll() {// needed for automatic settling.
        super.computeScroll();
        if (this.dragHelper.a_5 == 2) {
            boolean keepGoing = this.dragHelper.p.computeScrollOffset();

            final int x_ = this.dragHelper.p.getCurrX();
            final int y_ = this.dragHelper.p.getCurrY();

            final int dx = x_ - this.dragHelper.r.getLeft();
            final int dy = y_ - this.dragHelper.r.getTop();

            if (dx != 0)
                ViewCompat.offsetLeftAndRight(this.dragHelper.r, dx);
            if (dy != 0)
                ViewCompat.offsetTopAndBottom(this.dragHelper.r, dy);

            if (dx != 0 || dy != 0)
                this.dragHelper.q.onViewPositionChanged(this.dragHelper.r, x_, y_, dx, dy);

            // When the position already equals the scroller's final point, the animation is cut
            // short so the settled state is posted without waiting for a final idle frame.
            if (keepGoing && x_ == this.dragHelper.p.getFinalX() &&
                    y_ == this.dragHelper.p.getFinalY()) {
                // Close enough. The interpolator/scroller might think we're still moving
                // but the user sure doesn't.
                this.dragHelper.p.abortAnimation();
                keepGoing = false;
            }

            if (!keepGoing)
                this.dragHelper.t.post(this.dragHelper.u);
        }
        // The state is checked again because the posted runnable may end settling later; until
        // then, another frame keeps calling computeScroll.
        if (this.dragHelper.a_5 == 2)
            postInvalidateOnAnimation();
    }

    /**
     * Must be set before any drag, since the release, clamp and range callbacks read params
     * without a null check.
     */
    public void setParams(final SwipeParams params) {
        this.params = params;
    }

    /**
     * Animates this layout off screen in the given direction and then calls the completion
     * listener. Vertical moves travel twice the screen height for 200 ms; horizontal moves take
     * 300 ms.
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
            // The left slide starts from zero, so any drag offset already present on the X
            // translation is reset at the start of the animation.
            values = new float[]{0.0F, -getWidth()};
            duration = 300;
        } else if (direction == 3) { // right
            property = TRANSLATION_X;
            // The right slide starts at screenWidth minus the view width, so the view jumps to
            // that offset before moving out.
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

    public static class SwipeParams {
        public int direction;
        public int verticalEdge = 0;
        public int horizontalEdge = 0;
    }

    public class DragCallback extends a_2.c_2 {
        private DragCallback() {}

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return true;
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Decides whether the drag went far enough to close. A fling past minFlingVelocity
            // changes the threshold: for right, a 600 px wide view closes past 100 px when flung
            // and past 200 px otherwise.
            final int direction = params.direction;
            boolean trigger_close = false;
            switch (direction) {
                case 2: // left
                    // xvel is negative in a leftward fling, so the width / 3 threshold applies to
                    // such a fling. A slow or rightward release uses the full width, so almost any
                    // leftward drag closes.
                    int maxSlideLneft = xvel < minFlingVelocity ? getWidth() : getWidth() / 3;
                    if (releasedChild.getRight() >= maxSlideLneft) {
                        trigger_close = false;
                    } else {
                        trigger_close = true;
                    }
                    break;
                case 3: // right
                    int maxSlideRight = xvel > minFlingVelocity ? getWidth() / 6 : getWidth() / 3;
                    if (releasedChild.getLeft() <= maxSlideRight) {
                        trigger_close = false;
                    } else {
                        trigger_close = true;
                    }
                    break;
                case 0: // up
                    // Here the fast case uses the larger height / 2 threshold, so a fast upward
                    // release closes sooner than a slow one.
                    int maxSlideUp = Math.abs(yvel) < minFlingVelocity ? getHeight() / 3 : getHeight() / 2;
                    if (releasedChild.getBottom() >= maxSlideUp) {
                        trigger_close = false;
                    } else {
                        trigger_close = true;
                    }
                    break;
                case 1: // down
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
            // With no swipe listener the view always settles back, even when the threshold was
            // passed.
            if (trigger_close && swipeActionListener != null) {
                swipeActionListener.onSwipe(params.direction);
                return;
            }
            // settle the captured view back at the resting edges
            a_2 helper = dragHelper;
            int finalLeft = params.horizontalEdge;
            int finalTop = params.verticalEdge;
            if (!helper.s) {
                throw new IllegalStateException("Cannot settleCapturedViewAt outside of a call to Callback#onViewReleased");
            }
            int xVelocity = (int) helper.l.getXVelocity(helper.c);
            int yVelocity = (int) helper.l.getYVelocity(helper.c);
            int startLeft = helper.r.getLeft();
            int startTop = helper.r.getTop();
            int dx = finalLeft - startLeft;
            int dy = finalTop - startTop;
            // Already at rest, so the scroller is stopped and the helper goes straight to idle.
            if (dx == 0 && dy == 0) {
                helper.p.abortAnimation();
                helper.m(0);
            } else {
                View capturedView = helper.r;
                int clampedXVel = helper.d(xVelocity, (int) helper.n, (int) helper.m);
                int clampedYVel = helper.d(yVelocity, (int) helper.n, (int) helper.m);
                int absDx = Math.abs(dx);
                int absDy = Math.abs(dy);
                int absXVel = Math.abs(clampedXVel);
                int absYVel = Math.abs(clampedYVel);
                int addedVel = absXVel + absYVel;
                int addedDistance = absDx + absDy;
                // Each axis is weighted by its share of the release velocity, or of the distance
                // when that axis has no velocity. The weights set how much each axis duration
                // contributes to the combined duration.
                float xWeight = clampedXVel != 0 ? (float) absXVel / (float) addedVel : (float) absDx / (float) addedDistance;
                float yWeight = clampedYVel != 0 ? (float) absYVel / (float) addedVel : (float) absDy / (float) addedDistance;
                int xDuration = helper.e(dx, clampedXVel, helper.q.getViewHorizontalDragRange(capturedView));
                int duration = (int) (helper.e(dy, clampedYVel, helper.q.getViewVerticalDragRange(capturedView)) * yWeight + xDuration * xWeight);
                helper.p.startScroll(startLeft, startTop, dx, dy, duration);
                // State 2 makes computeScroll start moving the view, and the invalidate below
                // triggers the first frame.
                helper.m(2);
            }
            DraggableLayout.this.invalidate();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // Horizontal swipes allow the full width. Vertical swipes report horizontalEdge, which
            // only feeds the duration calculation.
            return params.direction == 2 ||
                    params.direction == 3 ?
                    getWidth() : params.horizontalEdge;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return child.getHeight();
        }

        /**
         * Locks vertical swipes to the resting column. Left swipes cannot move right of zero, and
         * right swipes cannot move left of it.
         */
        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int direction = params.direction;
            switch (direction) {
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

        /**
         * Up swipes cannot go below verticalEdge and down swipes cannot go above it. Horizontal
         * swipes pin the top at zero.
         */
        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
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
