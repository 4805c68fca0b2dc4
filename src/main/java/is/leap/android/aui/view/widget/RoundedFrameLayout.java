/*
 * FrameLayout sized in dp whose background is a RoundedBorderDrawable holding the fill colour,
 * border colour, border width and corner radius. Each setter changes the drawable and then sets it
 * as the background again. The view clips its children to its outline.
 */
package is.leap.android.aui.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import is.leap.android.aui.util.ViewUtils;

public class RoundedFrameLayout extends FrameLayout {

    private static final int defaultColor = Color.parseColor("#4DFFFFFF");

    public RoundedFrameLayout(Context context, int widthDp, int heightDp, int radius, int bgColor, int borderColor, int borderWidth) {
        super(context);

        setSizeDp(widthDp, heightDp);
        setupShape(radius, bgColor, borderColor, borderWidth);
    }

    /**
     * Same as the full constructor, but uses defaultColor as the border colour with a border width
     * of 0.
     */
    public RoundedFrameLayout(Context context, int widthDp, int heightDp, int radius, int bgColor) {
        super(context);

        setSizeDp(widthDp, heightDp);
        setupShape(radius, bgColor, defaultColor, 0);
    }

    /**
     * setWillNotDraw(false) lets onDraw run, which a ViewGroup otherwise skips. Elevation is fixed
     * at 0.
     */
    private void setupShape(int radius, int bgColor, int borderColor, int borderWidth) {
        shape = new RoundedBorderDrawable(bgColor, borderWidth, borderColor, radius,
                0, 0, 0, 0, 0);
        setViewElevation(0);
        setWillNotDraw(false);
        setClipToOutline(true);
        setBackground(shape);
    }

    /**
     * Converts both sizes from dp to pixels with the view's context and replaces the layout params
     * with plain ViewGroup ones.
     */
    public void setSizeDp(int widthInDp, int heightInDp) {
        int widthPx = ViewUtils.dpToPx(getContext(), widthInDp);
        int heightPx = ViewUtils.dpToPx(getContext(), heightInDp);
        setLayoutParams(new ViewGroup.LayoutParams(widthPx, heightPx));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        shape.draw(canvas);
        setBackground(shape);
    }

    public RoundedBorderDrawable shape;

    public void setBgColor(int color) {
        shape.setBgColor(color);
        setBackground(shape);
    }
    public void setBorderColor(int color) {
        shape.setBorderColor(color);
        setBackground(shape);
    }

    public void setBorderWidth(float borderWidth) {
        shape.setBorderWidth(borderWidth);
        setBackground(shape);
    }

    public void setRadius(int radius) {
        shape.setRadius(radius);
        setBackground(shape);
    }

    public void setShape(int shapeType) {
        // Does nothing while shape is null, and unlike the other setters it does not set the
        // background again.
        if (shape == null) return;
        shape.setShape(shapeType);
    }

    @SuppressLint("NewApi")
    public void setViewElevation(final int z) {
        // Negative values are clamped to 0; the NewApi lint is suppressed for setElevation.
        setElevation(z < 0 ? 0 : z);
    }
}
