/*
 * Reports connectivity to BaseNetworkMonitor through setConnected by listening for the system
 * connectivity-change broadcast. startMonitoring registers the inner receiver on the given context
 * and stopMonitoring unregisters it, so the two calls must be paired. Each broadcast rereads the
 * active network and reports whether it is connected or connecting.
 */
package is.leap.android.creator.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import is.leap.android.creator.g.d.BaseNetworkMonitor;

public class BroadcastNetworkMonitor extends BaseNetworkMonitor {

    private final Context context;
    private final ConnectivityReceiver receiver;

    public BroadcastNetworkMonitor(Context context, ConnectivityManager connectivityManager) {
        this.context = context;
        receiver = new ConnectivityReceiver(connectivityManager);
    }

    /**
     * An inner, non-static class, so onReceive can call the enclosing monitor's setConnected.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {

        private final ConnectivityManager connectivityManager;

        public ConnectivityReceiver(ConnectivityManager connectivityManager) {
            this.connectivityManager = connectivityManager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = isNetworkConnected(activeNetwork);
            setConnected(isConnected);
        }

        /**
         * No active network counts as disconnected, while a network still connecting already
         * counts as connected.
         */
        private boolean isNetworkConnected(NetworkInfo networkInfo) {
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        }
    }

    @Override
    public void startMonitoring() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void stopMonitoring() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // must come after startMonitoring.
        context.unregisterReceiver(receiver);
    }
}
