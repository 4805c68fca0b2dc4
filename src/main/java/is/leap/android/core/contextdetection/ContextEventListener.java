package is.leap.android.core.contextdetection;

import is.leap.android.core.c.DeviceInfo;
import is.leap.android.core.data.model.ProjectParameters;

/**
 * Callbacks for analytics events of flows, assists and the SDK; most carry the cached project
 * parameters and the language.
 */
public interface ContextEventListener {

    /**
     * Device information is passed only with a crash, not with the other events.
     */
    void onCrash(ProjectParameters params, String stack, String apiKey, String clientId, String sessionId, String coreSdkVersion, String auiSdkVersion,
                         DeviceInfo deviceInfo);

    void setSessionId(String sessionId);

    void sendStoredEvents(String apiKey, String clientId);

    void flushQueue(String apiKey, String clientId);

    void reset();

    void onFlowSuccess(ProjectParameters params, String language);

    void onFlowStop(ProjectParameters params, String language, String pageName, String elementName);

    void onFlowOptIn(ProjectParameters params, String language);

    void onFlowStart(ProjectParameters params, String language, String key);

    void onProjectTermination(ProjectParameters params, String language, String terminationRule);

    void onAssistElementSeen(ProjectParameters params, String language, String elementName, String eventKey);

    void onFlowElementSeen(ProjectParameters params, String language, String pageName, String elementName, String key);

    /**
     * Unlike the assist action, this one carries the page and element names as well.
     */
    void onFlowElementAction(ProjectParameters params, String pageName, String elementName, String language, String actionEventType, String actionEventValue);

    void onFlowOptOut(ProjectParameters params, String language);

    void onLanguageChange(ProjectParameters params, String language, String previousLanguage);

    void onFlowDisable(ProjectParameters params, String language);

    /**
     * Only the action callbacks take an event type and value.
     */
    void onAssistElementAction(ProjectParameters params, String language, String actionEventType, String actionEventValue);

    void onSdkDisable(ProjectParameters params, String apiKey, String clientId);
}
