/*
 * Listens to the app's activity lifecycle callbacks and remembers the latest created or resumed
 * activity through a weak reference. It passes create, resume and pause events on to the shared
 * MasterManager. Creation is not passed on for activities that ActivityFilter excludes, and resume
 * and pause are passed on only while SdkSettings.enabled is true.
 */
package is.leap.android.creator;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import is.leap.android.creator.managers.MasterManager;
import is.leap.android.creator.j.ActivityFilter;

import java.lang.ref.WeakReference;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private MasterManager masterManager;
    /**
     * The reference is weak so the tracker never keeps a finished activity alive. It is cleared on
     * pause, so getCurrentActivity returns null from a pause until the next create or resume.
     */
    private WeakReference<Activity> activityRef;

    public ActivityTracker(MasterManager masterManager) {
        this.masterManager = masterManager;
    }

    public Activity getCurrentActivity() {
        if (activityRef == null) return null;
        return activityRef.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        // keep track of current activity
        activityRef = new WeakReference<>(activity);

        // skip activities that the filter excludes
        if (ActivityFilter.isExcluded(activity)) return;
        masterManager.onActivityCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

        // keep track of current activity
        activityRef = new WeakReference<>(activity);

        if (!SdkSettings.enabled) return;
        masterManager.onActivityResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // activityRef is null before any create or resume, and this return also skips passing the
        // pause on.
        if (activityRef == null) return;
        activityRef.clear();

        if (!SdkSettings.enabled) return;
        masterManager.onActivityPause();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
