/*
 * Bundles the SDK's execution contexts: a single-thread executor for disk work, a handler on the
 * main looper, and two handlers, each on its own started background HandlerThread. Callers fetch
 * one through the accessors and post work to it. stopMainRunnable cancels pending posts on the
 * main handler only.
 */
package is.leap.android.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppExecutors {
    private final ThreadHandler bgThreadHandler;
    private final ThreadHandler crashThreadHandler;
    private final Executor diskIoExecutor;
    private final ThreadHandler mainThreadHandler;

    public static final class ThreadHandler extends Handler {
        /**
         * Shared by every caller of this handler: a value set through setDelay stays in force for
         * all later executeDelayed calls until it is changed.
         */
        private long delayMillis;

        private ThreadHandler(Looper looper) {
            super(looper);
            this.delayMillis = 0;
        }

        public final void executeDelayed(Runnable runnable) {
            postDelayed(runnable, delayMillis);
        }

        /**
         * Returns this so calls can chain; for example, setDelay(500).executeDelayed(r) runs r
         * about 500 ms later.
         */
        public ThreadHandler setDelay(long delayMillis) {
            this.delayMillis = delayMillis;
            return this;
        }
    }

    public AppExecutors() {
        // createBackgroundLooper is called twice, so the background and crash handlers run on two
        // separate threads.
        this(Executors.newSingleThreadExecutor(), new ThreadHandler(createBackgroundLooper()), new ThreadHandler(Looper.getMainLooper()), new ThreadHandler(createBackgroundLooper()));
    }

    private AppExecutors(Executor diskIoExecutor, ThreadHandler bgThreadHandler, ThreadHandler mainThreadHandler, ThreadHandler crashThreadHandler) {
        this.diskIoExecutor = diskIoExecutor;
        this.bgThreadHandler = bgThreadHandler;
        this.mainThreadHandler = mainThreadHandler;
        this.crashThreadHandler = crashThreadHandler;
    }

    private static Looper createBackgroundLooper() {
        HandlerThread handlerThread = new HandlerThread("AcmeBgThread");
        handlerThread.start();
        // getLooper blocks until the started thread has prepared its looper, so a handler built
        // from it is usable at once.
        return handlerThread.getLooper();
    }

    public ThreadHandler bgThread() {
        return bgThreadHandler;
    }

    public ThreadHandler crashThread() {
        return crashThreadHandler;
    }

    public Executor diskIO() {
        return diskIoExecutor;
    }

    public ThreadHandler mainThread() {
        return mainThreadHandler;
    }

    public void stopMainRunnable(Runnable... runnables) {
        if (runnables == null || runnables.length == 0) {
            return;
        }
        for (Runnable runnable : runnables) {
            // Null entries are skipped; removeCallbacks drops every queued post of that runnable,
            // not just one.
            if (runnable != null) {
                mainThreadHandler.removeCallbacks(runnable);
            }
        }
    }
}
