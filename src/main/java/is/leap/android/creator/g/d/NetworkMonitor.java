package is.leap.android.creator.g.d;

public interface NetworkMonitor {
    void register(NetworkStateListener listener);

    void unregister(NetworkStateListener listener);

    boolean isConnected();

    /**
     * Added through register and removed through unregister.
     */
    interface NetworkStateListener {
        void onNetworkStateChanged(boolean connected);
    }
}
