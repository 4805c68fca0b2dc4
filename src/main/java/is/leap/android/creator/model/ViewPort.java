package is.leap.android.creator.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The captured screen's size and the web view scale it was taken at.
 */
public class ViewPort {
    private final int width;
    private final int height;
    private final float scale;

    public ViewPort(int width, int height, float scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("width", width);
        jsonObject.put("height", height);
        // The float is widened to double, so a scale of 0.1f is written as 0.10000000149011612.
        jsonObject.put("scale", scale);
        return jsonObject;
    }
}
