package is.leap.android.sample.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import leap.sample.storage.SampleStorage;

/**
 * Receives the creator's sample-app broadcast and keeps its API key and web URL in SampleStorage.
 */
public class SampleAppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast can arrive before any activity has created the storage.
        if (SampleStorage.instance == null) {
            SampleStorage.instance = new SampleStorage(context.getApplicationContext());
        }
        // A missing extra stores null, which removes that key from the preferences.
        SampleStorage.getInstance().prefs.edit()
                .putString("API_KEY", intent.getStringExtra("API_KEY"))
                .putString("WEB_URL", intent.getStringExtra("WEB_URL"))
                .apply();
    }
}
