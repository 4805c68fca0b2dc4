/*
 * Static public entry point to the SDK. init builds the CreatorSdk once per process unless the
 * device is a tablet. start begins a session, first resetting the SDK if a session was already
 * started. Every other call only logs and returns until init has created the SDK.
 */
package is.leap.android.creator;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import is.leap.android.creator.j.AppUtils;

public final class LeapCreator {

    private static CreatorSdk sdk;
    private static boolean started;

    public static void init(Application application) {

        if (isInValidInit(application)) return;

        if (isSDKNotInitialised()) {
            // The context argument is null, and setup reads only the application.
            sdk = new CreatorSdk(application, null);
        }
        // The callback passed is null, so with the SdkStarter shown this call returns at once.
        SdkStarter.launch(application, CreatorSdk.getMainHandler(), null);
    }

    public static void start(String apiKey) {

        if (isSDKNotInitialised()) return;

        // started is never set back to false, so every start after the first resets the SDK before
        // opening the new session.
        if (started) {
            disable();
        }

        sdk.initSession(apiKey);
        started = true;
    }

    public static void disable() {
        if (isSDKNotInitialised()) return;
        sdk.reset();
    }

    public static void updateWebViewScale(float scale) {
        if (isSDKNotInitialised()) return;
        SdkSettings.setWebViewScale(scale);
    }

    private static boolean isSDKNotInitialised() {
        if (sdk == null) {
            Log.d("LeapCreatorLogger", "LeapCreator is not initialised");
            return true;
        }
        return false;
    }

    private static boolean isInValidInit(Context applicationContext) {
        if (AppUtils.isTablet(applicationContext)) {
            Log.d("LeapCreatorLogger", "Initialisation aborted. LeapCreator doesn't work on Tablets");
            return true;
        }
        return false;
    }


}
