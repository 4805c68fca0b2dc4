/*
 * Builds one Backend from CreatorRoutes, the Dashboard and CoreRoutes, points DataInitializer's
 * statics at its base URL, then replays a user session in a fixed order: key scan, splash, waiting
 * for the tip page, a resize call, the screenshot, closing the tip, leaving the app, and a pairing
 * scan. Each wait polls a condition between calls to idle, which advances Robolectric's main
 * looper clock, and gives up at a wall-clock deadline. A missing tip is the one failure raised
 * explicitly; the other waits print whatever they found by their deadline.
 */
package is.leap.android.sample;

import static is.leap.android.aui.LeapTest.page;
import static is.leap.android.aui.LeapTest.pageCall;
import static is.leap.android.aui.LeapTest.pageEvent;
import static is.leap.android.creator.LeapCreatorTest.scan;
import static is.leap.android.creator.LeapCreatorTest.setUpCreator;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import is.leap.android.aui.view.widget.ContentView;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.data.DataInitializer;
import is.leap.android.sample.ui.SplashScrActivity;

import leap.core.ClientCallback;
import leap.sample.storage.SampleStorage;
import okhttp3.mockwebserver.RecordedRequest;
import stubs.backend.Backend;
import stubs.backend.CoreRoutes;
import stubs.backend.CreatorRoutes;
import stubs.backend.Dashboard;

