package is.leap.android.creator.managers;

import android.app.Activity;
import android.app.Application;

import is.leap.android.creator.SdkLog;
import is.leap.android.creator.SdkSettings;
import is.leap.android.creator.listeners.ActivityCallback;
import is.leap.android.creator.model.a.ScreenSnapshot;
import is.leap.android.creator.service.LeapCreatorService;

import okhttp3.OkHttpClient;

/**
 * Owns the one session with the dashboard: opens it for a room, ends it on reset, disconnect or
 * the session's own close, and passes activity resume and pause on to it.
 */
public class MasterManager implements SessionController.SessionCloseListener, ActivityCallback {

    private final SessionController sessionController;
    /**
     * Guards endSession and onSessionClosed so that a session is torn down only once.
     */
    private boolean sessionRunning;

    public MasterManager(Application application) {
        this.sessionController = new SessionController(this);
    }

    /**
     * Without a room the idle "Scan QR" notification is posted; with one, the session opens on a
     * new REST client, since ending a session shuts the previous client down.
     */
    public void start(String roomId) {
        // Set before the room check, so it holds even when only the idle notification is posted.
        SdkSettings.enabled = true;
        if (roomId == null || roomId.isEmpty()) {
            LeapCreatorService.start("Creator ready", "Scan the dashboard's QR code to connect", "Scan QR");
            return;
        }
        // A new room replaces a running session rather than running beside it.
        if (sessionRunning) {
            endSession();
        }
        sessionController.setRESTClient(new OkHttpClient());
        // Marked running before start, so a close reported during start is still handled.
        sessionRunning = true;
        sessionController.start(roomId);
    }

    public void reset() {
        endSession();
    }

    public void disconnect() {
        endSession();
    }

    private void endSession() {
        if (!sessionRunning) return;
        // Cleared first, so an onSessionClosed raised by the teardown below returns at once.
        sessionRunning = false;
        sessionController.disconnect();
        sessionController.stopAll();
        sessionController.cancelConnection();
        sessionController.clearSessionId();
    }

    public void onActivityCreated(Activity activity) {
        SdkLog.log("MasterManager : onActivityCreated : " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResume(Activity activity) {
        sessionController.onActivityResume(activity);
    }

    @Override
    public void onActivityPause() {
        sessionController.onActivityPause();
    }

    /**
     * The controller has already stopped its workers; the socket is dropped and the notification
     * goes back to "Scan QR".
     */
    @Override
    public void onSessionClosed() {
        if (!sessionRunning) return;
        sessionRunning = false;
        sessionController.cancelConnection();
        sessionController.clearSessionId();
        // Unlike reset and disconnect, a session that closes itself brings back the idle
        // notification.
        LeapCreatorService.start("Session closed", SdkSettings.timeoutMessage, "Scan QR");
    }

    public interface HierarchyCallback {
        void onCaptured(ScreenSnapshot snapshot);
    }
}
