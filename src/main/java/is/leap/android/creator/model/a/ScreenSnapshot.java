/*
 * Collects one screen capture through setters (screen size, activity and package name, viewport
 * and the root ViewNode of the layout) and serializes it in toJson. layout and viewport must both
 * be set first, because toJson calls them without a null check. A JSONException raised while
 * converting the layout tree is caught and printed. The object is then returned holding only the
 * keys put before the failure, so "viewport" is missing.
 */
package is.leap.android.creator.model.a;

import is.leap.android.creator.model.ViewPort;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenSnapshot {
    private int screenWidth;
    private int screenHeight;
    private ViewPort viewport;
    private ViewNode layout;
    private String activityName;
    private String clientPackageName;

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("client_package_name", clientPackageName);
            jsonObject.put("activity_name", activityName);
            jsonObject.put("screen_width", screenWidth);
            jsonObject.put("screen_height", screenHeight);
            jsonObject.put("layout", layout.toJson());
            jsonObject.put("viewport", viewport.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public ScreenSnapshot() {
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setViewport(ViewPort viewport) {
        this.viewport = viewport;
    }

    public void setLayout(ViewNode layout) {
        this.layout = layout;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setClientPackageName(String clientPackageName) {
        this.clientPackageName = clientPackageName;
    }
}
