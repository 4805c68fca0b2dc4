package app.datacollection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.DataCollectionDefaults;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionConfigTest {

    private static final String FLAG = "firebase_data_collection_default_enabled";

    @Test
    public void storedPreferenceWinsThenManifestThenTrue() {
        Application app = RuntimeEnvironment.getApplication();
        // No manifest flag and no stored value: collection defaults to enabled.
        assertTrue(new DataCollectionConfig(app, "none", new DataCollectionDefaults()).dataCollectionEnabled);

        Bundle metaData = new Bundle();
        metaData.putBoolean(FLAG, false);
        // The manifest metadata now turns the flag off, which decides for key k.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        assertFalse(new DataCollectionConfig(app, "k", new DataCollectionDefaults()).dataCollectionEnabled);

        // The stored value sits in device-protected storage, in a preferences file named after the
        // key, and outranks the manifest.
        app.createDeviceProtectedStorageContext().getSharedPreferences("com.google.firebase.common.prefs:k", 0)
                .edit().putBoolean(FLAG, true).commit();
        assertTrue(new DataCollectionConfig(app, "k", new DataCollectionDefaults()).dataCollectionEnabled);
        // another key keeps its own preferences file, so the manifest still decides there
        assertFalse(new DataCollectionConfig(app, "other", new DataCollectionDefaults()).dataCollectionEnabled);
    }
}
