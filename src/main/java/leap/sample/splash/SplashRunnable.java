/*
 * Wraps a call to the activity's onSplashDone so it can be passed wherever a Runnable is expected.
 */
package leap.sample.splash;

import is.leap.android.sample.ui.SplashScrActivity;

public final class SplashRunnable implements Runnable {

    public final SplashScrActivity activity;

    public SplashRunnable(SplashScrActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.onSplashDone();
    }
}
