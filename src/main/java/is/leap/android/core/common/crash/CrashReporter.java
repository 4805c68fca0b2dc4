/*
 * Installs a process-wide handler for uncaught exceptions as soon as it is constructed, keeping
 * whatever handler was installed before it. Each uncaught throwable is handled on the main thread,
 * posting it there if it arose on another thread. A throwable counts as the library's only if it
 * or its direct cause has a frame in an is.leap.android class. Only those throwables are turned
 * into a text report for the listener. In every case the earlier handler, if one was installed, is
 * called afterwards.
 */
package is.leap.android.core.common.crash;

import android.os.Handler;
import android.os.Looper;

public class CrashReporter {
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final CrashReportListener reporter;

    public interface CrashReportListener {
        void report(String stack);
    }

    public CrashReporter(CrashReportListener reporter) {
        this.reporter = reporter;
        // Must be read before installHandler runs; reversed, this would capture its own handler
        // and each crash would call itself again without end.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        installHandler();

    }

    private void installHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread, final Throwable throwable) {
                // exceptions are always handled on the main thread
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    dispatchException(CrashReporter.this, thread, throwable);
                } else {
                    // Off the main thread, the work is posted to the main looper and runs later;
                    // the original thread is still passed on.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchException(CrashReporter.this, thread, throwable);
                        }
                    });
                }
            }
        });

    }

    public static void dispatchException(CrashReporter crashReporter, Thread thread, Throwable throwable) {
        crashReporter.handleException(thread, throwable);
    }

    private void handleException(Thread thread, Throwable throwable) {
        // Throwables with no library frame skip the report and go straight to the earlier handler.
        if (!isFromLibrary(throwable)) {
            if (defaultHandler != null) defaultHandler.uncaughtException(thread, throwable);
            return;
        }
        if (reporter != null) {
            String stack = buildReport(throwable);
            if (stack != null) {
                reporter.report(stack);
            }
        }
        // Runs after the report, so the listener sees the crash before the earlier handler acts on
        // it.
        if (defaultHandler != null) defaultHandler.uncaughtException(thread, throwable);
    }

    /**
     * Layout: "Exception:", the throwable's toString, "StackTrace:", one frame per line, then,
     * only with a direct cause, "Cause:" and its frames. The cause's message and deeper causes are
     * not written.
     */
    private static String buildReport(Throwable throwable) {
        StringBuilder builder = new StringBuilder();
        builder.append("Exception: ").append("\n").append(throwable.toString()).append("\n");
        builder.append("StackTrace: ").append("\n");
        appendStackTrace(throwable, builder);
        Throwable cause = throwable.getCause();
        if (cause == null) return builder.toString();
        builder.append("Cause: ").append("\n");
        appendStackTrace(cause, builder);
        return builder.toString();
    }

    private static void appendStackTrace(Throwable throwable, StringBuilder builder) {
        StackTraceElement[] stackTraceElements = throwable.getStackTrace();
        if (stackTraceElements.length == 0) {
            return;
        }
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            builder.append(stackTraceElement.toString()).append("\n");
        }
    }

    // true if the throwable or its cause has a frame from the is.leap.android packages
    private static boolean isFromLibrary(Throwable throwable) {
        if (throwable == null) return false;
        // A throwable with no frames of its own is rejected here, even if its cause has library
        // frames.
        if (throwable.getStackTrace().length == 0) return false;
        Throwable cause = throwable.getCause();
        // Only the direct cause is searched, and before the throwable's own frames.
        if (cause != null) {
            StackTraceElement[] causeStack = cause.getStackTrace();
            for (StackTraceElement stackTraceElement : causeStack) {
                if (stackTraceElement.getClassName().startsWith("is.leap.android")) {
                    return true;
                }
            }
        }
        StackTraceElement[] stack = throwable.getStackTrace();
        for (StackTraceElement stackTraceElement : stack) {
            if (stackTraceElement.getClassName().startsWith("is.leap.android")) {
                return true;
            }
        }
        return false;
    }
}
