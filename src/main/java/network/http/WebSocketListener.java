/*
 * Defines callbacks for a WebSocket session using OkHttp types. Subclasses must handle open, text
 * messages, closing and failure. Binary messages and the closed event default to doing nothing.
 */
package network.http;

import okhttp3.Response;
import okhttp3.WebSocket;
import okio.ByteString;

public abstract class WebSocketListener {
    public abstract void onOpen(WebSocket webSocket, Response response);

    public abstract void onMessage(WebSocket webSocket, String text);

    public void onMessage(WebSocket webSocket, ByteString bytes) {
    }

    public abstract void onClosing(WebSocket webSocket, int code, String reason);

    public void onClosed(WebSocket webSocket, int code, String reason) {
    }

    public abstract void onFailure(WebSocket webSocket, Throwable throwable, Response response);
}
