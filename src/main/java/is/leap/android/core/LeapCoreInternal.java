/*
 * Owns the SDK's runtime objects and the order in which they start. init wires the executors,
 * config repository, context detection manager and activity tracker, then registers the tracker
 * with the Application. A start call saves the API key on the caller's thread. startSync then runs
 * on the disk executor: it stores user properties, optional deployment data and session data, and
 * either hands off to DataInitializer or refreshes the id and starts the session itself. Several
 * static getters return null before init.
 */
package is.leap.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.webkit.WebView;

import is.leap.android.core.contextdetection.ActivityContextListener;
import is.leap.android.core.contextdetection.ContextDetectionManager;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.DataInitializer;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.config.ConfigRepository;
import is.leap.android.core.data.config.ConfigStore;
import is.leap.android.core.networking.ThreadExecutor;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StringUtils;
import leap.core.ClientCallback;
import leap.core.PreferencesHolder;

import java.util.Map;

public class LeapCoreInternal implements DataInitializer.InitCallback {
    /**
     * Assigned at the start of init, before anything reads it; the static getters all read through
     * it.
     */
    private static LeapCoreInternal instance;
    /**
     * Cached PreferencesHolder, filled lazily by getSharedPref.
     */
    private static PreferencesHolder sharedPref;
    private Application application;
    private ActivityLifecycleTracker activityTracker;
    private ActivityContextListener contextDetector;
    private AppExecutors appExecutors;
    private ConfigStore dataStore;
    /**
     * True until refreshAdId sees an existing id, and set back to true by disable; while it is
     * true, generating a new id also starts detection.
     */
    private boolean firstRun = true;
    private ClientCallback leapEventCallbacks;

    @Override
    public void onComplete() {
        refreshAdId();
        // Runs once DataInitializer finishes, which only happens on the debuggable path of
        // startSync; the ad id must be set first so onSessionStarted gets a non-null leapId.
        contextDetector.onSessionStarted(LeapCoreCache.apiKey, LeapCoreCache.leapId, LeapCoreCache.generatedId);
    }

    public static class Injector {
        /**
         * Attaches the given context listener to the context detection manager and returns that
         * same manager as the UI listener, so both directions share one object; before init it
         * logs and returns null.
         */
        public static UIContextContract.UIListener getUIListener(UIContextContract.ContextListener contextListener) {
            if (getInstance() == null) {
                LeapLogger.logCore("SDK not Initialised");
                return null;
            }
            ContextDetectionManager contextDetectionManager = getContextDetector();
            if (contextDetectionManager != null) {
                contextDetectionManager.setContextListener(contextListener);
            }
            return contextDetectionManager;
        }
    }

    private void saveApiKey(String apiKey) {
        // A null or empty key leaves both the cache and the stored preference untouched, so
        // getApiKey can still return a key saved by an earlier start.
        if (apiKey != null && !apiKey.isEmpty()) {
            LeapCoreCache.apiKey = apiKey;
            sharedPref.leapEditor.putString("leap_api_key", apiKey).apply();
        }
    }

    private void refreshAdId() {
        // An existing id makes every call start detection again, for example each cacheData while
        // the SDK is enabled.
        if (LeapCoreCache.leapId != null) {
            firstRun = false;
            contextDetector.onStartDetection();
            return;
        }
        String generatedId = AppUtils.generateUuid();
        LeapLogger.logCore("Ad Id : " + generatedId);
        // Worked case: a first start with no stored id generates one, starts detection because
        // firstRun is true, and saves it; the next refresh finds the id and takes the branch
        // above.
        if (firstRun) {
            contextDetector.onStartDetection();
        }
        if (getSharedPref() != null) {
            getSharedPref().leapEditor.putString("leap_id", generatedId).apply();
        }
        LeapCoreCache.leapId = generatedId;
    }

    public static String getApiKey() {
        String apiKey = LeapCoreCache.apiKey;
        // Empty counts as missing: the stored key is read and written back into the cache, even
        // when the stored value is null.
        if (apiKey == null || apiKey.isEmpty()) {
            String storedApiKey = sharedPref.getString(sharedPref.leapPrefs, "leap_api_key", null);
            LeapCoreCache.apiKey = storedApiKey;
            apiKey = storedApiKey;
        }
        return apiKey;
    }

