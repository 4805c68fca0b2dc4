/*
 * Holds an RGBA colour parsed from JSON and compares two colours component by component.
 */
package is.leap.android.core.data.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RgbaColor {
    public final int red;
    public final int green;
    public final int blue;
    public final int alpha;

    public RgbaColor(int r, int g, int b, int a) {
        red = r;
        green = g;
        blue = b;
        alpha = a;
    }

    public static RgbaColor fromJson(JSONObject json) throws JSONException {
        if (json == null) return null;
        // All four components are required; a missing or non-numeric r, g, b or a makes getInt
        // throw JSONException.
        int r = json.getInt("r");
        int g = json.getInt("g");
        int b = json.getInt("b");
        int a = json.getInt("a");
        return new RgbaColor(r, g, b, a);
    }

    /**
     * color must be non-null, and a match needs all four components to be equal.
     */
    public boolean matches(RgbaColor color) {
        return (this.red == color.red) && (this.green == color.green) && (this.blue == color.blue) && (this.alpha == color.alpha);
    }
}
