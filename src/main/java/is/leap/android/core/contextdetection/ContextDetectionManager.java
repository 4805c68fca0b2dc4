/*
 * Coordinates context detection by taking activity lifecycle calls, config results, UI actions and
 * crash reports and routing them to the detector, the discovery, assist, page and stage managers,
 * the context history and the analytics tracker. Config comes either from saved preferences or
 * from a fetch through the ConfigStore and is placed in LeapCoreCache. onConfigUpdated then loads
 * the assist and discovery lists and attaches the current activity. LeapCoreCache.isConfigured
 * gates the lifecycle work, so detection runs only after a config has been applied and stops again
 * in onStopDetection. UI-facing callbacks are posted to the main thread through AppExecutors.
 */
package is.leap.android.core.contextdetection;

import android.app.Activity;
import android.util.Pair;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.c.AnalyticsTracker;
import is.leap.android.core.c.EventUtils;
import is.leap.android.core.common.crash.CrashReporter;
import is.leap.android.core.contextdetection.detector.ContextDetector;
import is.leap.android.core.contextdetection.detector.ScriptListener;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.config.ConfigStore;
import is.leap.android.core.data.model.AppConfig;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.DataPayload;
import is.leap.android.core.data.model.Flow;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.ProjectParameters;
import is.leap.android.core.data.model.WebContentAction;
import is.leap.android.core.util.StringUtils;

