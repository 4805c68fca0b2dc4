/*
 * Reads an assist's style from JSON. maxHeight, cornerRadius and elevation default to -1 when
 * absent, alpha to 1, strokeWidth to 0 and both colours to null. Numbers are read as doubles and
 * narrowed to float, and a non-numeric value falls back like a missing one.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

/**
 * Style block of an assist's layoutInfo. Sizes in dp; -1 means unset.
 */
public class Style {
    public float maxHeight = -1;
    public float cornerRadius = -1;
    public float elevation = -1;
    public float alpha = 1;
    public String bgColor;
    public String strokeColor;
    public float strokeWidth;

    static Style fromJson(JSONObject json) {
        if (json == null) return null;
        Style style = new Style();
        style.maxHeight = (float) json.optDouble("maxHeight", -1);
        style.cornerRadius = (float) json.optDouble("cornerRadius", -1);
        style.elevation = (float) json.optDouble("elevation", -1);
        style.alpha = (float) json.optDouble("alpha", 1);
        style.bgColor = json.optString("bgColor", null);
        style.strokeColor = json.optString("strokeColor", null);
        style.strokeWidth = (float) json.optDouble("strokeWidth", 0);
        return style;
    }
}
