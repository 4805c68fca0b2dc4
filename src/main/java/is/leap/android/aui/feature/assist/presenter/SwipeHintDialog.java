/*
 * Shows an animated hint view over a tracked view and, when a swipe direction is set, loops a
 * swipe gesture across it. applyPosition centers a 100 dp hint on the hint rect and shifts its
 * start back against the swipe so the half-screen travel is centered; onShown plays the hint and
 * starts the loop. The loop is an AnimatorSet held in loopAnimator that restarts itself from its
 * end callback, and stopAnimation ends it by clearing the field before cancelling; dismissDialog,
 * onStop and onBackPressed all call it.
 */
package is.leap.android.aui.feature.assist.presenter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import is.leap.android.aui.config.AssistantSettings;
import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.util.AnimatorUtils;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.ui.assist.view.HintView;
import is.leap.android.core.data.model.DismissAction;

/**
 * Dialog which shows a swipe hint gesture
 */
public class SwipeHintDialog extends ViewPopupBase {
    private HintView hintView;
    /**
     * Non-null only while a loop is set up; a null value tells the loop's end callback not to
     * restart.
     */
    private AnimatorSet loopAnimator;

    /**
     * Null or empty means no swipe: applyPosition skips the swipe offset and startLoop does
     * nothing.
     */
    private String swipeDirection;

    public SwipeHintDialog(Activity activity, View inputView, String accessibilityText) {
        super(activity, inputView);

        setup(activity, accessibilityText);
    }

    @Override
    public void applyDismissAction(DismissAction dismissAction) {
    }

    public void setup(Activity activity, String accessibilityText) {
        // hintView must exist before dismissDialog, whose stopAnimation resets it; with
        // loopAnimator still null here, that call only resets the hint.
        hintView = new HintView(activity);

        dismissDialog(false);
        attachView();

        // Aligns hint
        ViewUtils.setViewTag(hintView, accessibilityText);
    }

