/*
 * Maps the JSON keys nSession, nDismissedByUser and nFlowCompleted to the session, dismiss and
 * completion counts. Any missing key keeps -1, the no-limit value, and a null object gives null.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

/**
 * Limits of a discovery; -1 means no limit.
 */
public class FlowTerminationFrequency {
    public int sessionCount = -1;
    public int dismissCount = -1;
    public int flowCompletionCount = -1;

    public static FlowTerminationFrequency fromJson(JSONObject json) {
        if (json == null) return null;
        FlowTerminationFrequency frequency = new FlowTerminationFrequency();
        frequency.sessionCount = json.optInt("nSession", -1);
        frequency.dismissCount = json.optInt("nDismissedByUser", -1);
        frequency.flowCompletionCount = json.optInt("nFlowCompleted", -1);
        return frequency;
    }
}
