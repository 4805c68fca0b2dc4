package app.datacollection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import app.config.DataCollectionDefaults;

/**
 * Decides whether data collection is enabled: a stored preference wins, then the manifest
 * meta-data flag, then true.
 */
public class DataCollectionConfig {

    private static final String DATA_COLLECTION_DEFAULT_ENABLED = "firebase_data_collection_default_enabled";

    public final Context context;

    public boolean dataCollectionEnabled;

    public final SharedPreferences prefs;

    public final DataCollectionDefaults defaultSource;

    public DataCollectionConfig(Context context, String persistenceKey, DataCollectionDefaults defaultSource) {
        // From API 24, device-protected storage lets these preferences be read before the user
        // unlocks the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = context.createDeviceProtectedStorageContext();
        }
        this.context = context;
        // Each persistence key gets its own preferences file, so instances with different keys
        // keep separate flags.
        prefs = context.getSharedPreferences("com.google.firebase.common.prefs:" + persistenceKey,
                Context.MODE_PRIVATE);
        this.defaultSource = defaultSource;
        // Resolved once here; later changes to the preference or manifest are not re-read by this
        // constructor.
        dataCollectionEnabled = getDefaultEnabledValue();
    }

    /**
     * Resolve the default value for whether data collection is enabled.
     */
    @SuppressWarnings("ConstantConditions")
    private boolean getDefaultEnabledValue() {
        // If there's an entry in the shared prefs, use that to determine if data collection is
        // enabled.
        if (prefs.contains(DATA_COLLECTION_DEFAULT_ENABLED)) {
            // The fallback true never applies, because contains() has already confirmed the key.
            return prefs.getBoolean(DATA_COLLECTION_DEFAULT_ENABLED, true);
        }

        // If there isn't an entry in the shared prefs, check the application's manifest to
        // determine if data collection was explicitly enabled or disabled.
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo ai =
                        packageManager.getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
                if (ai != null) {
                    Bundle metaData = ai.metaData;
                    if (metaData != null
                            && metaData.containsKey(DATA_COLLECTION_DEFAULT_ENABLED)) {
                        return ai.metaData.getBoolean(DATA_COLLECTION_DEFAULT_ENABLED);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing and fall back to the default below.
        }

        // No value in the shared prefs or the app manifest, so data collection is enabled.
        return true;
    }
}
