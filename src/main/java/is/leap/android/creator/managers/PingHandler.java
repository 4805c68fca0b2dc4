/*
 * Keeps a session alive by running a check every 5000 ms on its own HandlerThread. While the last
 * recorded activity is under 10000 ms old the check sends a ping; otherwise it reports the session
 * closed to its listener. Activity is recorded by start and by resetActivityTimer, which a PONG
 * should trigger. start must run before any check, since it sets lastActivityTime and creates the
 * thread and handler the loop posts to.
 */
package is.leap.android.creator.managers;

import android.os.Handler;
import android.os.HandlerThread;

import is.leap.android.creator.j.AppUtils;
import is.leap.android.creator.networking.WebSocketService;

public class PingHandler {
    private static final String LOG_TAG = "jiny_" + PingHandler.class.getCanonicalName();
    private static final Integer TIMEOUT_MULTIPLIER = 2;
    private static final Integer PING_TIMEOUT_MS = 5000;

    private Long lastActivityTime;
    private HandlerThread handlerThread;
    private Handler handler;
    private Runnable pingRunnable;
    private boolean stopped = false;
    private String sessionId;

    private final PingListener listener;
    private final WebSocketService webSocketService;

    public PingHandler(PingListener listener, WebSocketService webSocketService) {
        this.listener = listener;
        this.webSocketService = webSocketService;
    }

    private void recordActivity() {
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Example: with the last activity 9000 ms ago, 9000 < 2 * 5000 and a ping goes out; at 10000
     * ms or more the session counts as dead. lastActivityTime is unboxed here, so start must have
     * set it first.
     */
    private boolean isResponsive() {
        long diff = System.currentTimeMillis() - lastActivityTime;
        return diff < (TIMEOUT_MULTIPLIER * PING_TIMEOUT_MS);
    }

    private void checkConnection() {
        if (isResponsive()) {
            webSocketService.ping(sessionId);
        } else {
            // last activity was beyond expected window.
            // let's reset session
            listener.onSessionClosed();
        }

        // This runs after the listener call, so if the listener calls stop(), stopped is already
        // set and the loop ends here instead of posting again.
        boolean looping = handlerThread.isAlive() && !stopped;
        if (looping) {
            handler.postDelayed(pingRunnable, PING_TIMEOUT_MS);
        }
    }

    public void resetActivityTimer() {
        lastActivityTime = System.currentTimeMillis();
    }

    public void start(final String sessionId) {
        recordActivity();
        this.sessionId = sessionId;
        stopped = false;
        handlerThread = AppUtils.startHandlerThread(LOG_TAG);
        handler = AppUtils.createHandler(handlerThread);
        pingRunnable = new Runnable() {
            @Override
            public void run() {
                checkConnection();
            }
        };
        handler.post(pingRunnable);
    }

    public void sendPong() {
        if (webSocketService.isOpen()) {
            webSocketService.pong(sessionId);
        }
    }

    /**
     * The stopped flag covers a check that is already running, which removeCallbacks cannot
     * cancel; quitSafely then lets messages already due run before the thread exits.
     */
    public void stop() {
        stopped = true;

        if (handler != null) {
            handler.removeCallbacks(pingRunnable);
        }

        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }

    public interface PingListener {
        void onSessionClosed();
    }
}
