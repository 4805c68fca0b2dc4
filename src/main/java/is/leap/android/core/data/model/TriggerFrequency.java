/*
 * Holds a trigger frequency's type string read from JSON, which is null when the key is missing,
 * and a null object gives null.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

public class TriggerFrequency {
    public String type;

    public static TriggerFrequency fromJson(JSONObject json) {
        if (json == null) return null;
        TriggerFrequency frequency = new TriggerFrequency();
        frequency.type = json.optString("type", null);
        return frequency;
    }
}
