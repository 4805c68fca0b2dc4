/*
 * Draws a full-screen dim with a rectangular hole and hosts the assist's ContentView as its child.
 * setHighlight stores the hole and tells the RectListener, setDimColor changes the dim, and show
 * and hide toggle visibility. The dim is painted in onDraw, before the children, so the page stays
 * undimmed.
 */
package is.leap.android.aui.ui.assist.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.widget.FrameLayout;

import is.leap.android.aui.view.widget.ContentView;

/**
 * Full-screen layer that dims everything except the highlighted anchor and holds the page that
 * describes it.
 */
public class AnchorView extends FrameLayout {
    private final ContentView leapWebView;
    private final Rect highlight = new Rect();
    private int dimColor = 0xB3000000;
    private RectListener rectListener;

    public AnchorView(Context context) {
        super(context);
        // FrameLayout skips onDraw by default; without this the dim and the hole would not be
        // drawn.
        setWillNotDraw(false);
        leapWebView = new ContentView(context);
        // Full width and content height; the presenter places it with gravity and margins.
        addView(leapWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public ContentView getLeapWebView() {
        return leapWebView;
    }

    public void setRectListener(RectListener rectListener) {
        this.rectListener = rectListener;
    }

    public void setDimColor(int dimColor) {
        this.dimColor = dimColor;
        invalidate();
    }

    /**
     * Moves the uncovered hole to the anchor's rect (in this view's coordinates).
     */
    public void setHighlight(Rect rect) {
        highlight.set(rect);
        invalidate();
        if (rectListener != null) {
            // The listener gets a copy, so it cannot change the stored hole.
            rectListener.updateLayout(new Rect(rect));
        }
    }

    public float getBgAlpha() {
        return getAlpha();
    }

    public void show() {
        setAlpha(1f);
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        // DIFFERENCE leaves only the area outside the hole paintable, so the anchor shows through
        // undimmed.
        canvas.clipRect(highlight, Region.Op.DIFFERENCE);
        canvas.drawColor(dimColor);
        canvas.restoreToCount(save);
    }

    public interface RectListener {
        void updateLayout(Rect rect);
    }
}
