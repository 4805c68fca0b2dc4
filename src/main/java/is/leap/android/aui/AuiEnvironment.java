package is.leap.android.aui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Holds the application context of the UI layer and inflates its own layouts. init must run
 * before the UI builds any view.
 */
public class AuiEnvironment {

    private static final AuiEnvironment INSTANCE = new AuiEnvironment();

    private Context context;

    private AuiEnvironment() {
    }

    public static AuiEnvironment getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Keeps the application context, so this static singleton never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public Resources getResources() {
        // Until init runs, context is null and this throws NullPointerException.
        return context.getResources();
    }

    /**
     * Inflated without a parent, so the root's layout params are null until it is added.
     */
    public View inflate(int layoutRes) {
        return LayoutInflater.from(context).inflate(layoutRes, null);
    }
}
