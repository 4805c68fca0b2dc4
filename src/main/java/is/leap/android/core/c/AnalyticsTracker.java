/*
 * Turns context callbacks into analytics events. Each event callback first returns when
 * ProjectParameters is null. Most then post a task to the ThreadHandler that builds the event with
 * EventFactory and hands it to dispatchEvent, which offers it to the app's registered
 * ClientCallback as a string map and then queues it in the AnalyticsSender. onFlowStart and both
 * element-seen callbacks share lastKey to drop an immediate repeat, and reset clears it. onCrash
 * and onSdkDisable skip dispatchEvent and store their event straight into the preferences.
 */
package is.leap.android.core.c;

import static is.leap.android.core.LeapLogger.logAnalytics;

import leap.core.ClientCallback;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contextdetection.ContextEventListener;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectParameters;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTracker implements ContextEventListener {
    /**
     * Most sender work runs in tasks posted here; onCrash calls storeEvent directly on the
     * caller's thread.
     */
    private final AppExecutors.ThreadHandler threadHandler;
    private final AnalyticsSender sender;
    /**
     * Read inside each posted task when it runs, not when it is posted, so an event carries
     * whatever setSessionId last set before the task ran.
     */
    private String sessionId;
    /**
     * Key of the last accepted flow-start or element-seen event. Only one key is remembered: a
     * repeat of "k_en" right after onFlowStart stored it is dropped, but it is accepted again once
     * any other key has come in between.
     */
    private String lastKey;

    public AnalyticsTracker(AppExecutors.ThreadHandler threadHandler) {
        this.threadHandler = threadHandler;
        sender = new AnalyticsSender();
    }

    /**
     * jsonToMap throws when the event has no isDeploymentTypeLink flag; the exception is swallowed
     * and the map stays empty, so the callback is skipped rather than given a partial event.
     */
    private void notifyClientCallback(final JSONObject data) {
        ClientCallback clientCallback = LeapCoreInternal.getLeapEventCallbacks();
        if (clientCallback == null) {
            return; // no callback registered
        }

        Map<String, String> event = new HashMap<>();
        try {
            event = EventUtils.jsonToMap(data);
        } catch (JSONException ignored) {
        }

        if (event == null || event.isEmpty()) {
            return; // nothing to send
        }

        logAnalytics(new StringBuilder()
                .append("Sending client callback for event: ")
                .append(event.get("eventName"))
                .append(" : ")
                .append(new JSONObject(event).toString())
                .toString());

        clientCallback.onResult(event);
    }

    /**
     * Logs the reason so a dropped event leaves a log line, and returns true so the caller returns
     * without posting anything.
     */
    private boolean isProjectParamMissing(ProjectParameters projectParam) {
        if (projectParam == null) {
            logAnalytics("projectParam not available, so can't send analytics");
            return true;
        }
        return false;
    }

    /**
     * Preview mode keeps events from both the client and the sender. The client callback must run
     * before the flag is removed, because jsonToMap reads isDeploymentTypeLink; removing it
     * afterwards keeps it out of the queued and stored JSON.
     */
    private void dispatchEvent(JSONObject data) {
        if (LeapCoreCache.isPreviewModeON) {
            return; // do nothing
        }

        notifyClientCallback(data); // callback to client

        data.remove("isDeploymentTypeLink");

        // LeapCoreCache.leapId is passed as the clientId and, like apiKey, is read when the task
        // runs, not when the callback fired.
        sender.enqueueEvent(data, LeapCoreCache.apiKey, LeapCoreCache.leapId);
    }

    @Override
    public void reset() {
        lastKey = null;
    }

    @Override
    public void onFlowOptIn(ProjectParameters projectParam, String language) {
        if (isProjectParamMissing(projectParam)) return;

        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject data = EventFactory.newBuilder("flow_opt_in", projectParam, sessionId)
                        .setLanguage(language)
                        .toJson();

                dispatchEvent(data);
            }
        });
    }

    @Override
    public void onFlowStart(ProjectParameters projectParam, String language, String key) {
        // Joining key and language with "_" makes the same key in another language a new event; a
        // null key or language becomes the text "null" instead of throwing.
        String eventKey = key + "_" + language;
        if (isProjectParamMissing(projectParam) || eventKey.equals(lastKey)) {
            return; // duplicate event can't be sent
        }

        // lastKey is set on the caller's thread before posting, so the duplicate check does not
        // wait on the handler.
        lastKey = eventKey;

        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject data = EventFactory.newBuilder("flow_start", projectParam, sessionId)
                        .setLanguage(language)
                        .toJson();

                dispatchEvent(data);
            }
        });
    }

    /**
     * No duplicate check here: every stop is posted, with its page and element names.
     */
    @Override
    public void onFlowStop(ProjectParameters projectParam,
                                  final String language,
                                  final String pageName,
                                  final String elementName) {
        if (isProjectParamMissing(projectParam)) return;

        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject data = EventFactory.newBuilder("flow_stop", projectParam, sessionId)
                        .setLanguage(language)
                        .setPageName(pageName)
                        .setElementName(elementName)
                        .toJson();

                dispatchEvent(data);
            }
        });
    }

    /**
     * The sessionId parameter shadows the field, so the crash carries the caller's session id
     * rather than the one from setSessionId. It runs on the caller's thread, with no preview-mode
     * check and no client callback.
     */
    @Override
    public void onCrash(ProjectParameters projectParam, String crashDetails, String apiKey, String clientId, String sessionId, String coreSdkVersion, String auiSdkVersion, DeviceInfo deviceInfo) {
        // A crash event is stored straight into preferences instead of being queued. It is sent
        // only by sendStoredEvents.
        if (isProjectParamMissing(projectParam) || crashDetails == null) return;

        // Build crash event
        final JSONObject crashEvent = EventFactory.buildCrashEvent(crashDetails, projectParam, sessionId, coreSdkVersion, auiSdkVersion, deviceInfo);

        // Persist the crash event immediately, versus other events that are batched
        sender.storeEvent(crashEvent);
    }

    @Override
    public void onFlowElementSeen(ProjectParameters projectParam,
                                  final String language,
                                  final String pageName,
                                  final String elementName,
                                  String key) {
        // Shares lastKey with onFlowStart: when a flow start and an element seen with the same key
        // and language arrive back to back, only the first gets through.
        String eventKey = key + "_" + language;
        if (isProjectParamMissing(projectParam) || eventKey.equals(lastKey)) {
            return; // duplicate event can't be sent
        }

        lastKey = eventKey;

        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject data = EventFactory.newBuilder("element_seen", projectParam, sessionId)
                        .setLanguage(language)
                        .setPageName(pageName)
                        .setElementName(elementName)
                        .toJson();

                dispatchEvent(data);
            }
        });
    }

    @Override
    public void onAssistElementSeen(ProjectParameters projectParam,
                               final String language,
                               final String elementName,
                               final String eventKey) {

        // Here the key is used as given, without a language suffix, and must not be null because
        // equals is called on it.
        if (isProjectParamMissing(projectParam) || eventKey.equals(lastKey)) {
            return; // duplicate event can't be sent
        }

        lastKey = eventKey;

        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject data = EventFactory.newBuilder("element_seen", projectParam, sessionId)
                        .setLanguage(language)
                        .setElementName(elementName)
                        .toJson();

                dispatchEvent(data);
            }
        });
    }

    @Override
    public void flushQueue(final String apiKey, final String clientId) {
        // Skips posting a task when the queue is empty at the time of the call.
        if (sender.isQueueEmpty()) return;

        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                logAnalytics("flushPendingEventsInQueue()");

                sender.flushQueue(apiKey, clientId);
            }
        });
    }

    @Override
    public void sendStoredEvents(final String apiKey, final String clientId) {
        // Re-sends whatever the preferences still hold, which includes events from batches that
        // failed or were cleared.
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                logAnalytics("flushCachedEvents()");

                sender.sendStoredEvents(apiKey, clientId);
            }
        });
    }

    @Override
    public void onFlowOptOut(ProjectParameters projectParam, final String language) {
        if (isProjectParamMissing(projectParam)) return;

        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject data = EventFactory.newBuilder("flow_opt_out", projectParam, sessionId)
                        .setLanguage(language)
                        .toJson();

                dispatchEvent(data);
            }
        });
    }

    /**
     * Not deduplicated: each action is posted with its type and value.
     */
    @Override
    public void onFlowElementAction(ProjectParameters projectParam,
                              final String pageName,
                              final String elementName,
                              final String language, final String actionEventType, final String actionEventValue) {
        if (isProjectParamMissing(projectParam)) return;

        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject data = EventFactory.newBuilder("element_action", projectParam, sessionId)
                        .setElementName(elementName)
                        .setPageName(pageName)
                        .setLanguage(language)
                        .setActionEventType(actionEventType)
                        .setActionEventValue(actionEventValue)
                        .toJson();

                dispatchEvent(data);
            }
        });
    }

    @Override
    public void onSdkDisable(ProjectParameters projectParam, final String apiKey, final String clientId) {
        if (isProjectParamMissing(projectParam)) return;

        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject data = EventFactory.newBuilder("leap_sdk_disable", projectParam, sessionId)
                        .toJson();

                sender.storeEvent(data);
                sender.clearQueue();
                // sendStoredEvents posts a new task, so the send runs after this task finishes. By then the
                // disable event's apply() has been issued.
                sendStoredEvents(apiKey, clientId);
            }
        });
    }

    @Override
    public void onAssistElementAction(ProjectParameters projectParam,
                                final String language,
                                final String actionEventType,
                                final String actionEventValue) {
        if (isProjectParamMissing(projectParam)) return;

        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject data = EventFactory.newBuilder("element_action", projectParam, sessionId)
                        .setLanguage(language)
                        .setActionEventType(actionEventType)
                        .setActionEventValue(actionEventValue)
                        .toJson();

                dispatchEvent(data);
            }
        });
    }

    @Override
    public void onFlowSuccess(ProjectParameters projectParam, final String language) {
        if (isProjectParamMissing(projectParam)) return;

        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject data = EventFactory.newBuilder("flow_success", projectParam, sessionId)
                        .setLanguage(language)
                        .toJson();

                dispatchEvent(data);
            }
        });
    }

    @Override
    public void onFlowDisable(ProjectParameters projectParam, final String language) {
        if (isProjectParamMissing(projectParam)) return;

        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject data = EventFactory.newBuilder("flow_disable", projectParam, sessionId)
                        .setLanguage(language)
                        .toJson();

                dispatchEvent(data);
            }
        });
    }

    /**
     * The termination rule is written into the event; if it or the language is null, toJson leaves
     * that key out.
     */
    @Override
    public void onProjectTermination(ProjectParameters projectParam,
                                final String language,
                                final String terminationRule) {
        if (isProjectParamMissing(projectParam)) return;

        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject data = EventFactory.newBuilder("project_termination", projectParam, sessionId)
                        .setLanguage(language)
                        .setTerminationRule(terminationRule)
                        .toJson();

                dispatchEvent(data);
            }
        });
    }

    @Override
    public void onLanguageChange(ProjectParameters projectParam,
                                final String language,
                                final String previousLanguage) {
        // No event when the language did not change; language must not be null, since equals is
        // called on it.
        if (isProjectParamMissing(projectParam) || language.equals(previousLanguage)) return;

        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject data = EventFactory.newBuilder("flow_language_change", projectParam, sessionId)
                        .setLanguage(language)
                        .setPreviousLanguage(previousLanguage)
                        .toJson();

                dispatchEvent(data);
            }
        });
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
