package is.leap.android.creator.listeners;

import android.app.Activity;

/**
 * Resume hands over the resumed activity; pause passes none.
 */
public interface ActivityCallback {
    void onActivityPause();

    void onActivityResume(Activity activity);
}
