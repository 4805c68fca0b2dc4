/*
 * Holds the SDK's single static instance and wires its parts: setup loads preferences and app
 * info, creates the MasterManager and registers an ActivityTracker that feeds it. The static
 * accessors dereference that instance, so they may only be called after setup has run. initSession
 * stores the API key and then starts the manager, through SdkStarter's ready callback in
 * debuggable apps and directly otherwise. reset turns off event forwarding before it resets the
 * manager.
 */
package is.leap.android.creator;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import is.leap.android.creator.managers.MasterManager;
import is.leap.android.creator.j.AppUtils;

public class CreatorSdk implements SdkStarter.ReadyCallback {

    private static CreatorSdk instance;
    private ActivityTracker activityTracker;
    private MasterManager masterManager;
    public static String apiKey;
    private Handler mainHandler;
    private String packageName;
    private Application application;
    public CreatorSdk(Application application, Context context) {
        // If this check fails, nothing is set up: masterManager stays null and this object never
        // becomes the static instance.
        if(AppUtils.isLeapAuiInstalled()) {
            setup(application, context);
        } else {
            Toast.makeText(application, "LeapAUI not integrated. LeapCreator won't work", Toast.LENGTH_SHORT).show();
        }
    }

    private void setup(final Application application, Context context) {
        SdkLog.log("Leap Creator SDK Version : 1.0.5");
        SdkLog.log("Leap Creator SDK Build Type : release");

        // instance is assigned before the rest of setup, so static accessors reach this object
        // even while its later fields are still null.
        instance = this;
        this.application = application;
        // PrefsStore must be set up before setApiKey calls PrefsStore.getInstance, which throws if
        // init has not run.
        PrefsStore.init(application);
        SdkSettings.loadAppInfo(application);
        packageName = application.getPackageName();
        mainHandler = new Handler(Looper.getMainLooper());

        masterManager = new MasterManager(application);

        activityTracker = new ActivityTracker(masterManager);
        // From here on, every activity lifecycle event in the app reaches the tracker.
        application.registerActivityLifecycleCallbacks(activityTracker);
    }

    public static void disconnectSdk() {
        getInstance().masterManager.disconnect();
    }

    public static Activity getCurrentActivity() {
        return instance.activityTracker.getCurrentActivity();
    }

    public static CreatorSdk getInstance() {
        return instance;
    }

    public static Handler getMainHandler() {
        return instance.mainHandler;
    }

    private void startSdk() {
        // Starts the manager without passing a key, unlike startSession, which hands one over.
        masterManager.start(null);
    }

    @Override
    public void onReady() {
        startSdk();
    }

    public void startSession(String apiKey) {
        masterManager.start(apiKey);
    }

    public void reset() {
        // Cleared before resetting the manager so tracker callbacks stop forwarding until
        // MasterManager.start sets it back to true.
        SdkSettings.enabled = false;
        masterManager.reset();
    }

    public void setApiKey(String apiKey) {

        // Null or empty keys are ignored, so a key stored earlier stays in both the static field
        // and the preferences.
        if(apiKey == null || apiKey.isEmpty()) {
            return;
        }
        CreatorSdk.apiKey = apiKey;
        PrefsStore.getInstance().setApiKey(apiKey);
    }

    public Application getApplication() {
        return application;
    }

    public void initSession(String apiKey) {
        setApiKey(apiKey);
        // In debuggable apps the start goes through SdkStarter, which calls onReady here and so
        // startSdk. With the SdkStarter shown, both branches end in startSdk on the calling
        // thread.
        if (AppUtils.isDebuggable(application)) {
            SdkStarter.launch(application, getMainHandler(), this);
        } else {
            startSdk();
        }
    }

    public String getPackageName() {
        return packageName;
    }
}
