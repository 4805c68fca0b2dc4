/*
 * Runs LeapCore end to end under Robolectric against a local HTTP Backend, whose address is
 * written into DataInitializer's routing statics, with a Ui listener registered where the UI layer
 * would be. startSdk resets the SDK's statics, serves the fixture config, marks the loaded flags,
 * initialises core and wires both the listener and a client callback that records event names;
 * stopSdk disables core and stops the server. Work runs on background threads and the main looper,
 * so tests poll with await, which steps the looper until a condition holds, and then inspect the
 * requests the server recorded or the events CoreRoutes collected.
 */
package is.leap.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import is.leap.android.core.contextdetection.webview.AnchorTouchBridge;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.DataInitializer;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AppConfig;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;

import java.io.InputStream;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import leap.core.ClientCallback;
import leap.core.PreferencesHolder;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.backend.Backend;
import stubs.backend.CoreRoutes;

/**
 * The core jobs through LeapCore, against the backend stand-in (pointed at through
 * DataInitializer's routing statics), with a ContextListener registered as the UI layer does.
 */
@RunWith(RobolectricTestRunner.class)
public class LeapCoreTest {

    /**
     * The screen of the fixture configs: buttons tagged "buy" (or the tags of the "tag" extra), far
     * down a scroll view when started with "far".
     */
    public static class ShopActivity extends Activity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            // The 5000 px spacer puts the buttons far below the top of the scroll view's content.
            if (getIntent().hasExtra("far")) {
                column.addView(new View(this), 200, 5000);
            }
            // Each space-separated tag becomes one 200 by 80 button whose text and view tag are
            // both that tag; "buy pay" gives two buttons in that order.
            String tags = getIntent().hasExtra("tag") ? getIntent().getStringExtra("tag") : "buy";
            for (String tag : tags.split(" ")) {
                Button button = new Button(this);
                button.setText(tag);
                button.setTag(tag);
                column.addView(button, 200, 80);
            }
            ScrollView scroll = new ScrollView(this);
            scroll.addView(column);
            setContentView(scroll);
        }
    }

    /** What the UI layer hears from core. */
    public static class Ui implements UIContextContract.ContextListener {
        /**
         * Fields are volatile or synchronized so that writes from the SDK's threads are seen by
         * the test thread polling them; tests flip inDiscovery to change what isInDiscovery
         * answers.
         */
        public volatile boolean inDiscovery = true;
        public final List<String> instructions = Collections.synchronizedList(new ArrayList<String>());
        public volatile Instruction lastInstruction;
        public volatile int configs;
        public volatile int discoveries;

        @Override public boolean isInDiscovery() { return inDiscovery; }
        @Override public void onLeapContextEvent(String eventName) { }
        @Override public void onPageContext(String pageId, Map<String, String> pageInfo) { }
        /**
         * Stored as kind:alias, the form the shown helper looks for; the last instruction is kept
         * so tests can hand it back to core.
         */
        @Override public void onInstruction(String alias, Instruction instruction, String kind, String locale, long delay) {
            lastInstruction = instruction;
            instructions.add(kind + ":" + alias);
        }
        /**
         * configs(n) waits for this count to reach exactly n.
         */
        @Override public void onConfigFetched(Map<String, List<SoundInfo>> sounds, Map<String, String> files, List<LeapLanguage> languages, Map<String, String> texts) { configs++; }
        @Override public void onActivityResume(Activity activity) { }
        @Override public void onActivityPause() { }
        @Override public void onWindowDetected(View root) { }
        @Override public void onWebViewDetected(WebView view) { }
        @Override public void onLeapFlowDiscovery(LeapFlowDiscovery discovery) { discoveries++; }
        @Override public void downloadConfigSounds(Map<String, List<SoundInfo>> sounds) { }
        @Override public void resetPastUserExpForProject(int projectId) { }
    }

    protected Backend backend;
    protected CoreRoutes routes;
    protected Ui ui;
    /**
     * Core's side of the contract, obtained for ui; tests call it the way the UI layer would.
     */
    protected UIContextContract.UIListener toCore;
    /**
     * Filled by the client callback, which may run off the test thread, hence the synchronized
     * list.
     */
    protected final List<String> callbacks = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startSdk() throws Exception {
        // Runs first, so no singleton left in statics by an earlier test can survive into this
        // one.
        freshSdk();

        routes = new CoreRoutes(resource("core/config.json"), null);
        serve(routes);
        DataInitializer.configLoaded = true;
        DataInitializer.soundsLoaded = true;
        DataInitializer.flowsLoaded = true;

        LeapCore.init(RuntimeEnvironment.getApplication());
        ui = new Ui();
        // Core hands back its UI-facing listener for this ui; a test that swaps ui must fetch a
        // new one.
        toCore = LeapCoreInternal.Injector.getUIListener(ui);
        LeapCoreInternal.setLeapEventCallbacks(new ClientCallback() {
            public void onResult(Map<String, String> event) {
                callbacks.add(event.get("eventName"));
            }
        });
    }

    /** The SDK keeps its singletons in statics; each test starts from a fresh process state. */
    public static void freshSdk() throws Exception {
        // Each reflective write targets a private static by name, so renaming one of these fields
        // makes the reset fail with NoSuchFieldException.
        setStatic(LeapCore.class, "internal", null);
        setStatic(LeapCoreInternal.class, "instance", null);
        setStatic(LeapCoreInternal.class, "sharedPref", null);
        PreferencesHolder.instance = null;
        LeapCoreCache.leapId = null;
        LeapCoreCache.isConfigured = false;
        LeapCoreCache.isLeapEnabled = true;
        LeapCoreCache.cachedDeploymentIds.clear();
        setStatic(LeapCoreCache.class, "isConfigLoaded", false);
    }

    /** Points the SDK at a new backend stand-in with these routes. */
    private void serve(Backend.Route route) throws Exception {
        // Starts a fresh server holding one route and writes its base URL into two DataInitializer
        // statics, one with the config fetch path appended; tests that swap routes stop the
        // previous backend first.
        backend = new Backend().add(route);
        String base = backend.start();
        DataInitializer.lastLanguage = base;
        DataInitializer.lastLocale = base + "odin/api/v1/config/fetch";
    }

    @After
    public void stopSdk() throws Exception {
        LeapCore.disable();
        backend.stop();
    }

    protected ActivityController<ShopActivity> openShop() {
        Intent shop = new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class).putExtra("tag", "buy pay");
        return Robolectric.buildActivity(ShopActivity.class, shop).setup();
    }

    protected List<RecordedRequest> requests(String method, String pathEnd) {
        List<RecordedRequest> found = new ArrayList<>();
        // Keeps everything the backend recorded that matches the method and path ending, in
        // arrival order, so get(0) is the earliest such request.
        for (RecordedRequest request : backend.received) {
            if (request.getMethod().equals(method) && request.getPath().endsWith(pathEnd)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Runs the main looper until the value turns up, neither null nor false (10 s at most). */
    public static <T> T await(Callable<T> value) throws Exception {
        // await stops on any value other than null or Boolean.FALSE, so a Callable<Boolean> waits
        // for true and any other type waits for non-null; each round steps the looper 200 ms of
        // its clock and sleeps 20 ms of real time so background threads can run, failing after 10
        // s of wall time.
        long end = System.currentTimeMillis() + 10000;
        T result;
        while ((result = value.call()) == null || Boolean.FALSE.equals(result)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        return result;
    }

    public static <T> T await(final BlockingQueue<T> queue) throws Exception {
        return await(new Callable<T>() {
            // poll returns null on an empty queue, which keeps await looping until an element
            // arrives; the element is taken off the queue.
            public T call() { return queue.poll(); }
        });
    }

    public static String resource(String name) {
        InputStream in = LeapCoreTest.class.getClassLoader().getResourceAsStream(name);
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // resource as one token; a missing resource yields a null stream, and the Scanner
        // constructor throws on it.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that exact class; setAccessible allows
        // writing a private field, and the null target means a static one.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private Callable<Boolean> configs(final int count) {
        return new Callable<Boolean>() {
            // Exact equality: if more configs arrive than expected before a poll sees the count,
            // the wait times out instead of passing.
            public Boolean call() { return ui.configs == count; }
        };
    }

    private Callable<Boolean> shown(final String instruction) {
        return new Callable<Boolean>() {
            public Boolean call() { return ui.instructions.contains(instruction); }
        };
    }

    private Callable<Boolean> heard(final String... eventNames) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // containsAll ignores order and counts, so a name heard once satisfies any later
                // wait for that name.
                if (!callbacks.containsAll(Arrays.asList(eventNames))) return false;
                Thread.sleep(100); // the event is queued just after the client callback
                return true;
            }
        };
    }

    /** Whether the stand-in has received events of these names. */
    public static Callable<Boolean> sent(final CoreRoutes routes, final String... eventNames) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                List<String> names = new ArrayList<>();
                for (int i = 0; i < routes.events.size(); i++) {
                    // Each collected event must carry eventName, or getString throws
                    // JSONException, which await passes on to the test.
                    names.add(routes.events.get(i).getString("eventName"));
                }
                return names.containsAll(Arrays.asList(eventNames));
            }
        };
    }

    /** Starts the SDK and opens the screen, until core tells the UI to show the assist. */
    private ActivityController<ShopActivity> startOnShop() throws Exception {
        LeapCore.start("key-1");
        // The config must have arrived before the screen opens; the assist_7 instruction then
        // shows that a button on it was matched.
        await(configs(1));
        ActivityController<ShopActivity> shop = openShop();
        await(shown("assist:assist_7"));
        return shop;
    }

    @Test
    public void startFetchesTheConfigAndASecondStartWithTheBackendOfflineUsesTheCache() throws Exception {
        Map<String, Object> properties = new HashMap<>();
        properties.put("plan", "gold");
        // Starts with user properties; the plan value must appear in the body of the config PUT.
        LeapCore.start("key-1", properties, null, false);
        await(configs(1));
        RecordedRequest put = requests("PUT", "config/fetch").get(0);
        // The api key and the device's API level are sent as request headers.
        assertEquals("key-1", put.getHeader("x-jiny-client-id"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), put.getHeader("x-api-level"));
        assertEquals("gold", new JSONObject(CoreRoutes.body(put)).getString("plan"));

        // Offline, as the code sees it: the host does not resolve (the reserved .invalid domain).
        LeapCoreCache.setLanguageSelected("en");
        DataInitializer.lastLocale = "http://backend.invalid/odin/api/v1/config/fetch";
        LeapCore.start("key-1");
        await(configs(2));
        // Still one PUT: the second start reached no server, yet the config count rose to 2.
        assertEquals(1, requests("PUT", "config/fetch").size());
    }

    @Test
    public void aLinkConfigWithoutSoundsIsFollowedByTheNextOne() throws Exception {
        JSONObject app = new JSONObject(resource("core/config.json"));
        // The first config has no sounds; the second is served with a different projectId and
        // deploymentId, and it must still be delivered, bringing the count to 2.
        app.getJSONObject("localeSounds").put("sounds", new JSONObject());
        backend.stop();
        serve(new CoreRoutes(app.toString(), null));
        LeapCore.start("key-1");
        await(configs(1));
        app.getJSONObject("projectParameters").put("projectId", "12").put("deploymentId", "d2");
        backend.stop();
        serve(new CoreRoutes(app.toString(), null));
        LeapCore.start("key-1");
        await(configs(2));
    }

    @Test
    public void matchingViewsYieldTheAssistAndTheRunningFlowsStage() throws Exception {
        startOnShop();
        // With discovery off before the flow starts, core must send the flow instruction whose
        // alias carries the fixture's flow, page and stage ids.
        ui.inDiscovery = false;
        toCore.onFlowStarted(3, false);
        await(shown("flow:flow_3_page_31_stage_311"));
    }

    @Test
    public void aWebAnchorTouchIsReportedAgainWhenTheAssistIsShownAgain() throws Exception {
        // The web assist in a project of its own, whose events carry its parameters.
        JSONObject app = new JSONObject(resource("core/config.json"));
        // page is a deep copy made through toString before app changes; page then loses the first
        // assist and gets projectId 12, while app loses the second.
        JSONObject page = new JSONObject(app.toString());
        page.getJSONArray("assists").remove(0);
        page.getJSONObject("projectParameters").put("projectId", "12");
        app.getJSONArray("assists").remove(1);
        backend.stop();
        // Both configs are served together as one JSON array.
        routes = new CoreRoutes(new JSONArray().put(app).put(page).toString(), null);
        serve(routes);
        LeapCore.start("key-1");
        await(configs(1));
        final WebView web = new WebView(openShop().get());
        web.loadUrl("https://shop.example/cart");
        LeapCore.enableWeb(web);
        // The page's script answers getMatchedIds (anchor there, gone, back again) and touches the
        // anchor through the JS bridge: each showing of the assist reports its touch.
        for (String ids : new String[]{"[8]", "[]", "[8]"}) {
            // Waits until the page has been asked to run a script with a result callback.
            await(new Callable<Boolean>() {
                public Boolean call() { return shadowOf(web).getLastEvaluatedJavascriptCallback() != null; }
            });
            // The number of assist_8 instructions expected once this round's answer is handled:
            // one more than are recorded now.
            final int shows = Collections.frequency(ui.instructions, "assist:assist_8") + 1;
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"ids\":" + ids + "}");
            // An empty id list means the anchor is gone: nothing is shown or touched, and the next
            // round's answer counts as a fresh showing.
            if (ids.equals("[]")) continue;
            await(new Callable<Boolean>() {
                public Boolean call() {
                    // Both must hold: the new instruction has arrived and the latest script run in
                    // the page refers to onAnchorTouched(8).
                    return Collections.frequency(ui.instructions, "assist:assist_8") == shows
                            && shadowOf(web).getLastEvaluatedJavascript().contains("onAnchorTouched(8)");
                }
            });
            ((AnchorTouchBridge) shadowOf(web).getJavascriptInterface("LEAP_JS_EVENTINTERFACE")).onAnchorTouched(8);
            // Each showing's touch adds one element_action, so after the third round the count is
            // 2, from rounds one and three.
            await(new Callable<Boolean>() {
                public Boolean call() { return Collections.frequency(callbacks, "element_action") == shows; }
            });
        }
    }

    @Test
    public void uiEventsReachTheAnalyticsEndpointAndTheClientCallback() throws Exception {
        ActivityController<ShopActivity> shop = startOnShop();
        // Reporting the instruction as visible and then an action taken gives element_seen and
        // element_action; the client callback hears them first, and the server check follows the
        // pause.
        toCore.onInstructionVisible("assist", ui.lastInstruction);
        toCore.onActionTaken("assist", new Pair<>("deeplink", "shop://cart"));
        await(heard("element_seen", "element_action"));
        shop.pause();
        await(sent(routes, "element_seen", "element_action"));
        // Analytics posts carry the same client id header as the config fetch.
        assertEquals("key-1", requests("POST", "analytics").get(0).getHeader("x-jiny-client-id"));
    }

    @Test
    public void anExceptionThrownFromSdkCodeReachesTheExceptionEndpoint() throws Exception {
        startOnShop();
        Exception thrown = null;
        try {
            // Parsing an empty object throws JSONException from inside AppConfig.parse, so the
            // stack trace names that method.
            AppConfig.parse(new JSONObject());
        } catch (JSONException e) {
            thrown = e;
        }
        // Passed straight to the default handler, as if the exception had gone uncaught on this
        // thread; the test relies on core having installed that handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), thrown);
        LeapCore.disable();
        await(new Callable<Boolean>() {
            public Boolean call() { return routes.exceptions.size() == 1; }
        });
        JSONObject crash = routes.exceptions.get(0);
        assertEquals("leap_crash", crash.getString("eventName"));
        // The crash event's data holds the stack trace text, which must name the throwing method.
        assertTrue(crash.getString("data").contains("AppConfig.parse"));
    }

    @Test
    public void logoutReportsAndClearsTheUserPropertiesFlushDataRefetchesWithNewOnesDisableStops() throws Exception {
        // tier is a Long property sent with the first start.
        LeapCore.start("key-1", Collections.<String, Object>singletonMap("tier", 3L), null, false);
        await(configs(1));
        openShop();
        await(shown("assist:assist_7"));
        LeapCore.logout();
        await(sent(routes, "leap_sdk_disable"));

        LeapCore.flushData(Collections.<String, Object>singletonMap("plan", "gold"));
        await(new Callable<Boolean>() {
            public Boolean call() { return requests("PUT", "config/fetch").size() == 2; }
        });
        JSONObject first = new JSONObject(CoreRoutes.body(requests("PUT", "config/fetch").get(0)));
        JSONObject second = new JSONObject(CoreRoutes.body(requests("PUT", "config/fetch").get(1)));
        // The first fetch carried tier 3; the refetch after logout and flushData carries plan gold
        // and no tier, so logout cleared the earlier properties.
        assertEquals(3, first.getInt("tier"));
        assertEquals("gold", second.getString("plan"));
        assertFalse(second.has("tier"));

        LeapCore.disable();
        // disable must clear both flags at once.
        assertFalse(LeapCoreCache.isLeapEnabled);
        assertFalse(LeapCoreCache.isConfigured);
    }

    @Test
    public void reachingTheDismissLimitTerminatesTheAssist() throws Exception {
        ActivityController<ShopActivity> shop = startOnShop();
        // A single cross click on the shown assist must lead to project_termination under the
        // fixture's dismiss limit.
        toCore.onAssistActionTaken("assist", ui.lastInstruction, "crossClick");
        await(heard("project_termination"));
        shop.pause();
        await(sent(routes, "project_termination"));
    }

    @Test
    public void aConfigReplyOtherThan200Or304IsAFailedRequest() throws Exception {
        assertTheConfigRequestFails(new MockResponse().setResponseCode(503).setBody("busy"));
    }

    @Test
    public void aConfigErrorReplyWithoutABodyIsAFailedRequest() throws Exception {
        assertTheConfigRequestFails(new MockResponse().setResponseCode(500));
    }

    /**
     * Replaces the server with one route that answers every request with the given reply.
     */
    private void assertTheConfigRequestFails(final MockResponse reply) throws Exception {
        backend.stop();
        serve(new Backend.Route() {
            public MockResponse serve(RecordedRequest request) {
                return reply;
            }
        });
        LeapCore.start("key-1");
        // A failed config request wipes the stored preferences, the api key among them.
        await(new Callable<Boolean>() {
            public Boolean call() {
                PreferencesHolder prefs = PreferencesHolder.getInstance();
                // Both must hold: exactly one config PUT was seen and the stored api key is gone.
                return requests("PUT", "config/fetch").size() == 1 && prefs.leapPrefs.getString("leap_api_key", null) == null;
            }
        });
    }

    @Test
    public void aCompletedFlowIsAFlowSuccessAndOptOutsEndTheDiscoveryAtItsDismissLimit() throws Exception {
        backend.stop();
        routes = new CoreRoutes(resource("core/discovery.json"), null);
        serve(routes);
        LeapCore.start("key-1");
        await(configs(1));
        openShop();
        await(new Callable<Boolean>() {
            // Opening the screen must offer the fixture's discovery once.
            public Boolean call() { return ui.discoveries == 1; }
        });
        // The flow is started and discovery switched off before waiting for its first stage's
        // instruction.
        toCore.onFlowStarted(3, false);
        ui.inDiscovery = false;
        await(shown("flow:flow_3_page_31_stage_311"));
        // Completing that instruction must be reported as both flow_opt_in and flow_success.
        toCore.onInstructionComplete("flow", ui.lastInstruction);
        await(heard("flow_opt_in", "flow_success"));

        // Back in discovery mode the discovery is offered again, making two; the first opt-out
        // must not terminate, the second must.
        ui.inDiscovery = true;
        await(new Callable<Boolean>() {
            public Boolean call() { return ui.discoveries == 2; }
        });
        toCore.onDiscoveryOptOut();
        await(heard("flow_opt_out"));
        assertFalse(callbacks.contains("project_termination"));
        toCore.onDiscoveryOptOut();
        await(heard("project_termination"));
    }

    @Test
    public void flushDataAfterDisableKeepsDetectionStopped() throws Exception {
        LeapCore.start("key-1");
        await(configs(1));
        LeapCore.disable();
        LeapCore.flushData(Collections.<String, Object>singletonMap("plan", "gold"));
        // The flush runs on the single disk thread: a task queued after it runs once it is done.
        final BlockingQueue<Boolean> flushed = new java.util.concurrent.LinkedBlockingQueue<>();
        LeapCoreInternal.getAppExecutors().diskIO().execute(new Runnable() {
            public void run() { flushed.add(true); }
        });
        await(flushed);
        Thread.sleep(500); // time for a config fetch, had detection started again
        // The only PUT is the one from the start before disable.
        assertEquals(1, requests("PUT", "config/fetch").size());
    }

    @Test
    public void aLinkedDiscoveryMergedIntoTheConfigKeepsItsStoredDismissCount() throws Exception {
        LeapCore.start("key-1");
        await(configs(1));
        // The discovery was dismissed once in an earlier run; its linked deployment comes next.
        PreferencesHolder.getInstance().leapEditor.putInt("n_dismissed_by_user_5", 1).apply();
        backend.stop();
        routes = new CoreRoutes(resource("core/discovery.json"), null);
        serve(routes);
        LeapCore.start("key-1");
        await(configs(2));
        // Only the pay button is on this screen, the one the linked discovery's config targets.
        Intent pay = new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class).putExtra("tag", "pay");
        Robolectric.buildActivity(ShopActivity.class, pay).setup();
        await(new Callable<Boolean>() {
            public Boolean call() { return ui.discoveries == 1; }
        });
        toCore.onDiscoveryOptOut();
        await(heard("project_termination"));
    }

    @Test
    public void aConfigRefreshKeepsTheShownAssistAndOneScanLoop() throws Exception {
        final AtomicInteger scans = new AtomicInteger();
        // Each isInDiscovery call is counted as one scan; ui and toCore are replaced before
        // startOnShop so core talks to this listener.
        ui = new Ui() {
            @Override public boolean isInDiscovery() { scans.incrementAndGet(); return true; }
        };
        toCore = LeapCoreInternal.Injector.getUIListener(ui);
        startOnShop();
        LeapCore.start("key-1"); // the stand-in answers 304: the cached config is applied again
        await(configs(2));
        // Reset after the refresh, so only scans during the next three seconds count.
        scans.set(0);
        // Three seconds of the clock that the scan loop's delays run on: one scan each second.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // At most 4 allows one scan a second plus one at an edge; a second running loop would push
        // the count well past it.
        assertTrue(scans.get() + " scans in 3 s", scans.get() <= 4);
        // The assist shown before the refresh must still respond: its cross click brings
        // element_action and project_termination.
        toCore.onAssistActionTaken("assist", ui.lastInstruction, "crossClick");
        await(heard("element_action", "project_termination"));
    }

    @Test
    public void anIdentifierWithNoTextForTheLanguageMatchesNoView() throws Exception {
        // A second assist anchored on the pay button by a text given in another language only.
        JSONObject app = new JSONObject(resource("core/config.json"));
        app.getJSONObject("nativeIdentifiers").put("payText", new JSONObject(
                "{\"idParams\":{\"TAG\":\"pay\",\"text\":{\"hi\":\"bharo\"}},\"activityName\":\"ShopActivity\"}"));
        // Assist 9 is a copy of the first assist, with its id and identifier list replaced.
        app.getJSONArray("assists").put(new JSONObject(app.getJSONArray("assists").getJSONObject(0).toString())
                .put("id", 9).put("nativeIdentifiers", new JSONArray().put("payText")));
        backend.stop();
        routes = new CoreRoutes(app.toString(), null);
        serve(routes);
        startOnShop();
        // startOnShop has already waited for assist_7, so assist_9 had the same scans in which to
        // appear; it must not have.
        assertFalse(ui.instructions.contains("assist:assist_9"));
    }
}

