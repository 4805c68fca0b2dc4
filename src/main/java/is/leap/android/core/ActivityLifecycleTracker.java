/*
 * Tracks the app's foreground activity through the Application lifecycle callbacks. While
 * LeapCoreCache.isLeapEnabled is set, it forwards pause and resume to the context detector. The
 * current activity is held in a WeakReference, so the tracker never keeps a destroyed activity
 * alive, and getCurrentActivity can return null once the activity is collected. The scanner and
 * OTP screens named in isExcludedActivity are skipped entirely: they never become current and
 * never reach the detector.
 */
package is.leap.android.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import is.leap.android.core.contextdetection.ActivityContextListener;
import is.leap.android.core.data.LeapCoreCache;

import java.lang.ref.WeakReference;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Replaced on each create and resume of a non-excluded activity; null until the first such
     * callback.
     */
    private WeakReference<Activity> currentActivity;
    private final ActivityContextListener contextDetector;

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    public ActivityLifecycleTracker(ActivityContextListener contextDetector) {
        this.contextDetector = contextDetector;
    }

    public Activity getCurrentActivity() {
        if (this.currentActivity == null) {
            return null;
        }
        return this.currentActivity.get();
    }

    public boolean isExcludedActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        // Compares full canonical class names as strings, so a subclass of either screen is not
        // excluded; getCanonicalName returns null for anonymous classes, which then compare
        // unequal.
        if ("is.leap.android.creator.ui.activity.LeapScannerActivity".equals(activity.getClass().getCanonicalName()) || "is.leap.android.creator.ui.activity.LeapOtpActivity".equals(activity.getClass().getCanonicalName())) {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Creation only records the activity and does not notify the detector; detection waits for
        // onActivityResumed.
        if (!isExcludedActivity(activity)) {
            this.currentActivity = new WeakReference<>(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (LeapCoreCache.isLeapEnabled && !isExcludedActivity(activity)) {
            this.contextDetector.onActivityPause(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!isExcludedActivity(activity)) {
            LeapLogger.logCore(activity.getClass().getSimpleName());
            // Set again on resume, so returning to an activity created earlier makes it current
            // once more.
            this.currentActivity = new WeakReference<>(activity);
            if (LeapCoreCache.isLeapEnabled) {
                this.contextDetector.onActivityResume(activity);
            }
        }
    }
}
