/*
 * A GradientDrawable with fill, stroke and corner radius set at construction and changeable
 * afterwards. The fields keep the stroke width and colour because setStroke needs both, so
 * changing either one reapplies them together.
 */
package is.leap.android.aui.view.widget;

import android.graphics.drawable.GradientDrawable;

/**
 * Filled shape with a border, rounded by a corner radius in pixels.
 */
public class RoundedBorderDrawable extends GradientDrawable {
    private int borderWidth;
    private int borderColor;

    /**
     * The five trailing values are unused extras; callers pass 0.
     */
    public RoundedBorderDrawable(int bgColor, int borderWidth, int borderColor, int radius,
                                 int extra1, int extra2, int extra3, int extra4, int extra5) {
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
        setColor(bgColor);
        setStroke(borderWidth, borderColor);
        setCornerRadius(radius);
    }

    public void setBgColor(int color) {
        setColor(color);
    }

    public void setBorderColor(int color) {
        this.borderColor = color;
        setStroke(borderWidth, borderColor);
    }

    public void setBorderWidth(float width) {
        // Fractions are truncated; for example, 1.9 becomes a 1px stroke.
        this.borderWidth = (int) width;
        setStroke(borderWidth, borderColor);
    }

    public void setRadius(int radius) {
        setCornerRadius(radius);
    }
}
