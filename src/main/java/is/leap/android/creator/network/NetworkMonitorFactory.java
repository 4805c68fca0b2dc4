/*
 * Picks a connectivity monitor by platform level: from Android N (API 24), where
 * registerDefaultNetworkCallback exists, the callback-based monitor, and on older versions the
 * broadcast-based one. Both use the ConnectivityManager obtained from the context.
 */
package is.leap.android.creator.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import is.leap.android.creator.g.d.NetworkMonitor;

public class NetworkMonitorFactory {

    public static NetworkMonitor createNetworkMonitor(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new DefaultNetworkMonitor(connectivityManager);
        } else {
            return new BroadcastNetworkMonitor(context, connectivityManager);
        }
    }
}