import leap.core.PreferencesHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class ContextDetectionManager implements UIContextContract.UIListener,
        ActivityContextListener,
        ContextStateProvider,
        CrashReporter.CrashReportListener,
        ScriptListener,
        ConfigStore.ConfigCallback,
        ContextListener {

    private static final String TAG = "ContextDetectionManager";
    private final AppExecutors executors;

    private final DiscoveryManager discoveryManager;
    private final ContextHistory contextHistory;
    private final PageManager pageManager;
    private final ContextDetector detector;
    private final AssistManager assistManager;
    /**
     * Receives the analytics events reported here; it is built with the background executor from
     * AppExecutors.
     */
    private final ContextEventListener eventReporter;
    private final StageManager stageManager;
    private final DiscoveryDisabler discoveryDisabler;

    private final ConfigStore configStore;

    /**
     * UI-side listener set through setContextListener; it stays null until then, which is why most
     * uses check for null first.
     */
    private UIContextContract.ContextListener contextListener;
    /**
     * Holds the resume timestamp in milliseconds, and after onActivityPause the elapsed seconds
     * computed from it; -1 before the first resume.
     */
    private long activityResumeTime = -1;

    /**
     * True from onStartDetection until onStopDetection; onActivityPause saves the last session
     * time only while it is set.
     */
    private boolean isResumed = false;

    public ContextDetectionManager(AppExecutors executors, ConfigStore configStore) {
        this.executors = executors;
        this.configStore = configStore;

        // initialize dependencies by order
        discoveryManager = new DiscoveryManager(this);
        contextHistory = new ContextHistory();
        pageManager = new PageManager(this);
        stageManager = new StageManager(pageManager);
        assistManager = new AssistManager(this);
        eventReporter = new AnalyticsTracker(executors.bgThread());
        // The detector takes the managers and history created above, so they must exist before
        // this line; the manager itself is passed in as well.
        detector = new ContextDetector(executors, discoveryManager, contextHistory, pageManager, stageManager, assistManager, this);
        // The disabler shares the same discovery manager and history instances that the detector
        // holds, so disabling a discovery changes state the detector also sees.
        discoveryDisabler = new DiscoveryDisabler(discoveryManager, contextHistory);

        // The crash reporter is given this manager, whose report method attaches the active
        // project to each crash event.
        new CrashReporter(this);
    }

    /**
     * Common path for attaching an activity to the detector; resume, config update and language
     * events all reach the detector through here.
     */
    private void detectActivity(Activity activity) {
        detector.attachActivity(activity);
    }

    //Initiate a new config call if there is no cached deployment
    @Override
    public void onStartDetection() {
        // Set before the config checks, so a pause that arrives during a pending fetch still saves
        // the last session time.
        isResumed = true;
        // Without a config store no config can be loaded, so detection stays idle.
        if (configStore == null)
            return;

        if (configStore.isDeploymentCached()) {
            // A cached deployment first resets the detector and tells the UI about a config
            // update, and only then is the saved config applied.
            onConfigReady(false, "LINK");
            // loads the cached config into LeapCoreCache when one is present, else fetches it
            if (shouldSkipCachedConfig())
                configStore.fetchConfig(this);
            else
                onConfigUpdated();
        } else
            configStore.fetchConfig(this);
    }


    @Override
    public void onStopDetection() {
        // Clearing isConfigured first makes later resume and pause calls skip detection until a
        // new config is applied.
        LeapCoreCache.isConfigured = false;
        isResumed = false;
        detector.cancelPending();
        detector.stop();
        detector.resetAll();
        if (configStore != null)
            configStore.reset();
    }

    //region  ..PREVIEW, CACHED AND SAVED CONFIG........................................................................

    // PREVIEW -------------------------------------------------------------------------------------

    @Override
    public void onPreviewConfigReceived(JSONObject configJson) {
        // A preview payload that fails to parse is dropped, and the current config and flags stay
        // unchanged.
        AppConfig appConfig = parsePreviewConfig(configJson);
        if (appConfig == null) {
            return;
        }
        // Queued events are flushed with the current api key and id before the config and api key
        // are replaced, so they go out under the previous values.
        eventReporter.flushQueue(LeapCoreCache.apiKey, LeapCoreCache.leapId);

        LeapCoreCache.replaceConfig(appConfig);
        // Preview mode gets a fresh generated id and forces Leap on, then reads the stored api
        // key, which is null if none was saved.
        LeapCoreCache.generatedId = StringUtils.getRandomUUID();
        PreferencesHolder preferencesHolder = PreferencesHolder.getInstance();
        LeapCoreCache.apiKey = preferencesHolder.getString(preferencesHolder.leapPrefs, "leap_api_key", null);
        LeapCoreCache.isLeapEnabled = true;
        LeapCoreCache.isPreviewModeON = true;

        onConfigUpdated();
    }

    // UTILITY METHODS FOR PREVIEW AND CACHE------------------------------------------------------------------------------

    private AppConfig parsePreviewConfig(JSONObject configJson) {
        try {
            return AppConfig.parseWithFlag(configJson, true);
        } catch (JSONException e) {
            LeapLogger.logConfig("JSON Parsing failed: " + e);
            return null;
        }
    }

    /**
     * Reads the JSON config string stored under leap_configuration. It returns null when
     * preferences give no parseable object and lets DataPayload parse errors propagate to the
     * caller.
     */
    private DataPayload loadSavedConfig() throws JSONException {
        PreferencesHolder preferencesHolder = LeapCoreInternal.getSharedPref();
        String cookie = preferencesHolder.getString(preferencesHolder.leapPrefs, "leap_configuration", null);
        JSONObject cachedConfig = preferencesHolder.parseJson(cookie);

        if (cachedConfig == null)
            return null;

        return DataPayload.parse(cachedConfig);
    }

    /**
     * Returns true, meaning fetch instead, when the saved config is missing, throws while parsing
     * or yields no AppConfig. Only on success does it replace LeapCoreCache's config as a side
     * effect.
     */
    private boolean shouldSkipCachedConfig() {
        DataPayload configPayload = null;
        try {
            configPayload = loadSavedConfig();
        } catch (JSONException e) {
            LeapLogger.logCore("JSON Exception : Invalid Cache config");
        }

        if (configPayload == null)
            return true;

        AppConfig appConfig = configPayload.parseConfigs();
        if (appConfig == null)
            return true;

        LeapCoreCache.replaceConfig(appConfig);
        return false;
    }

    //endregion ---------------------------------------------------------------------------------------------------------

    @Override
    public void onConfigUpdated() {
        // Nothing is applied while Leap is disabled, so isConfigured stays false and detection
        // does not start.
        if (!LeapCoreCache.isLeapEnabled)
            return;

        LeapLogger.logConfig(TAG + " onConfigFetched");

        // When configStore.isInDiscovery() is true, the deployment's past discovery experience,
        // counters and assist frequencies are cleared so the new deployment starts from zero; -1
        // from the lookups means the deployment id maps to no discovery or assist.
        if (configStore.isInDiscovery()) {
            String deploymentId = configStore.getDeploymentId();
            int discoveryId = LeapCoreCache.getDiscoveryId(deploymentId);
            if (discoveryId != -1) {
                contextListener.resetPastUserExpForProject(discoveryId);
                discoveryManager.clearDiscoveryData(discoveryId);
            }
            int assistId = LeapCoreCache.getAssistId(deploymentId);
            if (assistId != -1)
                assistManager.resetFrequencies(assistId);
        }

        // The store is reset before isConfigured is set, and the lists are loaded before the
        // activity is attached, so detection starts only against the new lists.
        configStore.reset();
        LeapCoreCache.isConfigured = true;

        //Set assist, prompt and discovery lists
        assistManager.setAssistList(LeapCoreCache.assistList, false);
        // Native and web assists go through the same manager and are told apart by the flag.
        assistManager.setAssistList(LeapCoreCache.webAssistList, true);
        discoveryManager.setDiscoveries(LeapCoreCache.discoveryList);


        //send new config to ui-context
        if (contextListener != null) {
            contextListener.onConfigFetched(LeapCoreCache.soundsMap, LeapCoreCache.remoteUrlMap, LeapCoreCache.languages, LeapCoreCache.defaultAccessibilityText);
        }
        LeapCoreCache.indexNativeIdentifiers(LeapCoreCache.nativeIdentifiers);

        Activity activity = LeapCoreInternal.getCurrentActivity();
        // Without a foreground activity the lists are loaded, but detection waits for the next
        // resume, which attaches the activity itself.
        if (activity == null)
            return;
        detectActivity(activity);
    }

    @Override
    public int getFlowId() {
        // Id of the top flow in the context history, or -1 when there is none.
        return contextHistory.getCurrentContextId();
    }

    @Override
    public void onRequestFailed(int reason) {
        // A failed config request clears everything written through leapEditor and flags the SDK
        // as initializing again.
        LeapLogger.logConfigQuiet("Config Error: " + reason);
        LeapCoreCache.isInitializing = true;
        LeapCoreInternal.getSharedPref().leapEditor.clear().apply();
    }


    //Activity lifecycle callbacks
    @Override
    public void onActivityResume(Activity activity) {
        // The timestamp is taken on the calling thread before posting, so time spent in the queue
        // counts toward the visit.
        activityResumeTime = System.currentTimeMillis();
        LeapLogger.logCore(TAG + " onActivityResume");
        executors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                // The UI listener hears about every resume, even before a config is applied;
                // detection itself waits for isConfigured.
                if (contextListener != null) {
                    contextListener.onActivityResume(activity);
                }
                if (!LeapCoreCache.isConfigured) {
                    return;
                }
                // The detector is reset before the resumed activity is attached, so detection
                // state from the previous screen does not carry over.
                detector.reset();
                startDetectionForActivity(ContextDetectionManager.this, activity);
            }
        });
    }

    private static void startDetectionForActivity(ContextDetectionManager contextDetectionManager, Activity activity) {
        contextDetectionManager.detectActivity(activity);
    }

    @Override
    public void onActivityPause(Activity activity) {
        // Turns the resume timestamp into whole seconds on screen: resumed at 10,000 ms and paused
        // at 25,500 ms gives 15, because integer division drops the half second.
        activityResumeTime = (System.currentTimeMillis() - activityResumeTime) / 1000;
        LeapCoreCache.addTotalTimeSpent(activityResumeTime);

        if (isResumed)
            LeapCoreCache.saveLastSessionTime();

        // Timing is recorded on every pause, but flushing, cancelling and flow checks run only
        // after a config has been applied.
        if (!LeapCoreCache.isConfigured)
            return;

        LeapLogger.logCore(TAG + " onActivityPause");

        // Queued analytics are flushed on each configured pause, using the current api key and id.
        eventReporter.flushQueue(LeapCoreCache.apiKey, LeapCoreCache.leapId);

        // Pending detection work is cancelled so nothing fires against the activity that is being
        // paused.
        detector.cancelPending();

        // contextListener is dereferenced without a null check once configured. Outside discovery,
        // a successful current stage completes the flow here.
        if (!contextListener.isInDiscovery()) {
            stageManager.checkFlowCompleted();
        }

        // The UI pause notice is posted to the main thread after the flow check has run.
        executors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                if (contextListener != null) {
                    contextListener.onActivityPause();
                }
            }
        });
    }

    @Override
    public void onActivityStarted(final Activity activity) {
        executors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                // Started activities are attached with the extra flag set, on the main thread;
                // this runs whether or not a config has been applied.
                detector.attachActivity(activity, true);
            }
        });
    }

    //Events coming from the AUI
    @Override
    public void onAction(String key, Object data) {
        // UI keys either suspend triggers while a settings or language view is open, sometimes
        // also cancelling pending detection, or re-attach the current activity once it closes;
        // unknown keys are ignored.
        if ("disableAssistantClickEvent".equals(key)) {
            detector.suspendTriggers();
        } else if ("changeLangClickedEvent".equals(key)) {
            detector.suspendTriggers();
            detector.cancelPending();
        } else if ("langSelectedFromSettingEvent".equals(key)) {
            // Here the detector is reset before re-attaching, while langOptionDismissed only
            // re-attaches and keeps the detector state.
            detector.reset();
            detectActivity(LeapCoreInternal.getCurrentActivity());
        } else if ("langOptionDismissed".equals(key)) {
            detectActivity(LeapCoreInternal.getCurrentActivity());
        } else if ("disableAssistantVisible".equals(key)) {
            // data must be a Boolean here; a null or any other type throws on the cast.
            boolean isOpen = (boolean) data;
            if (!isOpen) {
                detector.reset();
                detectActivity(LeapCoreInternal.getCurrentActivity());
            } else {
                detector.suspendTriggers();
                detector.cancelPending();
            }
        }
    }

    @Override
    public String getCurrentFlowName() {
        // Uses the active discovery's project type as the flow name, or null when no discovery is
        // active.
        ProjectParameters pp = discoveryManager.getActiveContextInfo();
        return pp == null ? null : pp.projectType;
    }

    @Override
    public void onSessionStarted(String apiKey, String clientId, String sessionId) {
        // The session id is set on the tracker before the stored events for this api key and
        // client id are sent.
        eventReporter.setSessionId(sessionId);
        eventReporter.sendStoredEvents(apiKey, clientId);
    }

    @Override
    public void onLanguageSelected(String previousLanguage, String language) {
        eventReporter.onLanguageChange(discoveryManager.getActiveContextInfo(), language, previousLanguage);
    }

    @Override
    public void onInstructionVisible(String contextType, Instruction instruction) {
        // A null or empty type is ignored, as is any type other than discovery, assist or flow.
        if (StringUtils.isNullOrEmpty(contextType))
            return;
        switch (contextType) {
            case "discovery": {
                // A visible discovery instruction is reported as the flow start and then counted
                // toward the session frequency by onDiscoveryShown.
                reportDiscoveryVisible(discoveryManager.getActiveContextInfo(), instruction);
                discoveryManager.onDiscoveryShown();
                break;
            }
            case "assist": {
                reportAssistVisible(assistManager.getCurrentCachedAssist(), instruction);
                break;
            }
            case "flow": {
                reportFlowVisible(discoveryManager.getActiveContextInfo(), instruction);
                break;
            }
        }
    }

    @Override
    public void onInstructionComplete(String contextType, Instruction instruction) {
        // Any type other than flow, null included, completes the current assist.
        if ("flow".equals(contextType)) {
            stageManager.dismissAndCheckFlow();
        } else {
            assistManager.onAssistComplete();
        }
    }

    @Override
    public void onConfigReady(boolean skipIfDefault, String projectType) {

        // Pending detection is cancelled and the download status maps are cleared before the
        // DEFAULT check, so they are cleared even when the rest is skipped.
        detector.cancelPending();
        //Clean up download status maps if config fetch happened in discovery
        LeapCoreCache.fileDownloadStatusMap.clear();
        LeapCoreCache.contextAliasDownloadStatus.clear();

        // With skipIfDefault true, a DEFAULT project stops here, so the UI gets no configUpdate
        // event and the detector keeps its state; onStartDetection passes false with LINK and so
        // always reaches the reset.
        if ("DEFAULT".equals(projectType) && skipIfDefault)
            return;

        if (contextListener != null)
            contextListener.onLeapContextEvent("configUpdate");

        detector.reset();
        detector.resetAll();
    }

    /**
     * Also hands the listener to the detector so both use the same UI listener; until this is
     * called, the null checks here skip UI notifications.
     */
    public void setContextListener(UIContextContract.ContextListener contextListener) {
        this.contextListener = contextListener;
        detector.setContextListener(contextListener);
    }

    @Override
    public void report(String stack) {
        // Crash events are attributed to the active discovery, else to the cached assist, which
        // may also be null.
        ProjectParameters pp = discoveryManager.getActiveContextInfo();
        if (pp == null)
            pp = assistManager.getCurrentCachedAssist();

        eventReporter.onCrash(pp, stack, LeapCoreCache.apiKey, LeapCoreCache.leapId, LeapCoreCache.generatedId, LeapCoreCache.sdkVersion, LeapCoreCache.auiSdkVersion, LeapCoreCache.deviceInfo);
    }

    @Override
    public void onEndFlowFromAUI(String contextType, WebContentAction webContentAction) {
        LeapLogger.logLeapContext(TAG + " onEndFlowFromAUI");
        // The action from the web content is recorded first; onStopClicked then reports the stop
        // and resets the detector.
        onActionTaken(contextType, webContentAction.getActionEventAndValuePair());
        onStopClicked();
    }

    @Override
    public void onAssistActionTaken(String contextType, Instruction instruction, String actionName) {
        // Flow actions use the active discovery's project and dismiss the current stage; any other
        // type uses the cached assist and completes it.
        if ("flow".equals(contextType)) {
            trackInstructionAction(contextType, instruction, discoveryManager.getActiveContextInfo(), actionName);
            stageManager.dismissCurrentStage();
        } else {
            trackInstructionAction(contextType, instruction, assistManager.getCurrentCachedAssist(), actionName);
            assistManager.completeLastAssist();
        }
    }

    public void trackInstructionAction(String contextType, Instruction instruction, ProjectParameters pp, String actionName) {
        // An anchor click is reported only when EventUtils deems the instruction's highlight
        // trackable, and the method returns either way, so it never reaches the close handling
        // below.
        if ("anchorClick".equals(actionName) && instruction != null) {
            AssistInfo assistInfo = instruction.assistInfo;
            if (assistInfo != null && EventUtils.isTrackableHighlight(assistInfo.type, assistInfo.highlightAnchor, assistInfo.isDismissibleOnAnchorClick()))
                onAnchorClick(contextType);
            return;
        }

        if (StringUtils.isNullOrEmpty(actionName)) {
            return;
        }
        switch (actionName) {
            // These four dismiss gestures are all reported as close; other action names produce no
            // event here.
            case "swipeToDismiss":
            case "crossClick":
            case "outsideClick":
            case "outsideAnchorClick":
                if ("assist".equals(contextType))
                    eventReporter.onAssistElementAction(pp, LeapCoreCache.audioLocale, "close", null);
                else if ("flow".equals(contextType))
                    eventReporter.onFlowElementAction(pp, pageManager.getCurrentPageName(), stageManager.getCurrentName(), LeapCoreCache.audioLocale, "close", null);
                break;
        }
    }

    @Override
    public void onActionTaken(String contextType, Pair<String, String> actionDetails) {
        if (StringUtils.isNullOrEmpty(contextType))
            return;
        // actionDetails supplies the event name and value and must be non-null for assist and
        // flow. Those two types also complete the assist or dismiss the stage, while a discovery
        // action only updates the session count.
        switch (contextType) {
            case "assist": {
                eventReporter.onAssistElementAction(assistManager.getCurrentCachedAssist(), LeapCoreCache.audioLocale, actionDetails.first, actionDetails.second);
                assistManager.completeLastAssist();
                break;
            }
            case "flow": {
                eventReporter.onFlowElementAction(discoveryManager.getActiveContextInfo(), pageManager.getCurrentPageName(), stageManager.getCurrentName(), LeapCoreCache.audioLocale, actionDetails.first, actionDetails.second);
                stageManager.dismissCurrentStage();
                break;
            }
            case "discovery": {
                discoveryManager.onDiscoveryShown();
                break;
            }
        }
    }

    @Override
    public void onProjectTerminated(String reason, ProjectParameters pp) {
        // Only link projects, or a null project, are reported as terminated; every other project
        // returns silently.
        if (!(pp == null || pp.isLink())) {
            return;
        }
        eventReporter.onProjectTermination(pp, LeapCoreCache.audioLocale, reason);
    }

    @Override
    public void onDiscoveryOptOut() {
        // The opt-out is reported before dismissal because onDiscoveryDismissed may reset the
        // active discovery, leaving no project to attribute it to; the tracker is reset last.
        eventReporter.onFlowOptOut(discoveryManager.getActiveContextInfo(), LeapCoreCache.audioLocale);
        discoveryManager.onDiscoveryDismissed();
        eventReporter.reset();
    }

    @Override
    public void onStopClicked() {
        // The stop is reported with the current page and stage names before the detector is reset.
        eventReporter.onFlowStop(discoveryManager.getActiveContextInfo(), LeapCoreCache.audioLocale, pageManager.getCurrentPageName(), stageManager.getCurrentName());
        detector.reset();
        detector.resetAll();
    }

    /**
     * anchor_click is recorded only for assist or flow contexts; other types are ignored.
     */
    @Override
    public void onAnchorClick(String contextType) {
        if ("assist".equals(contextType))
            eventReporter.onAssistElementAction(assistManager.getCurrentCachedAssist(), LeapCoreCache.audioLocale, "anchor_click", null);
        else if ("flow".equals(contextType)) {
            eventReporter.onFlowElementAction(discoveryManager.getActiveContextInfo(), pageManager.getCurrentPageName(), stageManager.getCurrentName(), LeapCoreCache.audioLocale, "anchor_click", null);
        }
    }

    @Override
    public void onLeapDisabled(int contextId) {
        // Reported before disabling, since disableDiscovery removes the discovery and clears the
        // active one.
        eventReporter.onFlowDisable(discoveryManager.getActiveContextInfo(), LeapCoreCache.audioLocale);
        discoveryDisabler.disableDiscovery(contextId);
    }

    @Override
    public void onSdkDisable() {
        ProjectParameters pp = discoveryManager.getActiveContextInfo();
        if (pp == null)
            pp = assistManager.getCurrentCachedAssist();
        eventReporter.onSdkDisable(pp, LeapCoreCache.apiKey, LeapCoreCache.leapId);
    }

    private void reportDiscoveryVisible(ProjectParameters pp, Instruction instruction) {
        // A null instruction produces no event; otherwise the instruction's unique id marks the
        // flow start.
        if (instruction == null)
            return;
        eventReporter.onFlowStart(pp, LeapCoreCache.audioLocale, instruction.uniqueId);
    }

    private void reportAssistVisible(ProjectParameters pp, Instruction instruction) {
        if (instruction == null)
            return;
        eventReporter.onAssistElementSeen(pp, LeapCoreCache.audioLocale, assistManager.getCurrentName(), instruction.uniqueId);
    }

    @Override
    public void onFlowStarted(final int changedContextId, final boolean isDown) {

        // If getFlow returns null, ContextHistory's push ignores it.
        Flow flow = LeapCoreCache.getFlow(changedContextId);


        eventReporter.onFlowOptIn(discoveryManager.getActiveContextInfo(), LeapCoreCache.audioLocale);

        // isDown pushes the flow on top of the current history, so popContext later returns to the
        // previous flow; otherwise the history is cleared and restarted with this flow. Stages are
        // reset in both cases.
        if (isDown) {
            pageManager.clearAll();
            stageManager.reset();
            contextHistory.addContext(flow);
        } else {
            pageManager.reset();
            stageManager.reset();
            contextHistory.resetHistoryTo(flow);
        }

    }

    private void reportFlowVisible(ProjectParameters pp, Instruction instruction) {
        if (instruction == null)
            return;
        eventReporter.onFlowElementSeen(pp, LeapCoreCache.audioLocale, pageManager.getCurrentPageName(), stageManager.getCurrentName(), instruction.uniqueId);
    }

    @Override
    public void onFlowCompleted() {
        // Success is reported before onFlowCompletedForDiscovery clears the active discovery, and
        // the detector is reset before the finished flow is popped from the history.
        LeapLogger.logLeapContext(TAG + " onFlowCompleted");
        if (contextListener != null)
            contextListener.onLeapContextEvent("onSuccess");
        eventReporter.onFlowSuccess(discoveryManager.getActiveContextInfo(), LeapCoreCache.audioLocale);
        discoveryManager.onFlowCompletedForDiscovery();
        detector.reset();
        detector.resetAll();
        contextHistory.popContext();
    }
}
