package is.leap.android.aui.f.i.i;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener that only needs the end of the animation (also reached on cancel).
 */
public abstract class AnimationEndListener extends AnimatorListenerAdapter {
    /**
     * Redeclared abstract, so subclasses must handle the end while the other callbacks stay empty.
     */
    @Override
    public abstract void onAnimationEnd(Animator animation);
}
