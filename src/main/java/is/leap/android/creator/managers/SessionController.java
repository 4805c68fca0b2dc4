/*
 * Runs one session: it owns a single WebSocketService and shares it with the streamer, screenshot
 * manager, ping handler and device-info sender it builds. start connects, joins the session,
 * begins streaming and starts pinging. Incoming commands arrive through onCommand, which switches
 * between streaming and screenshot mode, answers pings and device-info requests, or ends the
 * session. Session end, from a ping timeout or a KILL_AUTH command, stops every component and then
 * tells the outer listener.
 */
package is.leap.android.creator.managers;

import android.app.Activity;

import okhttp3.OkHttpClient;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.SdkLog;
import is.leap.android.creator.listeners.ActivityCallback;
import is.leap.android.creator.listeners.SpeedCheckListeners;
import is.leap.android.creator.networking.WebSocketService;
import is.leap.android.creator.networking.WebSocketServiceImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionController
        implements
        PingHandler.PingListener,
        ActivityCallback,
        WebSocketService.CommandListener,
        SpeedCheckListeners {

    private static final String LOG_TAG =
            "jiny_"
                    + SessionController.class.getCanonicalName()
                    + ":";

    private final SessionCloseListener listener;

    private final ScreenStreamer screenStreamer;
    private final WebSocketService webSocketService;
    private final ScreenshotManager screenshotManager;
    private final PingHandler pingHandler;
    private final DeviceInfoSender deviceInfoSender;

    /**
     * Null after clearSessionId; the streaming and screenshot commands check it, while DEVICE_INFO
     * and outgoing commands use it as it is.
     */
    private String sessionId;

    public SessionController(SessionCloseListener listener) {
        this.listener = listener;

        webSocketService = new WebSocketServiceImpl(this);
        screenStreamer = new ScreenStreamer(webSocketService);
        screenshotManager = new ScreenshotManager(this, webSocketService);
        pingHandler = new PingHandler(this, webSocketService);
        deviceInfoSender = new DeviceInfoSender(CreatorSdk.getInstance().getApplication(), webSocketService);
    }

    private boolean hasSessionId(String sessionId) {
        return sessionId != null && !sessionId.isEmpty();
    }

    private void sendJoin(String sessionId) {
        // The join carries no payload, only the session id and the event name.
        webSocketService.send(sessionId, "join", null);
    }

    private void sendCommand(String command) {
        JSONObject messageJson = new JSONObject();
        try {
            messageJson.put("commandType", command);
            webSocketService.send(sessionId, "message", messageJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {
        sendCommand("DISCONNECT");
    }

    public void start(String sessionId) {
        this.sessionId = sessionId;
        SdkLog.log(LOG_TAG + "Started");
        webSocketService.connect();
        sendJoin(sessionId);
        screenStreamer.startStreaming(sessionId);
        // PingHandler.start records activity now, so a PONG must arrive within 10000 ms or the
        // session closes.
        pingHandler.start(sessionId);
    }

    @Override
    public void onCommand(String commandId, String commandType) {
        // A null commandType throws NullPointerException from the String switch; unknown types
        // match no case and are ignored.
        switch (commandType) {
            case "SCREENSTREAM":
                // Streaming and screenshot modes exclude each other: each case stops the other
                // component before starting its own.
                screenshotManager.stop();
                // Streaming restarts only if it is not already running and a session id is set, so
                // a repeated SCREENSTREAM changes nothing.
                if (!screenStreamer.isStreaming() && hasSessionId(sessionId)) screenStreamer.startStreaming(sessionId);
                break;
            case "SCREENSHOT":
                screenStreamer.stop();
                if (!hasSessionId(sessionId)) break;
                screenshotManager.start(sessionId);
                break;
            case "KILL_AUTH":
                onSessionClosed();
                break;
            case "PING":
                pingHandler.sendPong();
                break;
            case "PONG":
                // Any PONG counts as activity and keeps the ping handler's 10000 ms window open.
                pingHandler.resetActivityTimer();
                break;
            case "STOP_OPERATIONS":
                // Stops local capture only; the ping handler keeps running, so the session stays
                // open.
                screenStreamer.stop();
                screenshotManager.stop();
                break;
            case "DEVICE_INFO":
                deviceInfoSender.sendDeviceInfo(sessionId);
                break;
        }
    }

    ////////////////////////////////////////////////////////
    ///                public methods                   ///
    //////////////////////////////////////////////////////

    public boolean isScreenshotStopped() {
        return screenshotManager.isStopped();
    }

    public boolean isNotStreaming() {
        return !screenStreamer.isStreaming();
    }

    /**
     * Stops the components but leaves the WebSocket as it is; cancelConnection is the separate
     * call for that.
     */
    public void stopAll() {
        screenshotManager.stop();
        screenStreamer.stop();
        pingHandler.stop();
    }

    public void clearSessionId() {
        this.sessionId = null;
    }

    public void cancelConnection() {
        webSocketService.cancel();
    }

    public void stopOperations() {
        // Sends STOP_OPERATIONS outward; receiving the same command in onCommand is what stops
        // local capture.
        sendCommand("STOP_OPERATIONS");
    }

    /////////////////////////////////////////////////////
    ///               override methods                ///
    ///////////////////////////////////////////////////


    @Override
    public void onActivityPause() {
        screenStreamer.onActivityPaused();
    }

    @Override
    public void onActivityResume(Activity activity) {
        screenStreamer.onActivityResumed();
    }

    @Override
    public void onSessionClosed() {
        SdkLog.log(LOG_TAG + "onSessionClosed() : onSessionClosed()");
        // Components are stopped before the outer listener is notified; this also stops the ping
        // loop, which may be the caller.
        stopAll();
        listener.onSessionClosed();
    }

    @Override
    public void setRESTClient(OkHttpClient restClient) {
        // One REST client goes to both the socket service and the screenshot manager's speed
        // check.
        this.webSocketService.setRESTClient(restClient);
        this.screenshotManager.setRESTClient(restClient);
    }

    ///////////////////////////////////////////////////////
    ///                  listeners                     ///
    /////////////////////////////////////////////////////

    public interface SessionCloseListener {
        void onSessionClosed();
    }

}
