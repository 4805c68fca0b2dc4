package is.leap.android.sample;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import leap.sample.storage.SampleStorage;

@RunWith(RobolectricTestRunner.class)
public class SampleAppReceiverTest {

    @Test
    public void creatorBroadcastIsKeptInSampleStorage() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("is.leap.android.sample.receiver.SampleAppReceiver")
                .setPackage(app.getPackageName())
                .putExtra("API_KEY", "key-1").putExtra("WEB_URL", "http://127.0.0.1/web"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("key-1", SampleStorage.getInstance().prefs.getString("API_KEY", null));
        assertEquals("http://127.0.0.1/web", SampleStorage.getInstance().prefs.getString("WEB_URL", null));
    }
}
