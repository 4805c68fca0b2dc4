/*
 * The factory methods return ObjectAnimators on alpha, translation or scale, each configured by
 * setup but not started, so callers can combine them. playAnimators and animateSlide build and
 * start sets or single animators at once. The returned AnimatorSet lets a caller cancel or inspect
 * a running group.
 */
package is.leap.android.aui.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.view.View;

import is.leap.android.aui.f.i.i.AnimationEndListener;

/**
 * Builds view animators (unstarted) and plays groups of them (started).
 */
public class AnimatorUtils {

    public static ObjectAnimator alphaAnimator(View view, float from, float to, int duration,
                                              TimeInterpolator interpolator, int delay,
                                              AnimationEndListener listener) {
        // from and to are absolute alpha values; for example, 0 to 1 fades the view in over
        // duration ms after delay ms.
        return setup(ObjectAnimator.ofFloat(view, View.ALPHA, from, to), duration, interpolator, delay, listener);
    }

    public static ObjectAnimator translationYAnimator(View view, int duration, TimeInterpolator interpolator,
                                                     int delay, AnimationEndListener listener, float... values) {
        // values are the translationY keyframes, and a single value animates from the view's
        // current translation to it.
        return setup(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, values), duration, interpolator, delay, listener);
    }

    public static ObjectAnimator translateAnimator(View view, int duration, TimeInterpolator interpolator,
                                                   int delay, AnimationEndListener listener, float... values) {
        return setup(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, values), duration, interpolator, delay, listener);
    }

    public static ObjectAnimator scaleAnimator(View view, float fromX, float toX, float fromY, float toY,
                                               int duration, TimeInterpolator interpolator, int delay,
                                               AnimationEndListener listener) {
        // Both axes are held in one animator so they share duration, delay and interpolator and
        // stay in step.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, fromX, toX),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, fromY, toY));
        return setup(animator, duration, interpolator, delay, listener);
    }

    /**
     * Slides the view horizontally (translation) and starts at once.
     */
    public static void animateSlide(View view, int from, int to, int duration, TimeInterpolator interpolator,
                                    AnimationEndListener listener) {
        // The int positions widen to floats for the two keyframes, and the delay is 0 so the slide
        // begins right away.
        translateAnimator(view, duration, interpolator, 0, listener, from, to).start();
    }

    /**
     * Starts both groups together; each animator keeps its own duration and delay, so the total
     * time is the latest end among them.
     */
    public static AnimatorSet playAnimators(int totalDuration, Animator[] together, Animator[] alsoTogether,
                                            AnimationEndListener listener) {
        AnimatorSet set = new AnimatorSet();
        // Each group is anchored at the set's start, so both groups begin together. For example,
        // with together at 300 ms and alsoTogether at 100 ms after a 250 ms delay, the set ends at
        // 350 ms.
        set.playTogether(together);
        if (alsoTogether != null) {
            set.playTogether(alsoTogether);
        }
        if (listener != null) {
            set.addListener(listener);
        }
        set.start();
        return set;
    }

    /**
     * Plays one group together and another in sequence, after startDelay, and starts the set. A
     * duration of -1 and a null interpolator leave the children's own.
     */
    public static AnimatorSet playAnimators(long duration, TimeInterpolator interpolator, Animator[] together,
                                            Animator[] sequential, long startDelay, Animator.AnimatorListener listener) {
        AnimatorSet set = new AnimatorSet();
        if (together != null) {
            set.playTogether(together);
        }
        if (sequential != null) {
            set.playSequentially(sequential);
        }
        // A non-negative duration replaces every child's duration. With sequential [a 100 ms, b
        // 200 ms] and duration 150, a runs from 0 to 150 and b from 150 to 300 after startDelay;
        // with -1 they keep 100 and 200, also ending at 300.
        if (duration >= 0) {
            set.setDuration(duration);
        }
        if (interpolator != null) {
            set.setInterpolator(interpolator);
        }
        set.setStartDelay(startDelay);
        if (listener != null) {
            set.addListener(listener);
        }
        set.start();
        return set;
    }

    private static ObjectAnimator setup(ObjectAnimator animator, int duration, TimeInterpolator interpolator,
                                        int delay, AnimationEndListener listener) {
        animator.setDuration(duration);
        // A null interpolator keeps the animator's default rather than replacing it.
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.setStartDelay(delay);
        if (listener != null) {
            animator.addListener(listener);
        }
        return animator;
    }
}
