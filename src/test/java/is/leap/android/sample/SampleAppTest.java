package is.leap.android.sample;

import static org.junit.Assert.assertEquals;
import static is.leap.android.core.LeapCoreTest.setStatic;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import is.leap.android.aui.Leap;
import is.leap.android.core.LeapCore;
import is.leap.android.core.LeapCoreTest;
import is.leap.android.core.data.DataInitializer;
import is.leap.android.sample.ui.SplashScrActivity;
import leap.sample.storage.SampleStorage;
import okhttp3.mockwebserver.RecordedRequest;
import stubs.backend.Backend;
import stubs.backend.CoreRoutes;

@RunWith(RobolectricTestRunner.class)
public class SampleAppTest {

    @Test
    public void splashStartsTheSdkWithTheKeptKey() throws Exception {
        setStatic(Leap.class, "controller", null);
        LeapCoreTest.freshSdk();

        Backend backend = new Backend().add(new CoreRoutes(new String(Files.readAllBytes(
                Paths.get("stubs/data/sample/config.json")), StandardCharsets.UTF_8), null));
        String base = backend.start();
        DataInitializer.lastLanguage = base;
        DataInitializer.lastLocale = base + "odin/api/v1/config/fetch";
        DataInitializer.configLoaded = DataInitializer.soundsLoaded = DataInitializer.flowsLoaded = true;
        // The key is stored directly rather than through a QR scan; commit writes it at once,
        // before the splash reads it.
        SampleStorage.instance = new SampleStorage(RuntimeEnvironment.getApplication());
        SampleStorage.instance.prefs.edit().putString("API_KEY", "sample-key").commit();

        Robolectric.buildActivity(SplashScrActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScrActivity.SPLASH_MILLIS));
        // Waits up to 10 s and gives null on timeout, which would fail at the next line; it takes
        // the first request received, whatever its path.
        RecordedRequest put = backend.server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("PUT", put.getMethod());
        assertEquals("sample-key", put.getHeader("x-jiny-client-id"));
        // Skipped when an assertion above fails.
        LeapCore.disable();
        backend.stop();
    }
}
