/*
 * Drives the creator end to end under Robolectric against a local server that combines the
 * creator's REST routes with a Dashboard, which records joins, screenshots, frames, commands,
 * device info and closes. setUp clears the creator's statics, points it at the server and starts
 * it with "key-1"; tearDown disables it, clears the camera image property and stops the server.
 * Tests reach the creator only through its entry points: the scanner fed a generated QR image, the
 * code screen, the foreground service and its notification actions, and commands sent from the
 * dashboard. They then poll with await until the expected broadcast, request, queue entry or
 * service intent appears. setUpCreator and scan are public static, so other test classes can use
 * them too.
 */
package is.leap.android.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static is.leap.android.core.LeapCoreTest.await;
import static is.leap.android.core.LeapCoreTest.setStatic;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import is.leap.android.creator.j.NotificationHelper;
import is.leap.android.creator.managers.ScreenshotManager;
import is.leap.android.creator.networking.WebSocketServiceImpl;
import is.leap.android.creator.service.LeapCreatorService;
import is.leap.android.creator.ui.activity.LeapOtpActivity;
import is.leap.android.creator.ui.activity.LeapScannerActivity;
import leap.sample.storage.SampleStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import stubs.backend.Backend;
import stubs.backend.CreatorRoutes;
import stubs.backend.Dashboard;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeapCreatorTest {
    /**
     * Pairing payload whose roomId matches the room registered in setUp; it is also what code
     * 654321 resolves to.
     */
    private static final String PAIRING = "{\"owner\":\"LEAP\",\"platformType\":\"ANDROID\",\"type\":\"PAIRING\",\"roomId\":\"room-1\",\"projectName\":\"Demo\"}";
    /**
     * Preview payload whose id maps to the preview body served in setUp; code 123456 resolves to
     * it.
     */
    private static final String PREVIEW = "{\"owner\":\"LEAP\",\"platformType\":\"ANDROID\",\"type\":\"PREVIEW\",\"id\":\"preview-1\",\"projectName\":\"Demo\"}";
    private Application app;
    private Backend backend;
    private Dashboard dashboard;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The three maps feed CreatorRoutes: room names by id, codes typed on the code screen
        // mapped to the payload they resolve to, and preview bodies by id.
        Map<String, String> rooms = new HashMap<>();
        rooms.put("room-1", "Demo room");
        Map<String, JSONObject> codes = new HashMap<>();
        codes.put("123456", new JSONObject(PREVIEW));
        codes.put("654321", new JSONObject(PAIRING));
        Map<String, String> previews = new HashMap<>();
        // This empty assists list is the VALUE that later START_PREVIEW broadcasts must carry.
        previews.put("preview-1", "{\"assists\":[]}");
        dashboard = new Dashboard();
        // One server answers both the creator routes and the dashboard; start returns the base URL
        // that setUpCreator wires into every endpoint.
        backend = new Backend().add(new CreatorRoutes(rooms, codes, previews)).add(dashboard);
        setUpCreator(backend.start());
        // The key given here is the x-auth-id value that requested() looks for.
        LeapCreator.start("key-1");
    }

    @After
    public void tearDown() throws Exception {
        LeapCreator.disable();
        // Clearing the property keeps one scan test's QR image from being seen by the next test.
        System.clearProperty(CameraSource.IMAGE_PROPERTY);
        backend.stop();
    }

    @Test
    public void startPostsScanQrNotification() throws Exception {
        // The first started service comes from LeapCreator.start; running it yields the foreground
        // notification it posts.
        Notification notification = runService(nextService());
        assertEquals("Scan QR", notification.actions[0].title.toString());
        assertTrue(shadowOf(notification.actions[0].actionIntent).isImmutable());
        Intent scan = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(LeapScannerActivity.class.getName(), scan.getComponent().getClassName());
    }

    @Test
    public void scannedPairingCodeOpensSession() throws Exception {
        scan(PAIRING);
        assertEquals("room-1", await(dashboard.joined));
        assertTrue(requested("/alfred/api/v1/apps/device-rooms/room-1"));
        nextService(); // the "Scan QR" one from start
        // Once the room is joined, the next service start asks for the Disconnect notification.
        assertEquals("Disconnect", nextService().getStringExtra("NOTIFICATION_ACTION"));
    }

    @Test
    public void scannedPreviewCodeStartsTheServedPreviewAndEndPreviewStopsIt() throws Exception {
        scan(PREVIEW);
        // previewBroadcasts compares the whole sequence, so the preview start must be preceded by
        // exactly one STOP.
        await(previewBroadcasts("STOP null", "START_PREVIEW {\"assists\":[]}"));
        nextService(); // the "Scan QR" one from start
        // Runs the preview's service and fires its first notification action, which must add a
        // trailing STOP broadcast.
        runService(nextService()).actions[0].actionIntent.send();
        await(previewBroadcasts("STOP null", "START_PREVIEW {\"assists\":[]}", "STOP null"));
    }

    @Test
    public void scannedSampleAppCodeIsKeptByTheSampleApp() throws Exception {
        scan("{\"owner\":\"LEAP\",\"platformType\":\"ANDROID\",\"type\":\"SAMPLE_APP\",\"apiKey\":\"key-2\",\"webUrl\":\"https://sample.invalid/web\"}");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The null check on instance keeps the poll from throwing before the sample app
                // has created its storage.
                return SampleStorage.instance != null && "key-2".equals(SampleStorage.instance.prefs.getString("API_KEY", null));
            }
        });
        assertEquals("https://sample.invalid/web", SampleStorage.getInstance().prefs.getString("WEB_URL", null));
    }

    @Test
    public void screenshotComesBackAsChunksWithHierarchy() throws Exception {
        // A set-up activity gives the screenshot a decor view to draw, and its TextView must then
        // appear in the layout hierarchy.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(host);
        text.setText("Hello creator");
        host.setContentView(text);
        openSession();

        dashboard.send("SCREENSHOT");
        JSONObject shot = await(dashboard.screenshots);
        byte[] jpeg = Base64.decode(shot.getString("image"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The decoded JPEG must be as wide as the decor view, so the capture keeps the window's
        // width.
        assertEquals(host.getWindow().getDecorView().getWidth(), image.getWidth());
        assertTrue(shot.getJSONObject("hierarchy").getJSONObject("layout").toString().contains("\"text\":\"Hello creator\""));
        // The received record's lastIndex must equal its total.
        assertEquals(shot.getInt("lastIndex"), shot.getInt("total"));

        // a second request quits the thread of the first
        int threads = threads(ScreenshotManager.getTag());
        // The thread count is taken before the second request, so the poll below can tell whether
        // an extra thread outlived it.
        dashboard.send("SCREENSHOT");
        await(dashboard.screenshots);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Passes once the count falls below the earlier count plus one; for example, with
                // 1 thread before, at most 1 may remain.
                return threads(ScreenshotManager.getTag()) < threads + 1;
            }
        });
    }

    @Test
    public void failedSocketIsNotOpen() throws Exception {
        final WebSocketServiceImpl socket = new WebSocketServiceImpl(null);
        socket.setRESTClient(new OkHttpClient());
        // Only a trailing "ws" is replaced, so a URL ending in /ws now ends in /no-socket, a path
        // the server does not serve.
        SdkStarter.socketUrl = SdkStarter.socketUrl.replaceFirst("ws$", "no-socket");
        socket.connect();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !socket.isOpen();
            }
        });
    }

    @Test
    public void sessionStreamsTheScreenStaysOpenOnPongsAndStopOperationsEndsTheStream() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        openSession();
        // Waits for a streamed frame so the stream is running before STOP_OPERATIONS is sent.
        await(dashboard.frames);
        dashboard.send("STOP_OPERATIONS");
        // PINGs go out at 0, 5 and 10 s: the third only if a PONG came back since the first.
        for (int i = 0; i < 3; i++) {
            awaitCommand("PING");
        }
        // Clearing the queue and then repainting the window means any frame produced after the
        // stop would show up in the queue.
        dashboard.frames.clear();
        host.getWindow().getDecorView().setBackgroundColor(Color.RED);
        awaitCommand("PING");
        // A further PING has gone out, yet no frame arrived, so the stream stayed ended while the
        // session stayed open.
        assertNull(dashboard.frames.poll());
    }

    @Test
    public void deviceInfoThenKillAuthClosesSession() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        openSession();

        dashboard.send("DEVICE_INFO");
        // DEVICE_INFO must be answered with the platform type and a positive width.
        JSONObject info = await(dashboard.deviceInfos);
        assertEquals("ANDROID", info.getString("type"));
        assertTrue(info.getInt("width") > 0);

        dashboard.send("KILL_AUTH");
        assertNotNull(await(dashboard.closed));
        // After KILL_AUTH closes the socket, the service is started again to offer Scan QR.
        assertEquals("Scan QR", nextService().getStringExtra("NOTIFICATION_ACTION"));
    }

    @Test
    public void codeScreenVerifiesCodeAndBroadcastsPreview() throws Exception {
        enterCode("123456");
        await(previewBroadcasts("STOP null", "START_PREVIEW {\"assists\":[]}"));
        // Code verification must hit the device QR route with the key from setUp.
        assertTrue(requested("/alfred/api/v1/device/qr"));
    }

    @Test
    public void codeScreenTellsAWrongCodeAndPairsByARightOne() throws Exception {
        // 000000 is not in the codes map, so the server rejects it and the screen shows its error
        // text.
        final TextView error = enterCode("000000").get().findViewById(R.id.error_text);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Incorrect code or app version".equals(error.getText().toString());
            }
        });
        enterCode("654321");
        assertEquals("room-1", await(dashboard.joined));
    }

    @Test
    public void codeScreenClosedWhilePairingStartsNoSession() throws Exception {
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        // This dispatcher wraps the backend: the room lookup signals asked and then blocks on
        // answer, leaving the request pending while the screen is torn down.
        backend.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().contains("/device-rooms/")) {
                    asked.countDown();
                    answer.await();
                }
                return backend.dispatch(request);
            }
        });
        ActivityController<LeapOtpActivity> otp = enterCode("654321");
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // The activity is destroyed while the room lookup is still pending, and only then is the
        // reply released.
        otp.pause().stop().destroy();
        answer.countDown();
        // No join within 3 seconds shows the late reply started no session.
        assertNull(dashboard.joined.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void networkLossShowsOnCodeScreen() throws Exception {
        LeapOtpActivity otp = Robolectric.buildActivity(LeapOtpActivity.class).setup().get();
        // Every registered callback first sees the network come up and then lose it; idling the
        // main looper runs the work they posted.
        network(true);
        network(false);
        shadowOf(Looper.getMainLooper()).idle();
        TextView error = otp.findViewById(R.id.error_text);
        assertEquals(app.getString(R.string.leap_internet_not_connected), error.getText().toString());
    }

    @Test
    public void disconnectActionEndsSession() throws Exception {
        openSession();
        // Builds the connected notification directly instead of waiting for the service; sending
        // its action must send DISCONNECT to the dashboard.
        Notification connected = NotificationHelper.buildNotification(app, "Connected", "Demo room", "Disconnect");
        connected.actions[0].actionIntent.send();

        awaitCommand("DISCONNECT");
        assertNotNull(await(dashboard.closed));
        assertEquals("Scan QR", nextService().getStringExtra("NOTIFICATION_ACTION"));
    }

    private void openSession() throws Exception {
        nextService(); // the "Scan QR" one from start
        // Opens the session through CreatorSdk directly, skipping the scan, after draining the
        // start notification's intent so later nextService calls see only new ones.
        CreatorSdk.getInstance().startSession("room-1");
        assertEquals("room-1", await(dashboard.joined));
    }

    /**
     * Points the creator at the backend stand-in and sets it up through its provider, as the system
     * does at the app's start.
     */
    public static void setUpCreator(String base) throws Exception {
        SdkStarter.enabled = SdkStarter.socketRouterActive = SdkStarter.restRouterActive = true;
        SdkStarter.permissionBaseUrl = SdkStarter.routerBaseUrl = base;
        SdkStarter.socketUrl = base.replaceFirst("^http", "ws") + "ws";
        // the creator keeps its objects in statics; each test starts it afresh on its own app
        setStatic(LeapCreator.class, "sdk", null);
        setStatic(LeapCreator.class, "started", false);
        setStatic(PrefsStore.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        // attachInfo runs the provider's onCreate with the provider info resolved from the package
        // manager.
        new LeapCreatorProvider().attachInfo(app,
                app.getPackageManager().resolveContentProvider("is.leap.android.sample.LeapCreatorProvider", 0));
    }

    /** Opens the creator's scanner, online, with the camera stand-in looking at a QR code of that text. */
    public static void scan(String text) throws Exception {
        // The PNG's path goes into the property named by CameraSource.IMAGE_PROPERTY, which
        // tearDown clears.
        System.setProperty(CameraSource.IMAGE_PROPERTY, qrImage(text));
        // Camera permission is granted before the scanner is built and set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LeapScannerActivity scanner = Robolectric.buildActivity(LeapScannerActivity.class).setup().get();
        network(true);
        // Calling surfaceCreated directly with null starts scanning without a real surface.
        scanner.surfaceCreated(null);
    }

    /** Opens the code screen, online, and submits that code. */
    private static ActivityController<LeapOtpActivity> enterCode(String code) {
        ActivityController<LeapOtpActivity> otp = Robolectric.buildActivity(LeapOtpActivity.class).setup();
        // The network is reported up only after setup, so the callbacks the screen registered see
        // it as available before the code is submitted.
        network(true);
        ((EditText) otp.get().findViewById(R.id.edit_text_otp)).setText(code);
        otp.get().onSubmitClick(null);
        return otp;
    }

    /**
     * Each command read is consumed, so commands of other types that arrive first are lost to
     * later calls.
     */
    private void awaitCommand(String type) throws Exception {
        String command;
        do {
            command = await(dashboard.commands);
        } while (!type.equals(command));
    }

    /** Whether the UI layer's receiver was sent just these broadcasts ("ACTION VALUE"), in order. */
    private Callable<Boolean> previewBroadcasts(final String... expected) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only broadcasts with the AUI receiver action count; each becomes "ACTION VALUE",
                // and a missing extra reads as "null", as in "STOP null".
                List<String> sent = new ArrayList<>();
                for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                    if ("is.leap.android.aui.AUIControlReceiver".equals(intent.getAction())) {
                        sent.add(intent.getStringExtra("ACTION") + " " + intent.getStringExtra("VALUE"));
                    }
                }
                // Any extra, missing or reordered broadcast returns false, so await keeps polling.
                return sent.equals(Arrays.asList(expected));
            }
        };
    }

    private boolean requested(String path) {
        for (RecordedRequest request : backend.received) {
            // A request counts only if its path matches exactly and it carries the key-1 header.
            if (path.equals(request.getPath()) && "key-1".equals(request.getHeader("x-auth-id"))) return true;
        }
        return false;
    }

    private static void network(boolean up) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The callbacks are copied first, so a callback may change the registered set without
        // disturbing this loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
            if (up) callback.onAvailable(manager.getActiveNetwork());
            else callback.onLost(manager.getActiveNetwork());
        }
    }

    private static int threads(String name) {
        int count = 0;
        // Counts the live threads whose name is exactly the given one.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (name.equals(thread.getName())) count++;
        }
        return count;
    }

    private Intent nextService() throws Exception {
        return await(new Callable<Intent>() {
            @Override
            public Intent call() {
                // getNextStartedService returns null until another service start is recorded, and
                // each call takes that start off the record.
                return shadowOf(app).getNextStartedService();
            }
        });
    }

    private Notification runService(Intent intent) {
        // create and then startCommand(0, 1) run onCreate and onStartCommand with flags 0 and
        // start id 1.
        LeapCreatorService service = Robolectric.buildService(LeapCreatorService.class, intent).create().startCommand(0, 1).get();
        return shadowOf(service).getLastForegroundNotification();
    }

    private static String qrImage(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // Pixels are row-major, at y * 300 + x: set modules are opaque black and the rest opaque
        // white, so x 2, y 1 lands at index 302.
        int[] pixels = new int[300 * 300];
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                pixels[y * 300 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        // The temp file is deleted when the JVM exits, and its path is what the camera property
        // receives.
        File file = File.createTempFile("qrcode", ".png");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getPath();
    }
}
