/*
 * Reads one event condition from JSON; a null object gives null, and optString turns each missing
 * field into the empty string.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

public class EventCondition {
    public EventCondition(String eventName, String type, String condition, String eventValue) {
    }

    public static EventCondition fromJson(JSONObject json) {
        if (json == null) return null;

        // The JSON key identifier supplies the event name.
        String eventName = json.optString("identifier");
        String condition = json.optString("condition");
        String type = json.optString("type");
        String eventValue = json.optString("value");

        return new EventCondition(eventName, type, condition, eventValue);
    }
}
