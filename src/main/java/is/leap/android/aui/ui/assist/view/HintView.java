package is.leap.android.aui.ui.assist.view;

import android.content.Context;
import android.widget.ImageView;

import is.leap.android.aui.R;

/**
 * A hand that presses (play) before a swipe gesture and returns to rest (reset).
 */
public class HintView extends ImageView {

    public HintView(Context context) {
        super(context);
        setImageResource(R.drawable.leap_finger);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public void play() {
        // Presses to 80% over 200ms.
        animate().scaleX(0.8f).scaleY(0.8f).setDuration(200).start();
    }

    /**
     * Back at the start of the gesture, unpressed and transparent.
     */
    public void reset() {
        // Cancelled first, so an unfinished press cannot overwrite the reset values.
        animate().cancel();
        setScaleX(1f);
        setScaleY(1f);
        setTranslationX(0f);
        setTranslationY(0f);
        // Left transparent; the caller must raise alpha to show the hand.
        setAlpha(0f);
    }
}
