package is.leap.android.sample.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import is.leap.android.aui.Leap;
import is.leap.android.creator.LeapCreator;
import is.leap.android.sample.R;
import leap.sample.splash.SplashRunnable;
import leap.sample.storage.SampleStorage;

/**
 * The sample app's launcher: shows the splash screen, then starts the SDK with the API key kept in
 * SampleStorage; the creator, set up through its provider, starts with the same key.
 */
public class SplashScrActivity extends Activity {

    public static final long SPLASH_MILLIS = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leap_sample_splash);
        // Created here as well, since the receiver may not have run.
        if (SampleStorage.instance == null) {
            SampleStorage.instance = new SampleStorage(getApplicationContext());
        }
        // init runs now; start waits until the splash delay is over.
        Leap.init(getApplication());
        new Handler(Looper.getMainLooper()).postDelayed(new SplashRunnable(this), SPLASH_MILLIS);
    }

    public void onSplashDone() {
        // Null when no key has been received yet; both SDKs are then started with null.
        String apiKey = SampleStorage.getInstance().prefs.getString("API_KEY", null);
        Leap.start(apiKey);
        LeapCreator.start(apiKey);
    }
}