    public LeapCoreInternal(Application application) {
        // When the SDK is disabled, init runs again and replaces the static instance and
        // application.
        if (instance == null || !LeapCoreCache.isLeapEnabled) {
            init(application);
        } else {
            LeapLogger.logCore("Already Initialised");
        }
    }

    public static Application applicationOf(LeapCoreInternal leapCoreInternal) {
        return leapCoreInternal.application;
    }

    private void init(Application application) {
        LeapLogger.logInit("Acme Core SDK Version : 1.0.5");
        LeapLogger.logInit("Acme Core SDK Build Type : release");
        // Must precede getSharedPref, which reads instance.application; in the other order
        // sharedPref would stay null.
        instance = this;
        this.application = application;
        sharedPref = getSharedPref();
        this.appExecutors = new AppExecutors();
        ThreadExecutor threadExecutor = new ThreadExecutor();
        ConfigRepository configRepository = new ConfigRepository(threadExecutor);
        this.dataStore = configRepository;
        // The same ContextDetectionManager serves as the tracker's listener and as
        // contextDetector, so lifecycle events and SDK calls reach one object.
        ContextDetectionManager contextDetectionManager = new ContextDetectionManager(this.appExecutors, configRepository);
        this.contextDetector = contextDetectionManager;
        this.activityTracker = new ActivityLifecycleTracker(contextDetectionManager);
        // Registered after contextDetector is set, so the first lifecycle callback already finds a
        // detector.
        application.registerActivityLifecycleCallbacks(this.activityTracker);
        LeapCoreCache.initDeviceInfo(getApp());
        LeapCoreCache.packageName = application.getPackageName();
    }

    public static void storeDataFor(LeapCoreInternal leapCoreInternal, Map map) {
        leapCoreInternal.storeData(map);
    }

