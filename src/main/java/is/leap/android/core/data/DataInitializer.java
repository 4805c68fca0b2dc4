package is.leap.android.core.data;

import android.content.Context;

import is.leap.android.core.AppExecutors;

/**
 * Static load flags shared across the process; init calls the callback at once, on the caller's
 * thread.
 */
public class DataInitializer {
    public interface InitCallback {
        void onComplete();
    }

    public static String lastLocale;
    public static String lastLanguage;
    public static boolean soundsLoaded = false;
    public static boolean configLoaded = false;
    public static boolean flowsLoaded = false;

    public static void init(Context context, AppExecutors executor, InitCallback cb) {
        cb.onComplete();
    }
}
