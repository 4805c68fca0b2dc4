/*
 * Parses tagged events into a list of condition groups plus an action string. Returns null when
 * the object or its events array is missing or empty.
 */
package is.leap.android.core.data.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaggedEvents {
    public TaggedEvents(List<List<EventCondition>> events, String action) {
    }

    public static TaggedEvents fromJson(JSONObject json) {
        if (json == null) return null;

        JSONArray eventsArray = json.optJSONArray("events");
        if (eventsArray == null || eventsArray.length() == 0) return null;

        List<List<EventCondition>> events = parseEventGroups(eventsArray);
        String action = json.optString("action");
        return new TaggedEvents(events, action);
    }

    /**
     * Each element that is a JSON array becomes one group, even when empty; non-array elements are
     * dropped, and so are non-object items inside a group. For example, [[{...}, 5], "x", []]
     * yields two groups, the first with one condition and the second with none.
     */
    private static List<List<EventCondition>> parseEventGroups(JSONArray events) {
        List<List<EventCondition>> outerArray = new ArrayList<>();

        for (int i = 0; i < events.length(); i++) {
            List<EventCondition> group = new ArrayList<>();
            JSONArray nestedEvents = events.optJSONArray(i);
            if (nestedEvents != null) {
                for (int j = 0; j < nestedEvents.length(); j++) {
                    JSONObject conditionJson = nestedEvents.optJSONObject(j);
                    if (conditionJson != null) {
                        EventCondition condition = EventCondition.fromJson(conditionJson);
                        group.add(condition);
                    }
                }

                outerArray.add(group);
            }
        }

        return outerArray;
    }
}
