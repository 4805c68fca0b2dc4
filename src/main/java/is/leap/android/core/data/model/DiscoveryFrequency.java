/*
 * Reads the "limit" value from JSON; a null object gives null, and a missing key keeps the -1
 * no-limit value.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

/**
 * Frequency limit of a stage; -1 means no limit.
 */
public class DiscoveryFrequency {
    public int limit = -1;

    public static DiscoveryFrequency fromJson(JSONObject json) {
        if (json == null) return null;
        DiscoveryFrequency frequency = new DiscoveryFrequency();
        frequency.limit = json.optInt("limit", -1);
        return frequency;
    }
}
