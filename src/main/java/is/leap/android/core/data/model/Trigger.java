/*
 * Parses a trigger whose type decides what else is read: a delay string for "delay", or an event
 * parameter map for "event". The query methods then test the type or the value entry of the event
 * map.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Trigger {

    public String type;
    public String delay;
    public Map<String, String> eventParams;

    public Trigger(String triggerType, String delay, Map<String, String> eventParams) {
        this.type = triggerType;
        this.delay = delay;
        this.eventParams = eventParams;
    }

    public static Trigger fromJson(JSONObject json) throws JSONException {
        if (json == null) return null;
        String type = json.optString("type");
        String delay = null;
        // optString gives the empty string for a missing type, so these equals calls never run on
        // null.
        if (type.equals("delay")) {
            delay = json.optString("delay");
            // An empty delay is stored as null, which getDelay turns into -1.
            if (delay.isEmpty()) {
                delay = null;
            }
        }

        Map<String, String> eventParams = null;
        if (type.equals("event")) {
            // An event trigger requires the event object; if it is absent or not an object,
            // getJSONObject throws JSONException.
            JSONObject eventJson = json.getJSONObject("event");
            if (eventJson != null && eventJson.length() != 0) {
                eventParams = JsonUtils.getAllStrings(eventJson);
            }
        }

        return new Trigger(type, delay, eventParams);
    }

    /**
     * Returns the delay as a long, or -1 when it is null or not a whole number; for example,
     * "1500" gives 1500 and "1.5" gives -1.
     */
    public long getDelay() {
        long delayInLong = -1;
        try {
            delayInLong = Long.parseLong(delay);
        } catch (NumberFormatException ignored) {
        }

        return delayInLong;
    }

    public boolean isDelay() {
        return "delay".equals(type);
    }

    public boolean isOptIn() {
        if (eventParams != null && !eventParams.isEmpty()) {
            return "optIn".equals(eventParams.get("value"));
        }

        return false;
    }

    public boolean isShowAui() {
        if (eventParams != null && !eventParams.isEmpty()) {
            return "showAUI".equals(eventParams.get("value"));
        }

        return false;
    }

    public boolean isDelayOrInstant() {
        return "delay".equals(type) || "instant".equals(type);
    }
}
