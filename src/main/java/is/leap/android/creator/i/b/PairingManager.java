package is.leap.android.creator.i.b;

/**
 * Pairs the device with a dashboard room after checking the room with the server.
 */
public interface PairingManager {
    void setRoom(String roomId, String roomName);

    void clear();

    void validate();

    void release();

    /**
     * Told when the server check begins and whether the room passed it.
     */
    interface PairingListener {
        void onValidationStarted();

        void onRoomValid(String roomId, String roomName);

        void onRoomInvalid();
    }
}
