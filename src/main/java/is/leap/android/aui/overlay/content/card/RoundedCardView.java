/*
 * Clips a FrameLayout card to a rounded rectangle. One GradientDrawable is the background, and a
 * Path of the same shape clips the children in dispatchDraw. Each radius or corner setter and
 * every size change rebuilds both from the same radii, so the background and the clip stay
 * matched. The path depends on the view's width and height, which is why it is rebuilt when the
 * size changes.
 */
package is.leap.android.aui.overlay.content.card;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

/**
 * Card whose background and children are clipped to a rounded rectangle; each corner can be
 * turned square, and an optional stroke is drawn along the edge.
 */
public class RoundedCardView extends FrameLayout {
    private final GradientDrawable background = new GradientDrawable();
    private final Path clipPath = new Path();
    private float cornerRadius;
    /**
     * All corners start rounded; a disabled corner gets radius 0.
     */
    private boolean topLeft = true;
    private boolean topRight = true;
    private boolean bottomLeft = true;
    private boolean bottomRight = true;

    public RoundedCardView(Context context) {
        super(context);
        background.setColor(Color.WHITE);
        setBackground(background);
    }

    public void setCornerRadius(float radius) {
        this.cornerRadius = radius;
        updateShape();
    }

    public void setEnableTopLeftCorner(boolean enable) {
        topLeft = enable;
        updateShape();
    }

    public void setEnableTopRightCorner(boolean enable) {
        topRight = enable;
        updateShape();
    }

    public void setEnableBottomLeftCorner(boolean enable) {
        bottomLeft = enable;
        updateShape();
    }

    public void setEnableBottomRightCorner(boolean enable) {
        bottomRight = enable;
        updateShape();
    }

    public void setStroke(float width, int color) {
        // The width is truncated to whole pixels, and only the background draws the stroke, so
        // children reaching the edge can cover it.
        background.setStroke((int) width, color);
    }

    /**
     * Recolours the rounded background instead of replacing it with a square one.
     */
    @Override
    public void setBackgroundColor(int color) {
        background.setColor(color);
    }

    private float[] radii() {
        float tl = topLeft ? cornerRadius : 0;
        float tr = topRight ? cornerRadius : 0;
        float br = bottomRight ? cornerRadius : 0;
        float bl = bottomLeft ? cornerRadius : 0;
        // Eight values, an x and a y radius per corner, clockwise from top-left. Example: radius
        // 16 with both bottom corners disabled gives {16,16,16,16,0,0,0,0}.
        return new float[]{tl, tl, tr, tr, br, br, bl, bl};
    }

    private void updateShape() {
        background.setCornerRadii(radii());
        clipPath.reset();
        // Uses the current size; before the first layout the rect is empty, and onSizeChanged
        // rebuilds it.
        clipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radii(), Path.Direction.CW);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShape();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int save = canvas.save();
        // Clips only the children's drawing; the background is rounded by the drawable itself.
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
