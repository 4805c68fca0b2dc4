/*
 * Room-based socket client: connect, send actions to a room, ping and pong, close, and report
 * state; incoming commands reach a CommandListener as id and type.
 */
package is.leap.android.creator.networking;

import is.leap.android.creator.listeners.SpeedCheckListeners;

import org.json.JSONObject;

public interface WebSocketService extends SpeedCheckListeners {

    void connect();

    void send(String room, String action, JSONObject message);

    void ping(String room);

    void pong(String room);

    void cancel();

    boolean isOpen();

    long queueSize();

    interface CommandListener {
        void onCommand(String commandId, String commandType);
    }

}