    private void startSync(final Map<String, Object> properties, final String deploymentId, final boolean inDiscovery) {
        // The disk executor has a single thread, so the work of successive start calls runs one
        // after another, in call order.
        this.appExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                // Does nothing if the instance or its Application is missing when the task runs.
                if (getInstance() != null && applicationOf(getInstance()) != null) {
                    storeDataFor(LeapCoreInternal.this, properties);
                    // Without a deployment id, inDiscovery is not stored at all.
                    if (StringUtils.isNotNullAndNotEmpty(deploymentId)) {
                        getDataStore(LeapCoreInternal.this).setDeploymentId(deploymentId);
                        getDataStore(LeapCoreInternal.this).setInDiscovery(inDiscovery);
                    }
                    // getApiKey falls back to the stored key when start passed none.
                    LeapCoreCache.initWithApiKey(LeapCoreInternal.getApiKey());
                    LeapCoreCache.sendCustomUserProperties();
                    LeapCoreCache.updateSessionData();
                    // Debuggable apps go through DataInitializer, which calls onComplete when
                    // done; other builds refresh the id and start the session here.
                    if (AppUtils.isDebuggable(applicationOf(getInstance()))) {
                        DataInitializer.init(applicationOf(LeapCoreInternal.this), getAppExecutorsOf(LeapCoreInternal.this), LeapCoreInternal.this);
                        return;
                    }
                    refreshAdIdFor(LeapCoreInternal.this);
                    getContextDetectorOf(LeapCoreInternal.this).onSessionStarted(LeapCoreCache.apiKey, LeapCoreCache.leapId, LeapCoreCache.generatedId);
                }
            }
        });
    }

    public static ConfigStore getDataStore(LeapCoreInternal leapCoreInternal) {
        return leapCoreInternal.dataStore;
    }

    private void storeData(Map<String, Object> map) {
        LeapCoreCache.setCustomUserProperties(map);
    }

    public static AppExecutors getAppExecutorsOf(LeapCoreInternal leapCoreInternal) {
        return leapCoreInternal.appExecutors;
    }

    public static LeapCoreInternal getInstance() {
        return instance;
    }

    public static void refreshAdIdFor(LeapCoreInternal leapCoreInternal) {
        leapCoreInternal.refreshAdId();
    }

    public static ActivityContextListener getContextDetectorOf(LeapCoreInternal leapCoreInternal) {
        return leapCoreInternal.contextDetector;
    }

    public static ContextDetectionManager getContextDetector() {
        if (instance == null) {
            return null;
        }
        // The cast holds because init always assigns a ContextDetectionManager to this field.
        return (ContextDetectionManager) instance.contextDetector;
    }

    public static Application getApp() {
        if (instance == null) {
            return null;
        }
        return instance.application;
    }

    public static AppExecutors getAppExecutors() {
        // Requires init to have run, since instance is dereferenced directly.
        return instance.appExecutors;
    }

    public static PreferencesHolder getSharedPref() {
        if (instance == null) {
            return null;
        }
        if (sharedPref == null) {
            // Double-checked so that concurrent first calls create the PreferencesHolder once; it
            // stays null while application is unset.
            synchronized (LeapCoreInternal.class) {
                if (sharedPref == null && instance.application != null) {
                    PreferencesHolder.init(instance.application);
                    sharedPref = PreferencesHolder.getInstance();
                }
            }
        }
        return sharedPref;
    }

    public static Activity getCurrentActivity() {
        if (instance == null) {
            return null;
        }
        return instance.activityTracker.getCurrentActivity();
    }

    public static ClientCallback getLeapEventCallbacks() {
        if (instance == null) {
            return null;
        }
        return instance.leapEventCallbacks;
    }

    public static Resources getResources() {
        if (instance == null || instance.application == null) {
            return null;
        }
        return instance.application.getResources();
    }

    public static void setLeapEventCallbacks(ClientCallback clientCallback) {
        if (instance != null) {
            instance.leapEventCallbacks = clientCallback;
        }
    }

    public void setWebViewScale(final float scale) {
        // The scale is written on the main thread, after any work already queued there.
        this.appExecutors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                LeapCoreCache.webViewScale = scale;
            }
        });
    }

    public void onWebViewEnabled(WebView webView) {
        // The detector gets onActivityStarted only when setWebView returns true; the activity
        // passed may be null if none has been tracked yet.
        if (LeapCoreCache.isLeapEnabled && LeapCoreCache.setWebView(webView)) {
            this.contextDetector.onActivityStarted(getCurrentActivity());
        }
    }

    public void start(String apiKey) {
        // Same as startWithData with no properties and no deployment id.
        startWithData(apiKey, null, null, false);
    }

    public void startWithData(String apiKey, Map<String, Object> properties, String deploymentId, boolean inDiscovery) {
        saveApiKey(apiKey);
        startSync(properties, deploymentId, inDiscovery);
    }

    public void cacheData(final Map<String, Object> properties) {
        // Before init this does nothing.
        if (instance != null) {
            this.appExecutors.diskIO().execute(new Runnable() {
                @Override
                public void run() {
                    LeapCoreCache.setCustomUserProperties(properties);
                    // After disable the properties are only kept; detection starts again with start.
                    if (LeapCoreCache.isLeapEnabled) {
                        refreshAdIdFor(LeapCoreInternal.this);
                    }
                }
            });
        }
    }

    public void disable() {
        // Order matters: the disable event is sent and the cache reset before detection stops; firstRun is
        // set back so the next id refresh starts detection again.
        if (LeapCoreCache.isLeapEnabled) {
            this.contextDetector.onSdkDisable();
            this.firstRun = true;
            LeapCoreCache.reset();
            LeapCoreCache.isLeapEnabled = false;
            LeapCoreCache.viewMap.clear();
            this.contextDetector.onStopDetection();
        }
    }

    public void logout() {
        // Sends the disable event and clears user data, but leaves isLeapEnabled and detection as
        // they are.
        if (instance != null) {
            if (this.contextDetector != null) {
                this.contextDetector.onSdkDisable();
            }
            LeapCoreCache.clearUserData();
        }
    }
}
