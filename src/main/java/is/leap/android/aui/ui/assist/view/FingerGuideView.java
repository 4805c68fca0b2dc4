/*
 * Shows a looping tap hint: a finger image in a 100dp inflated layout shrinks, a 70dp ripple
 * behind it grows and fades, and the finger grows back. show builds the animators and stores the
 * looping set in a field, and hide cancels it and resets the views. The set's end listener
 * restarts it only while that field is still set. init must inflate the ripple layout before
 * setupView, which adds the ripple to it.
 */
package is.leap.android.aui.ui.assist.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import is.leap.android.aui.AuiEnvironment;
import is.leap.android.aui.R;
import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.util.AnimatorUtils;
import is.leap.android.aui.util.ViewUtils;

public class FingerGuideView extends FrameLayout {
    private FrameLayout rippleLayout;
    private View fingerView;
    private RippleView ripple;
    private AnimatorSet animatorSet;

    public FingerGuideView(Context context) {
        super(context);
        init(context);
    }

    public void hide() {
        this.setVisibility(INVISIBLE);
        this.ripple.reset();
        this.fingerView.setVisibility(INVISIBLE);

        // The field is cleared before the cancel, so the end listener (which also runs on cancel)
        // does not restart the set.
        if (animatorSet != null) {
            AnimatorSet stopped = animatorSet;
            animatorSet = null;
            stopped.cancel();
        }
    }

    public void init(final Context context) {
        // Inflated first because setupView adds the ripple into this layout.
        this.rippleLayout = (FrameLayout) AuiEnvironment.getInstance().inflate(R.layout.leap_finger_ripple_layout);
        // Clipping is off here and on the ripple layout, so the growing ripple and scaled finger
        // may draw past their bounds.
        this.setClipChildren(false);
        this.setClipToPadding(false);
        setupView(context);

        this.fingerView = this.rippleLayout.findViewById(R.id.finger_view);
        // With the pivot on the top edge 18dp from the left, scaling shrinks the finger toward
        // that point rather than toward its centre.
        this.fingerView.setPivotY(0);
        this.fingerView.setPivotX(ViewUtils.dpToPx(context, 18));

        this.addView(rippleLayout);
        // Read after addView so the params are this FrameLayout's, which the cast needs.
        FrameLayout.LayoutParams frameParams = (LayoutParams) this.rippleLayout.getLayoutParams();
        frameParams.width = frameParams.height = ViewUtils.dpToPx(context, 100);
        rippleLayout.setLayoutParams(frameParams);
        rippleLayout.setClipChildren(false);
        rippleLayout.setClipToPadding(false);
        ripple.reset();
    }

    public void show() {
        this.setVisibility(VISIBLE);
        this.fingerView.setVisibility(VISIBLE);

        ObjectAnimator fingerScaleIn = ObjectAnimator.ofPropertyValuesHolder(fingerView, PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.66f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.66f));
        fingerScaleIn.setInterpolator(new FastOutSlowInInterpolator());
        fingerScaleIn.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The ripple is made visible only once the finger has finished pressing in.
                ripple.show();
            }
        });
        fingerScaleIn.setDuration(300);

        ObjectAnimator fingerScaleOut = ObjectAnimator.ofPropertyValuesHolder(fingerView, PropertyValuesHolder.ofFloat("scaleX", 0.66f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 0.66f, 1f));
        fingerScaleOut.setDuration(300);
        fingerScaleOut.setInterpolator(new FastOutSlowInInterpolator());
        float maxRadius = ViewUtils.dpToPx(getContext(), 35);

        // The ripple grows from radius 0 to 35dp over 900ms, while its fade starts 150ms later and
        // lasts 750ms, so both end together at 900ms.
        ObjectAnimator rippleScale = ObjectAnimator.ofFloat(ripple, "radius", 0f, maxRadius);
        rippleScale.setDuration(900);
        rippleScale.setInterpolator(new FastOutSlowInInterpolator());

        ObjectAnimator rippleAlpha = ObjectAnimator.ofFloat(ripple, ALPHA, 1f, 0f);
        rippleAlpha.setDuration(750);
        rippleAlpha.setInterpolator(new FastOutSlowInInterpolator());
        rippleAlpha.setStartDelay(150);

        this.animatorSet = AnimatorUtils.playAnimators(-1, null, new Animator[]{fingerScaleOut, rippleScale, rippleAlpha}, new Animator[]{fingerScaleIn, fingerScaleOut}, 200, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Each loop ends by resetting the ripple; the restart is skipped once hide has
                // cleared the field.
                ripple.reset();
                if (animatorSet == null) {
                    return;
                }
                animatorSet.start();
            }
        });
    }

    public void setupView(final Context context) {
        this.ripple = new RippleView(context);
        int size = ViewUtils.dpToPx(context, 70);
        LayoutParams rippleParams = new LayoutParams(size, size);
        rippleParams.gravity = Gravity.CENTER;
        this.ripple.setLayoutParams(rippleParams);

        // Index 0 puts the ripple first among the layout's children, so it is drawn beneath the
        // finger.
        this.rippleLayout.addView(ripple, 0);
    }
}
