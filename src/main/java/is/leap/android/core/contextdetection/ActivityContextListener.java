/*
 * Callbacks for activity lifecycle events, detection start and stop, session start and SDK
 * disable; ContextDetectionManager implements them.
 */
package is.leap.android.core.contextdetection;

import android.app.Activity;

public interface ActivityContextListener {

    void onActivityStarted(Activity activity);

    void onActivityPause(Activity activity);

    void onStartDetection();

    void onStopDetection();

    void onActivityResume(Activity activity);

    void onSessionStarted(String apiKey, String clientId, String sessionId);

    void onSdkDisable();
}
