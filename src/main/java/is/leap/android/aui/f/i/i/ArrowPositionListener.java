package is.leap.android.aui.f.i.i;

import android.graphics.Rect;

/**
 * Told where the anchor lies: its first bounds, inside the focus area, or outside it
 * (direction 2 above, 3 below; positionOutside 1 behind the keyboard, 2 scrolled away).
 */
public interface ArrowPositionListener {
    /**
     * AssistScriptBuilder calls this with the first rect after each reset.
     */
    void onAnchorBound(Rect rect);

    void onInBound(Rect rect);

    void onOutBound(int direction, int positionOutside, Rect rect);
}
