/*
 * Spinning arc indicator. A ValueAnimator started from the constructor moves the start angle from
 * 0 to 360 degrees once per second, linearly and without end, and each update redraws a 60 degree
 * round-capped arc. Detaching from the window cancels the animation, and attaching again restarts
 * it. onMeasure sizes the arc and its stroke from the measured width.
 */
package is.leap.android.aui.view.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class SpinnerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float angle = 0f;
    private RectF bounds = new RectF();
    private ValueAnimator animator;

    public SpinnerView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        paint.setColor(0xF2FFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        startSpin();
    }

    private void startSpin() {
        // A linear 0 to 360 run that repeats forever gives a steady full turn every 1000 ms.
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }

    /**
     * Spinning resumes when the view is attached again after a detach cancelled it.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On the first attach the animator is already running from the constructor, so only a
        // cancelled one is restarted.
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        float sweepAngle = 60f;
        // The arc starts at the current animated angle; useCenter is false, so only the curved
        // stroke is drawn, not a wedge.
        canvas.drawArc(bounds, angle, sweepAngle, false, paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the width is used, so the arc box is square even when the height differs. For a
        // width of 100 px the stroke is 10, the inset 5, and the box runs from 5 to 95.
        int size = getMeasuredWidth();
        // The arc is inset by half the stroke, so the whole stroke lies within the view.
        float inset = size * 0.05f;
        bounds = new RectF(inset, inset, size - inset, size - inset);
        paint.setStrokeWidth((float) (size * 0.1));
    }
}
