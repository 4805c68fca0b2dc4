/*
 * Holds two dismiss flags read from JSON by LayoutInfo.build. Missing keys read as false, and a
 * null object gives null rather than an all-false action.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

/**
 * Dismiss rules of an assist's layoutInfo.
 */
public class DismissAction {
    public boolean onAnchorClick;
    public boolean outsideClick;

    static DismissAction fromJson(JSONObject json) {
        if (json == null) return null;
        DismissAction action = new DismissAction();
        action.onAnchorClick = json.optBoolean("onAnchorClick");
        action.outsideClick = json.optBoolean("outsideClick");
        return action;
    }
}
