/*
 * Builds the JSON analytics events used by the tracker and sender. Regular events come from an
 * EventBuilder created through newBuilder. Its constructor fixes a fresh UUID, the session id, a
 * timestamp and the project fields, the setters fill optional ones, and toJson writes them out.
 * Crash events are assembled directly by buildCrashEvent, and isCrashEvent recognises them by
 * their eventName so stored crashes can be sent on their own request.
 */
package is.leap.android.core.c;

import is.leap.android.core.data.model.ProjectParameters;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EventFactory {
    /**
     * projectParameters must be non-null, since the builder constructor reads its fields; the
     * tracker checks this before each call.
     */
    public static EventBuilder newBuilder(String eventName, ProjectParameters projectParameters, String sessionId) {
        return new EventBuilder(eventName, projectParameters, sessionId);
    }

    /**
     * Creates a JSON object representing a crash event with comprehensive details
     * about the crash and runtime context.
     *
     * @param crashDetails    The details of the crash
     * @param projectParam    Project-related parameters
     * @param sessionId       Current session identifier
     * @param coreSdkVersion  Version of the SDK
     * @param auiSdkVersion   Version of the AUI SDK
     * @param deviceInfo      Information about the device
     */
    public static JSONObject buildCrashEvent(String crashDetails,
                                             ProjectParameters projectParam,
                                             String sessionId,
                                             String coreSdkVersion,
                                             String auiSdkVersion,
                                             DeviceInfo deviceInfo) {
        // Create the base JSON object for the crash event
        final JSONObject crashEvent = new JSONObject();

        // putOpt skips null values, so a null session id, version or device field is left out
        // instead of stored. projectParam must be non-null. The random id is what storeEvent uses
        // as the preferences key.
        try {
            // Basic event identification and timestamp
            crashEvent.putOpt("id", StringUtils.getRandomUUID());
            crashEvent.putOpt("sessionId", sessionId);
            crashEvent.putOpt("timestamp", AppUtils.formatUtcDate(null));

            // Project and deployment information
            crashEvent.putOpt("projectId", projectParam.projectId);
            crashEvent.putOpt("deploymentId", projectParam.deploymentId);
            crashEvent.putOpt("deploymentVersion", projectParam.deploymentVersion);
            crashEvent.putOpt("deploymentName", projectParam.deploymentName);

            // Event and SDK metadata
            crashEvent.putOpt("eventName", "leap_crash");
            crashEvent.putOpt("leapCoreSdkVersion", coreSdkVersion);
            crashEvent.putOpt("leapAuiSdkVersion", auiSdkVersion);

            // Optional device information
            if (deviceInfo != null) {
                crashEvent.putOpt("osVersion", deviceInfo.osVersion);
                crashEvent.putOpt("manufacturer", deviceInfo.manufacturer);
                crashEvent.putOpt("product", deviceInfo.product);
            }

            // Crash details
            crashEvent.putOpt("data", crashDetails);
        } catch (JSONException ignored) {
        }

        // Unlike EventBuilder output this has no projectName or isDeploymentTypeLink; crash events
        // are stored and sent directly and never pass through jsonToMap, which needs that flag.
        return crashEvent;
    }

    /**
     * Determines if the given JSON object represents a crash event
     * Checks specifically for the crash event type constant
     */
    public static boolean isCrashEvent(JSONObject eventData) {
        // optString with an empty default makes a missing eventName give false rather than throw;
        // a null object also gives false.
        return eventData != null &&
                "leap_crash".equals(
                        eventData.optString("eventName", "")
                );
    }

    /**
     * The fixed fields are set once in the constructor, so id and timestamp record when the
     * builder was made, not when toJson runs. Two toJson calls give two objects with the same id,
     * which storeEvent would keep as one.
     */
    public static class EventBuilder {
        // region private fields

        private final String eventId;
        private final String sessionId;
        private final String timestamp;
        private final String eventName;
        private final String projectName;
        private final String projectId;
        private final String deploymentId;
        private final String deploymentVersion;
        private final String deploymentName;
        private final boolean deploymentTypeLink;
        private String previousLanguage;
        private String pageName;
        private String elementName;
        private String language;
        private String actionEventType;
        private String actionEventValue;
        private String terminationRule;

        // endregion

        // region private constructor

        private EventBuilder(String eventName, ProjectParameters projectParam, String sessionId) {
            eventId = StringUtils.getRandomUUID();
            this.sessionId = sessionId;
            // The timestamp comes from AppUtils.formatUtcDate and, like the id, is taken at
            // construction.
            timestamp = AppUtils.formatUtcDate(null);

            this.eventName = eventName;
            projectName = projectParam.projectName;
            projectId = projectParam.projectId;
            deploymentId = projectParam.deploymentId;
            deploymentVersion = projectParam.deploymentVersion;
            deploymentName = projectParam.deploymentName;
            // isLink() is read once here so toJson can always write the flag that jsonToMap
            // requires.
            deploymentTypeLink = projectParam.isLink();
        }

        // endregion

        // region setters

        public EventBuilder setActionEventType(String actionEventType) {
            // Each setter returns this for chaining; a field whose setter is never called stays
            // null.
            this.actionEventType = actionEventType;
            return this;
        }

        public EventBuilder setActionEventValue(String actionEventValue) {
            this.actionEventValue = actionEventValue;
            return this;
        }

        public EventBuilder setElementName(String elementName) {
            this.elementName = elementName;
            return this;
        }

        public EventBuilder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public EventBuilder setPageName(String pageName) {
            this.pageName = pageName;
            return this;
        }

        public EventBuilder setPreviousLanguage(String previousLanguage) {
            this.previousLanguage = previousLanguage;
            return this;
        }

        public EventBuilder setTerminationRule(String terminationRule) {
            this.terminationRule = terminationRule;
            return this;
        }

        // endregion

        public JSONObject toJson() {
            final JSONObject json = new JSONObject();

            try {
                // Fields still null are left out by putOpt, so a flow_opt_in event carries no
                // pageName key at all.
                json.putOpt("id", eventId);
                json.putOpt("sessionId", sessionId);
                json.putOpt("timestamp", timestamp);
                json.putOpt("eventName", eventName);
                json.putOpt("projectName", projectName);
                json.putOpt("projectId", projectId);
                json.putOpt("deploymentId", deploymentId);
                json.putOpt("deploymentVersion", deploymentVersion);
                json.putOpt("previousLanguage", previousLanguage);
                json.putOpt("language", language);
                json.putOpt("pageName", pageName);
                json.putOpt("elementName", elementName);
                json.putOpt("actionEventType", actionEventType);
                json.putOpt("actionEventValue", actionEventValue);
                json.putOpt("deploymentName", deploymentName);
                json.putOpt("terminationRule", terminationRule);
                // put is used for the flag: a primitive boolean is never null, so the key is
                // always present, as jsonToMap's getBoolean needs.
                json.put("isDeploymentTypeLink", deploymentTypeLink);
            } catch (JSONException ignored) {
            }

            return json;
        }
    }
}
