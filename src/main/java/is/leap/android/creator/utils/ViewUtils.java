package is.leap.android.creator.utils;

import android.app.Activity;
import android.view.View;

public class ViewUtils {

    public static View getRootView(Activity activity) {
        // A null activity gives null instead of throwing.
        if (activity == null) return null;
        return activity.getWindow().getDecorView();
    }
}
