/*
 * Draws either one circle of a radius set from outside or, once startRipple has created the
 * animator, rings driven by one looping ValueAnimator. The animator's value counts milliseconds
 * through a cycle. onDraw picks the mode by whether that animator exists. prepareRipple and
 * onDetachedFromWindow cancel the animator but keep it, so ring mode persists after they run.
 */
package is.leap.android.aui.ui.assist.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Filled circles centred in the view. Either one circle of a set radius (driven from outside), or,
 * once startRipple runs, rings that grow to the ripple width and fade, each starting a delay after
 * the previous one, looping.
 */
public class RippleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private int rippleCount = 1;
    /**
     * Rings take colours in turn by index; with an empty list white is used.
     */
    private List<Integer> rippleColors = new ArrayList<>();
    private int rippleWidth;
    private int animationTime = 1000;
    private int delayTime;
    private float progress;
    private ValueAnimator rippleAnimator;

    public RippleView(Context context) {
        super(context);
        rippleColors.add(Color.parseColor("#66FFFFFF"));
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void reset() {
        setRadius(0);
        setAlpha(1f);
        setVisibility(INVISIBLE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void setRippleCount(int rippleCount) {
        this.rippleCount = rippleCount;
    }

    public void setRippleColors(List<Integer> rippleColors) {
        this.rippleColors = rippleColors;
    }

    /**
     * Diameter a ring grows to, in pixels.
     */
    public void setWidth(int width) {
        this.rippleWidth = width;
    }

    public void setAnimationTime(int animationTime) {
        this.animationTime = animationTime;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public void prepareRipple() {
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
        }
        // With progress back at 0, only ring 0 falls within its window, drawn at radius 0.
        progress = 0;
        setVisibility(VISIBLE);
    }

    public void startRipple() {
        // A running loop is left alone, so repeated calls do not reset the rings.
        if (rippleAnimator != null && rippleAnimator.isRunning()) {
            return;
        }
        // Example: 1200 ms rings, count 3 and delay 400 give a 2000 ms cycle, in which the last
        // ring starts at 800 and ends at 2000; with count 1 the delay drops out and the cycle
        // equals animationTime.
        final int cycle = animationTime + delayTime * (rippleCount - 1);
        rippleAnimator = ValueAnimator.ofFloat(0f, cycle);
        rippleAnimator.setDuration(cycle);
        rippleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // Linear, so the animated value tracks elapsed milliseconds.
        rippleAnimator.setInterpolator(new LinearInterpolator());
        rippleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        rippleAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop when the view leaves the window, so it stops invalidating a detached
        // view.
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (rippleAnimator == null) {
            paint.setColor(rippleColors.isEmpty() ? Color.WHITE : rippleColors.get(0));
            canvas.drawCircle(cx, cy, radius, paint);
            return;
        }
        // rippleWidth is a diameter, hence halved; when it is unset the smaller side of the view
        // is used.
        float maxRadius = (rippleWidth > 0 ? rippleWidth : Math.min(getWidth(), getHeight())) / 2f;
        for (int i = 0; i < rippleCount; i++) {
            // Ring i runs from i*delay to i*delay+animationTime. Example: progress 900, delay 400
            // and time 1200 give ring 1 a fraction of 0.417, so it is drawn at about 42% of full
            // radius and 58% of its colour's alpha.
            float fraction = (progress - i * delayTime) / animationTime;
            // A ring outside its window is not drawn.
            if (fraction < 0 || fraction > 1) continue;
            int color = rippleColors.isEmpty() ? Color.WHITE : rippleColors.get(i % rippleColors.size());
            paint.setColor(color);
            // Scales the colour's own alpha, so a half-transparent colour fades from half to zero.
            paint.setAlpha((int) (Color.alpha(color) * (1 - fraction)));
            canvas.drawCircle(cx, cy, maxRadius * fraction, paint);
        }
    }
}