    @Override
    public void applyPosition(Rect inputViewRect, Rect hintRect, String alignment) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) hintView.getLayoutParams();

        // Hint view is 100dp square, centered on the hint rect
        int hintSize = ViewUtils.dpToPx(getContext(), 100);

        // The margins put the hint's center on the rect's center, e.g. 100 dp = 300 px at 3x
        // density with center (540, 960) gives top 810 and left 390.
        params.topMargin = hintRect.centerY() - (hintSize / 2);
        params.leftMargin = hintRect.centerX() - (hintSize / 2);

        if (swipeDirection == null || swipeDirection.isEmpty()) {
            return;
        }

        // The offset equals the swipe travel in createSwipeAnimator, and the start moves back by
        // half of it, e.g. on a 1080 px screen the travel is 540 px and the start shifts 270 px,
        // so the hint runs from 270 px before to 270 px past the rect's center.
        int swipeOffset = AssistantSettings.screenWidth / 2;

        switch (swipeDirection) {
            case "SWIPE_RIGHT":
                params.leftMargin -= (swipeOffset / 2);
                break;
            case "SWIPE_DOWN":
                params.topMargin -= (swipeOffset / 2);
                break;
            case "SWIPE_LEFT":
                params.leftMargin += (swipeOffset / 2);
                break;
            case "SWIPE_UP":
                params.topMargin += (swipeOffset / 2);
                break;
            default:
                break;
        }

        params.width = hintSize;
        params.height = hintSize;

        // TOP and START gravity make the margins offsets from the container's top-left corner.
        params.gravity = Gravity.TOP | Gravity.START;

        hintView.setLayoutParams(params);
    }

    @Override
    public void dismissDialog(boolean animate) {
        super.dismissDialog(animate);

        // The loop stops after the base dismissal, animated or not.
        stopAnimation();
    }

    @Override
    public View getView() {
        return hintView;
    }

    /**
     * Only stored; it takes effect at the next applyPosition and onShown, which read it.
     */
    public void setSwipeDirection(String direction) {
        swipeDirection = direction;
    }

    @Override
    public void onStop() {
        super.onStop();

        stopAnimation();
    }

    @Override
    public void onShown() {
        // The hint plays once here; startLoop then resets it and replays it at the start of each
        // swipe, or returns when no direction is set.
        super.onShown();

        // Starts hint view animation
        hintView.play();

        // Starts swipe loop
        startLoop();
    }

    private void startLoop() {
        if(swipeDirection == null || swipeDirection.isEmpty()) {
            return;
        }

        // Keeps a repeated onShown from building a second set over one that is running.
        if(loopAnimator != null && loopAnimator.isRunning()) {
            return;
        }

        // Resets hint
        hintView.reset();

        final ObjectAnimator outputAnim = createSwipeAnimator();

        // Null for any direction other than the four known names, which leaves no loop.
        if(outputAnim == null) {
            return;
        }

        outputAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Starts hint view animation together with the swipe
                hintView.play();
            }
        });

        // Each cycle is a 300 ms fade-in, the 1000 ms swipe and a 150 ms fade-out delayed by 850
        // ms; 850 + 150 equals the swipe's 1000 ms.
        ObjectAnimator fadeInAnim = ObjectAnimator.ofFloat(hintView, "alpha", 0, 1);
        fadeInAnim.setDuration(300);
        fadeInAnim.setInterpolator(new FastOutSlowInInterpolator());

        ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(hintView, "alpha", 1, 0);
        fadeOutAnim.setDuration(150);
        fadeOutAnim.setInterpolator(new FastOutSlowInInterpolator());

        // Delays fade-out
        fadeOutAnim.setStartDelay(850);

        // The end callback resets the hint and restarts the same set, so cycles repeat until
        // stopAnimation clears loopAnimator.
        loopAnimator = AnimatorUtils.playAnimators(-1,
                null,
                new Animator[] { outputAnim, fadeOutAnim },
                new Animator[] { fadeInAnim, outputAnim },
                300,
                new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hintView.reset();

                        if(loopAnimator == null) {
                            return;
                        }

                        // Starts animator again until stopAnimation() is called
                        loopAnimator.start();
                    }
                });
    }

    private ObjectAnimator createSwipeAnimator() {
        // Travel is half the screen width, e.g. 540 px on a 1080 px screen, positive for down and
        // right and negative for up and left; it is called only after startLoop has ruled out a
        // null direction, which the string switch would reject with an exception.
        float animDrag = AssistantSettings.screenWidth / 2f;

        ObjectAnimator outputAnim = null;

        switch (swipeDirection) {
            case "SWIPE_DOWN":
                PropertyValuesHolder transYPVH = PropertyValuesHolder.ofFloat(
                        "translationY", 0, animDrag);

                outputAnim = ObjectAnimator.ofPropertyValuesHolder(hintView, transYPVH);
                break;
            case "SWIPE_UP":
                transYPVH = PropertyValuesHolder.ofFloat(
                        "translationY", 0, -animDrag);

                outputAnim = ObjectAnimator.ofPropertyValuesHolder(hintView, transYPVH);
                break;
            case "SWIPE_RIGHT":
                PropertyValuesHolder transXPVH = PropertyValuesHolder.ofFloat(
                        "translationX", 0, animDrag);

                outputAnim = ObjectAnimator.ofPropertyValuesHolder(hintView, transXPVH);
                break;
            case "SWIPE_LEFT":
                transXPVH = PropertyValuesHolder.ofFloat(
                        "translationX", 0, -animDrag);

                outputAnim = ObjectAnimator.ofPropertyValuesHolder(hintView, transXPVH);
                break;
        }

        if(outputAnim == null) {
            return null;
        }

        outputAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        // Each swipe eases in and out over 1000 ms.
        outputAnim.setDuration(1000);

        return outputAnim;
    }

    private void stopAnimation() {
        // The hint is reset even when no loop exists, so the dismissDialog call made during setup
        // resets it too.
        hintView.reset();

        if(loopAnimator == null) {
            return;
        }

        // The field is cleared before the cancel, so the end callback (which also runs on cancel)
        // sees null and does not restart.
        AnimatorSet stopped = loopAnimator;
        loopAnimator = null;
        stopped.cancel();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        stopAnimation();
    }
}