/**
 * Starts the sample app under Robolectric against the backend stand-in (data in stubs/data/sample),
 * drives it as a user would, prints each step and writes target/sample-app.png. Run it with
 * {@code mvn -B test -Dtest=SampleAppLauncher}; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SampleAppLauncher {

    /**
     * Prefixes each line with "[sample]", which sets the launcher's progress apart from other test
     * output.
     */
    private static void step(String text) {
        System.out.println("[sample] " + text);
    }

    @Test
    public void run() throws Exception {
        File data = new File("stubs/data/sample");
        Map<String, String> rooms = new HashMap<>();
        JSONObject roomData = new JSONObject(read(new File(data, "rooms.json")));
        // Copies every id/value pair of rooms.json into the map given to CreatorRoutes; the map
        // keeps HashMap's order, not the file's.
        for (Iterator<String> ids = roomData.keys(); ids.hasNext(); ) {
            String id = ids.next();
            rooms.put(id, roomData.getString(id));
        }
        // Kept in a variable because its joined queue is polled at the end to learn the paired
        // room.
        Dashboard dashboard = new Dashboard();
        // Backend tries routes in the order added and stops at the first non-null answer, so
        // CreatorRoutes is asked before the dashboard and, later, CoreRoutes.
        Backend backend = new Backend()
                .add(new CreatorRoutes(rooms, new HashMap<String, JSONObject>(), new HashMap<String, String>()))
                .add(dashboard);
        // The server must run before the config is edited, since baseUrl comes from the port it
        // picked.
        String base = backend.start();
        // The config's pages are served from the stand-in's static files.
        JSONObject config = new JSONObject(read(new File(data, "config.json")));
        config.getJSONObject("auiContent").put("baseUrl", base);
        // Adding a route after start works because Backend keeps its routes in a
        // CopyOnWriteArrayList that is read at each request.
        CoreRoutes core = new CoreRoutes(config.toString(), data);
        backend.add(core);
        step("backend stand-in on " + base);

        // The routing statics point the SDK at the stand-in.
        DataInitializer.lastLanguage = base;
        // This is the full config/fetch path, the one CoreRoutes answers when it receives a PUT.
        DataInitializer.lastLocale = base + "odin/api/v1/config/fetch";
        DataInitializer.configLoaded = DataInitializer.soundsLoaded = DataInitializer.flowsLoaded = true;
        // As the system does at the app's start, the creator's provider sets the creator up.
        setUpCreator(base);
        step("creator set up through its provider");
        // The user scans the dashboard's sample-app QR code: the creator hands the app its key.
        scan(read(new File(data, "qr-sample-app.json")));
        // Waits up to 10 s of wall time, idling 200 ms of looper time per round, for the scan to
        // create SampleStorage.instance, which the next step reads the key from.
        long until = System.currentTimeMillis() + 10000;
        while (SampleStorage.instance == null && System.currentTimeMillis() < until) {
            idle(200);
        }
        step("sample-app QR scanned, the app keeps API_KEY "
                + SampleStorage.getInstance().prefs.getString("API_KEY", null));

        // setup() takes the splash activity through create, start and resume; the controller is
        // kept for the pause, stop, start and resume later on.
        ActivityController<SplashScrActivity> splashController = Robolectric.buildActivity(SplashScrActivity.class).setup();
        SplashScrActivity splash = splashController.get();
        step("splash screen shown");
        // Idles for the same SPLASH_MILLIS span that SampleAppTest waits before it expects the
        // config PUT.
        idle(SplashScrActivity.SPLASH_MILLIS);
        step("splash done, SDK started");
        // From here on, the eventName of each map the SDK passes to this callback is printed.
        LeapCoreInternal.setLeapEventCallbacks(new ClientCallback() {
            public void onResult(Map<String, String> event) {
                step("client callback: " + event.get("eventName"));
            }
        });

        // The tip is looked for under the splash window's decor view, which is also the view the
        // screenshot draws.
        View root = splash.getWindow().getDecorView();
        ContentView assist = null;
        long end = System.currentTimeMillis() + 20000;
        boolean served = false;
        // Polls up to 20 s: until a config/fetch request shows up in backend.received it is
        // checked each round, then the tree is searched for a view showing tip.html.
        while (assist == null && System.currentTimeMillis() < end) {
            if (!served) {
                for (RecordedRequest request : backend.received) {
                    if (request.getPath().endsWith("config/fetch")) {
                        served = true;
                        step("config served (PUT " + request.getPath() + ")");
                    }
                }
            }
            idle(200);
            assist = page(root, "tip.html");
        }
        // Without the tip there is nothing to resize, screenshot or close, so the run stops here.
        if (assist == null) {
            throw new AssertionError("no assist shown");
        }
        step("screen detected: " + splash.getClass().getSimpleName() + ", anchor "
                + splash.getResources().getResourceEntryName(R.id.sample_title));
        // shadowOf on the view gives its Robolectric WebView shadow, whose last loaded URL shows
        // which page the view was given.
        step("assist shown: " + assist.getClass().getSimpleName() + " loading " + shadowOf(assist).getLastLoadedUrl());

        // What the tip page's script tells its host once it is laid out (no script runs here).
        pageCall(assist, "onResize", 240, 90);
        // Half a second of looper time lets the host act on the resize before the view is drawn.
        idle(500);

        File png = new File("target/sample-app.png");
        // The bitmap takes the decor view's laid-out size; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // White first, so areas the views leave transparent come out white in the PNG.
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        step("screenshot written to " + png.getPath());

        // The user closes the tip, then leaves the app; the SDK sends its events.
        pageEvent(assist, "{\"action\": \"crossClick\", \"dismissAction\": true}");
        idle(500);
        // Runs the same lookup again to report whether the dismiss removed the tip view.
        step("tip closed: " + (page(root, "tip.html") == null ? "no tip on screen" : "tip still shown"));
        splashController.pause().stop();
        until = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for CoreRoutes to record at least one event from an analytics POST.
        while (core.events.isEmpty() && System.currentTimeMillis() < until) {
            idle(200);
        }
        // Prints each recorded event; nothing is printed if none arrived before the deadline.
        for (JSONObject event : core.events) {
            step("event received by the stand-in: " + event.optString("eventName"));
        }

        // The user pairs the device with the dashboard's room by its QR code.
        splashController.start().resume();
        scan(read(new File(data, "qr-pairing.json")));
        until = System.currentTimeMillis() + 10000;
        String room = null;
        // poll gives null while nothing has joined, so room is still null, and printed as such, if
        // no join happens within 10 s.
        while (room == null && System.currentTimeMillis() < until) {
            idle(200);
            room = dashboard.joined.poll();
        }
        step("pairing QR scanned, the dashboard stand-in sees the device join room " + room);
        // Reached only when no step above threw.
        backend.stop();
    }

    /**
     * Advances the main looper in 100 ms slices, each followed by 10 ms of real sleep so other
     * threads can run; idle(200) is two slices (200 ms of looper time, about 20 ms of wall time),
     * and idle(150) also runs two, rounding up to whole slices.
     */
    private static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8 and trims surrounding whitespace, so a trailing newline in
        // a JSON or QR file is dropped.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }
}
