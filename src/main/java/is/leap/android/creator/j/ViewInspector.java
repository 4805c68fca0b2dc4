/*
 * Static helpers that describe a view or the current activity by class name, package, resource
 * entry name, and whether it belongs to React Native.
 */
package is.leap.android.creator.j;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import is.leap.android.creator.CreatorSdk;

public class ViewInspector {

    /**
     * getCanonicalName returns null for anonymous and local classes, so callers may get null here
     * even for a non-null view.
     */
    public static String getViewClassName(View view) {
        if (view == null) {
            return "";
        }

        return view.getClass().getCanonicalName();
    }

    public static String getCurrentActivityName() {
        Activity activity = CreatorSdk.getCurrentActivity();

        if (activity == null) {
            return null;
        }

        return activity.getClass().getCanonicalName();
    }

    public static String getViewResourceName(View view) {
        String resourceName = "";
        if (view == null) {
            return resourceName;
        }

        Context context = view.getContext();
        Resources resources = context.getResources();

        // Views with no id give an empty string; ids absent from the resource table throw, and the
        // catch keeps the empty string. A found name has the form package:type/entry.
        try {
            if (view.getId() != View.NO_ID) {
                resourceName = resources.getResourceName(view.getId());
            }
        } catch (Exception e) {}

        return String.valueOf(resourceName);
    }

    public static String getViewPackageName(View view) {
        if (view == null) {
            return "";
        }

        Package viewPackage = view.getClass().getPackage();

        if (viewPackage != null) {
            return viewPackage.getName();
        }

        return "";
    }

    public static boolean isReactNativeView(View view) {
        if (view == null) {
            return false;
        }

        String className = getViewClassName(view);
        if (className == null) {
            return false;
        }

        // Plain substring match on the class name, so any class under that package prefix counts.
        return className.contains("com.facebook.react");
    }
}
