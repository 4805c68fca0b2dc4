package stubs.backend;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

/**
 * Stand-in for the dashboard's side of the creator websocket (served on the path "/ws"): it
 * records the rooms the device joins, answers PING with PONG, closes the socket when the device
 * says DISCONNECT, sends the commands it is told to, and joins SCREENSHOT and SCREENSTREAM chunks
 * into whole payloads.
 */
public class Dashboard extends WebSocketListener implements Backend.Route {
    public final BlockingQueue<String> joined = new LinkedBlockingQueue<>();
    /** Every command type the device sends, in order. */
    public final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    /** Joined screenshots: {"image", "hierarchy", "lastIndex", "total"}. */
    public final BlockingQueue<JSONObject> screenshots = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    public final BlockingQueue<JSONObject> deviceInfos = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> closed = new LinkedBlockingQueue<>();

    private final StringBuilder screenshot = new StringBuilder();
    private final StringBuilder frame = new StringBuilder();
    private volatile WebSocket socket;

    @Override
    public MockResponse serve(RecordedRequest request) {
        return "/ws".equals(request.getPath()) ? new MockResponse().withWebSocketUpgrade(this) : null;
    }

    /** Sends a command to the connected device. */
    public void send(String type) throws Exception {
        socket.send(new JSONObject().put("id", UUID.randomUUID().toString()).put("type", type).toString());
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        socket = webSocket;
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        try {
            JSONObject envelope = new JSONObject(text);
            if ("join".equals(envelope.getString("action"))) {
                joined.add(envelope.getString("room"));
                return;
            }
            JSONObject message = envelope.getJSONObject("message");
            String type = message.getString("commandType");
            commands.add(type);
            boolean end = "true".equals(message.optString("end"));
            if ("PING".equals(type)) {
                send("PONG");
            } else if ("DISCONNECT".equals(type)) {
                webSocket.close(1000, "device disconnected");
            } else if ("SCREENSHOT".equals(type)) {
                screenshot.append(message.getString("dataPacket"));
                if (end) {
                    JSONObject whole = new JSONObject(screenshot.toString());
                    screenshot.setLength(0);
                    whole.put("lastIndex", message.getInt("index")).put("total", message.getInt("total"));
                    screenshots.add(whole);
                }
            } else if ("SCREENSTREAM".equals(type)) {
                frame.append(message.getString("dataPacket"));
                if (end) {
                    frames.add(frame.toString());
                    frame.setLength(0);
                }
            } else if ("DEVICE_INFO".equals(type)) {
                deviceInfos.add(new JSONObject(message.getString("dataPacket")));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
        closed.add("closed " + code);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        closed.add("dropped " + t);
    }
}
