/*
 * Tracks listeners for connectivity changes and starts the subclass's monitoring only while at
 * least one listener is registered, stopping it once the last one leaves. Subclasses report state
 * through setConnected, which drops repeats of the current value and delivers each change to every
 * listener on the main thread.
 */
package is.leap.android.creator.g.d;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseNetworkMonitor implements NetworkMonitor {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<NetworkStateListener> listeners = new HashSet<>();
    private boolean active = false;
    /**
     * Null until the first report, so that first report always reaches listeners whatever its
     * value.
     */
    private Boolean connected;

    @Override
    public void register(NetworkStateListener listener) {
        listeners.add(listener);

        updateRegistration();
    }

    @Override
    public void unregister(NetworkStateListener listener) {
        listeners.remove(listener);

        updateRegistration();
    }

    /**
     * Compares the active flag with the listener count, so registering the same listener twice, or
     * removing one never added, does not start or stop monitoring again.
     */
    private void updateRegistration() {
        if (!active && !listeners.isEmpty()) {
            startMonitoring();
            active = true;
        } else if (active && listeners.isEmpty()) {
            stopMonitoring();
            active = false;
        }
    }

    public abstract void startMonitoring();

    public abstract void stopMonitoring();

    public void setConnected(final boolean connected) {
        if (this.connected != null && this.connected == connected) {
            return;
        }

        this.connected = connected;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (NetworkStateListener listener : listeners) {
                    listener.onNetworkStateChanged(connected);
                }
            }
        });
    }

    @Override
    public boolean isConnected() {
        return connected != null && connected;
    }
}
