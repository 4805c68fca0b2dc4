package is.leap.android.core.contextdetection;

import is.leap.android.core.c.DeviceInfo;
import is.leap.android.core.data.model.ProjectParameters;

/**
 * Callbacks for assist lifecycle events and tracking; most carry the cached project parameters and
 * the assist ID.
 */
public interface ContextEventListener {

    /**
     * Device information is passed only at start, not with the later lifecycle events.
     */
    void onAssistStarted(ProjectParameters proj, String data, String nType, String contentType, String sType, String assistName, String assistID,
                         DeviceInfo deviceInfo);

    void onMessage(String msg);

    void onEvent(String event, String msg);

    void trackEvent(String event, String msg);

    void reset();

    void onAssistHidden(ProjectParameters params, String assistID);

    void onAssistDismissed(ProjectParameters params, String assistID, String assistName, String sType);

    void onAssistShown(ProjectParameters params, String assistID);

    void onAssistClicked(ProjectParameters params, String assistID, String actionType);

    void onAssistSkipped(ProjectParameters params, String assistID, String assistName);

    void onAssistFailed(ProjectParameters params, String assistID, String assistName, String sType);

    void onAssistCompleted(ProjectParameters params, String nType, String contentType, String sType, String assistID);

    /**
     * Unlike the other failure callback, this one carries an error code and the type fields
     * instead of the assist name.
     */
    void onAssistError(ProjectParameters params, String nType, String contentType, String sType, String assistID, String errorCode);

    void onAssistLoaded(ProjectParameters params, String assistID);

    void onAssistRetried(ProjectParameters params, String assistID, String sType);

    void onAssistTimeout(ProjectParameters params, String assistID);

    /**
     * Only the resume callback takes a deeplink.
     */
    void onAssistResumed(ProjectParameters params, String assistID, String sType, String deeplink);

    void onAssistPaused(ProjectParameters params, String assistID, String sType);
}
