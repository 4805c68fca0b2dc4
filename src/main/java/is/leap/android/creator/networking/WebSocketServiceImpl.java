/*
 * Implements the room socket over an OkHttp WebSocket. This object is also the socket's listener.
 * setRESTClient must be called before connect, which otherwise returns without creating a socket.
 * send, queueSize and cancel all depend on that socket. Every outgoing message is wrapped in an
 * envelope holding room, action, optional message and source "android". Each incoming text frame
 * is parsed for "id" and "type" and handed to the CommandListener. The open flag is shared by
 * connect, cancel and onFailure.
 */
package is.leap.android.creator.networking;

import is.leap.android.creator.SdkLog;
import is.leap.android.creator.SdkStarter;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketServiceImpl extends WebSocketListener implements WebSocketService {

    private static final String TAG = "orbit_" + WebSocketServiceImpl.class.getCanonicalName() + ":";
    private final CommandListener listener;
    private WebSocket webSocket;
    private OkHttpClient restClient;
    private boolean open = false;

    public WebSocketServiceImpl(CommandListener listener) {
        this.listener = listener;
    }

    private String getUrl() {

        // With the SDK enabled and socket routing active, the URL is SdkStarter.socketUrl; otherwise
        // a fixed socket endpoint is used.
        if (SdkStarter.enabled && SdkStarter.socketRouterActive) {

            String base = SdkStarter.socketUrl;
            SdkLog.log("Nimbus - Creator Streaming : Router Active : BaseUrl: " + base + " :API: " + base);
            return base;

        } else {

            return "wss://socket.example/ws";
        }

    }

    @Override
    public void connect() {

        // Without a client no socket is created, and webSocket stays null for the later send and
        // queueSize calls.
        if (restClient == null) return;

        String url = getUrl();

        Request request = new Request.Builder().url(url).build();
        // Passing this as the listener routes the socket's events to onOpen, onMessage, onFailure
        // and onClosing below.
        this.webSocket = restClient.newWebSocket(request, this);
        // open turns true as soon as the connection is requested, before onOpen reports success;
        // onFailure clears it.
        open = true;
    }

    @Override
    public void send(String room, String action, JSONObject message) {

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("room", room);
            // When message is null the "message" key is left out, and the envelope carries only
            // room, action and source.
            if (message != null)
                jsonObject.put("message", message);
            jsonObject.put("action", action);
            jsonObject.put("source", "android");
            webSocket.send(jsonObject.toString());
            // The full envelope is logged only when message is null; otherwise an empty string is
            // logged in its place and the message is logged on its own.
            SdkLog.log(TAG + "action : " + action + " : jsonObject : " + (message != null ? "" : jsonObject.toString()) + " : message : " + message);
        } catch (JSONException e) {
            SdkLog.logMessage(TAG + "action : " + action + " : JSONException : " + e.getMessage());
        }
    }

    @Override
    public void ping(String room) {
        JSONObject jsonObject = new JSONObject();
        try {
            // ping produces
            // {"room":room,"message":{"commandType":"PING","end":"true"},"action":"message","source":"android"};
            // "end" is the string "true", not a boolean. pong differs only in "PONG".
            jsonObject.put("commandType", "PING");
            jsonObject.put("end", "true");
            send(room, "message", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pong(String room) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("commandType", "PONG");
            jsonObject.put("end", "true");
            send(room, "message", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {
        // Marks the service closed at once, even while queued messages are still being sent.
        open = false;

        if (webSocket == null) return;
        // drop the connection at once when no outgoing messages are queued; else close it after them
        if (webSocket.queueSize() == 0) {
            webSocket.cancel();
        } else {
            webSocket.close(1000, null);
        }

        // Shuts down the executor of the dispatcher belonging to the client given to
        // setRESTClient. This affects every user of that client, not only this socket.
        restClient.dispatcher().executorService().shutdown();
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public long queueSize() {
        // Needs connect to have created the socket first.
        return webSocket.queueSize();
    }

    @Override
    public void setRESTClient(OkHttpClient httpClient) {
        this.restClient = httpClient;
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        try {
            SdkLog.log(TAG + "Received Command : " + text);
            JSONObject jsonObject = new JSONObject(text);
            // Both "id" and "type" are required. If either is missing, get throws, and the
            // exception is caught and printed, so the command never reaches the listener.
            // Non-string values are turned into text, for example an id of 42 becomes "42".
            listener.onCommand(jsonObject.get("id").toString(), jsonObject.get("type").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        SdkLog.log(TAG + "onOpen()");
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        SdkLog.log(TAG + "onFailure : Throwable : " + t.toString());
        // Only the flag is cleared; nothing here reconnects, so the caller must call connect
        // again.
        open = false;
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        SdkLog.log(TAG + "onClosing");
        // Answers the server's close with the normal closure code 1000 to finish the handshake;
        // open is not cleared here.
        webSocket.close(1000, null);
    }
}
