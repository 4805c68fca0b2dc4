package is.leap.android.aui.config;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import is.leap.android.aui.R;
import is.leap.android.core.data.model.IconSetting;

/**
 * Settings the UI layer shares: the icon setting of the project, the screen size and whether the
 * current discovery was dismissed. The UI controller fills them.
 */
public class AssistantSettings {

    /**
     * The controller gives iconSetting and iconConfig the same value; new IconSettings are built
     * from iconConfig.
     */
    public static IconSetting iconSetting;
    public static IconSetting iconConfig;
    public static boolean discoveryDismissed;
    /**
     * In pixels, taken from the last resumed activity; 0 until the first resume.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Height of the system navigation bar, 0 when the platform has none.
     */
    public static int getBottomInset(Context context) {
        Resources res = context.getResources();
        // Looked up by name at runtime; getIdentifier returns 0 when the resource does not exist.
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Height of the activity's action bar from its theme, 0 when the theme sets none.
     */
    public static int getToolbarHeight(Activity activity) {
        TypedValue value = new TypedValue();
        if (!activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return 0;
        }
        // Converts the theme value to pixels, for example 56dp at density 3 to 168 px.
        return TypedValue.complexToDimensionPixelSize(value.data,
                activity.getResources().getDisplayMetrics());
    }

    /**
     * The UI's own image for a name ("arrowUp", "arrowDown") as a resource URI, or null.
     */
    public static String getImageSource(String name) {
        int res;
        if ("arrowUp".equals(name)) {
            res = R.drawable.leap_arrow_up;
        } else if ("arrowDown".equals(name)) {
            res = R.drawable.leap_arrow_down;
        } else {
            return null;
        }
        // Needs AuiEnvironment.init to have run first, or the context here is null.
        Context context = is.leap.android.aui.AuiEnvironment.getInstance().getContext();
        // Gives the package name and the numeric resource id, which resolve only inside this app.
        return "android.resource://" + context.getPackageName() + "/" + res;
    }
}
