/*
 * Converts an event's JSON into the flat string map given to the client callback, and holds two
 * predicates over display types.
 */
package is.leap.android.core.c;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventUtils {
    /**
     * Requires isDeploymentTypeLink, or getBoolean throws JSONException; when that flag is true,
     * deploymentId is required too. Reserved keys are dropped, then projectId is set to the
     * deploymentId: {projectId:p, deploymentId:d, isDeploymentTypeLink:true, eventName:e} gives
     * {eventName:e, projectId:d}.
     */
    public static Map<String, String> jsonToMap(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        Iterator<String> iterator = json.keys();
        String deploymentId = null;

        boolean isLinkType = json.getBoolean("isDeploymentTypeLink");
        if (isLinkType) {
            deploymentId = json.getString("deploymentId");
        }

        while (iterator.hasNext()) {
            String key = iterator.next();

            if (isReservedKey(key)) {
                continue; // skip reserved keys for client event json
            }

            map.put(key, json.getString(key));
        }

        if (isLinkType && deploymentId != null) {
            map.put("projectId", deploymentId);
        }

        return map;
    }

    private static boolean isReservedKey(String key) {
        return "sessionId".equals(key) ||
                "deploymentId".equals(key) ||
                "projectId".equals(key) ||
                "isDeploymentTypeLink".equals(key);
    }

    /**
     * TOOLTIP counts only while not discovered; BEACON, LABEL and FINGER_RIPPLE always count.
     */
    public static boolean isTrackableType(String type, final boolean discovered) {
        return ("TOOLTIP".equals(type) && !discovered) ||
                "BEACON".equals(type) ||
                "LABEL".equals(type) ||
                "FINGER_RIPPLE".equals(type);
    }

    /**
     * TOOLTIP needs both flags, HIGHLIGHT_WITH_DESC only permanentAttached; any other type gives
     * false.
     */
    public static boolean isTrackableHighlight(String type,
                                               final boolean elementAttached,
                                               final boolean permanentAttached) {
        return ("TOOLTIP".equals(type) && elementAttached && permanentAttached) ||
                ("HIGHLIGHT_WITH_DESC".equals(type) && permanentAttached);
    }
}
