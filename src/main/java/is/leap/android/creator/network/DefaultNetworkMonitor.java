/*
 * Tracks the system default network through a ConnectivityManager callback. It reports true to
 * setConnected when a default network becomes available and false when it is lost. The same
 * callback object is registered in startMonitoring and unregistered in stopMonitoring.
 */
package is.leap.android.creator.network;

import android.net.ConnectivityManager;
import android.net.Network;

import is.leap.android.creator.g.d.BaseNetworkMonitor;

public class DefaultNetworkMonitor extends BaseNetworkMonitor {

    public ConnectivityManager connectivityManager;

    public DefaultNetworkMonitor(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    /**
     * Kept in a field because unregistering needs the very instance that was registered.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            setConnected(true);
        }

        @Override
        public void onLost(Network network) {
            setConnected(false);
        }
    };


    @Override
    public void startMonitoring() {
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    public void stopMonitoring() {
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }
}
