package is.leap.android.aui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static is.leap.android.core.LeapCoreTest.await;
import static is.leap.android.core.LeapCoreTest.resource;
import static is.leap.android.core.LeapCoreTest.sent;
import static is.leap.android.core.LeapCoreTest.setStatic;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import is.leap.android.aui.f.WebContentView;
import is.leap.android.aui.overlay.content.card.RoundedCardView;
import is.leap.android.aui.ui.assist.view.DraggableLayout;
import is.leap.android.aui.view.widget.ContentView;
import is.leap.android.core.LeapCore;
import is.leap.android.core.LeapCoreTest;
import is.leap.android.core.LeapCoreTest.ShopActivity;
import is.leap.android.core.data.DataInitializer;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.util.FileUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import leap.core.PreferencesHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;
import stubs.backend.CoreRoutes;

/**
 * The SDK started as a host app does (Leap.init, Leap.start) against the backend stand-in, with
 * the user acting on what the UI shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LeapTest {

    private Backend backend;
    private CoreRoutes routes;

    private void startSdk(String config) throws Exception {
        startSdk(config, null);
    }

    /**
     * Starts with the config of that resource file (or that JSON text), where "http://backend/"
     * stands for the stand-in's address, which also serves the files of staticDir.
     */
    private void startSdk(String config, File staticDir) throws Exception {
        // The SDK keeps its singletons in statics; each test starts from a fresh process state.
        setStatic(Leap.class, "controller", null);
        LeapCoreTest.freshSdk();

        // A new backend per test, stopped again by stopSdk.
        backend = new Backend();
        String base = backend.start();
        // Text starting with "{" is taken as the config itself; anything else is a resource name
        // under aui/.
        routes = new CoreRoutes((config.startsWith("{") ? config : resource("aui/" + config))
                .replace("http://backend/", base), staticDir);
        backend.add(routes);
        // These statics are set before Leap.init and Leap.start, so the SDK starts with them
        // already in place.
        DataInitializer.lastLanguage = base;
        DataInitializer.lastLocale = base + "odin/api/v1/config/fetch";
        DataInitializer.configLoaded = true;
        DataInitializer.soundsLoaded = true;
        DataInitializer.flowsLoaded = true;

        Leap.init(RuntimeEnvironment.getApplication());
        Leap.start("key-1");
        // The screens open once the config is in (core's detection reads their windows off the
        // main thread, so it must not meet a window being built).
        await(new Callable<Boolean>() {
            public Boolean call() { return LeapCoreCache.isConfigured; }
        });
    }

    @After
    public void stopSdk() throws Exception {
        // Runs after every test, failed ones included, so no server is left running for the next.
        LeapCore.disable();
        backend.stop();
    }

    @Test
    public void theConfigsAssistShowsOnItsButtonAndItsDismissReachesTheAnalytics() throws Exception {
        startSdk("assist.json");
        // setup takes the activity through create, start and resume.
        ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class).setup();
        final View root = shop.get().getWindow().getDecorView();
        ContentView page = awaitPage(root, "tip.html");
        // The page reports its size; the card is then centred on the button's bottom edge.
        pageCall(page, "onResize", 120, 60);
        // The page's parent is the card whose position is checked.
        View card = (View) page.getParent();
        View buy = root.findViewWithTag("buy");
        int[] at = new int[2];
        card.getLocationOnScreen(at);
        int[] button = new int[2];
        buy.getLocationOnScreen(button);
        // A button at x 100 and 200 wide puts the card's centre at x 200, whatever the card's
        // width.
        assertEquals(button[0] + buy.getWidth() / 2, at[0] + card.getWidth() / 2);
        // The card's vertical centre lies on the button's bottom edge, so half the card overlaps
        // the button.
        assertEquals(button[1] + buy.getHeight(), at[1] + card.getHeight() / 2);

        // dismissAction true is the flag WebContentAction.isDismissed reads.
        pageEvent(page, "{\"action\": \"crossClick\", \"dismissAction\": true}");
        shop.pause();
        // The dismiss's element_action event is awaited at the backend once the screen is paused.
        await(sent(routes, "element_action"));
    }

    @Test
    public void aPopupShowsNoIconOfADisabledSettingAndAnOutsideClickSendsOneClose() throws Exception {
        // Adds outside-click dismissal to the popup's layoutInfo.
        startSdk(assist("POPUP", ", \"layoutInfo\": {\"dismissAction\": {\"outsideClick\": true}}"));
        ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class).setup();
        // The popup opens as a dialog, found through ShadowDialog once it exists.
        await(new Callable<Boolean>() {
            public Boolean call() { return ShadowDialog.getLatestDialog() != null; }
        });
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Looked up whether shown or not; once its load is reported finished, awaitPage finds it
        // shown.
        ContentView page = find(dialog, "tip.html", false);
        // Robolectric loads no real page, so the finished callback is raised by hand.
        shadowOf(page).getWebViewClient().onPageFinished(page, "tip.html");
        awaitPage(dialog, "tip.html");
        assertEquals(0, shown(dialog, WebContentView.class));

        // The click lands on the dialog root, outside the page.
        dialog.findViewById(R.id.leap_dialog_root).performClick();
        // The single click gives exactly one close event at the backend.
        assertEquals(1, closes(shop));
    }

    @Test
    public void aNotificationShowsItsPageOnItsCardAndASwipeSendsOneClose() throws Exception {
        startSdk(assist("NOTIFICATION", ""));
        ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class).setup();
        View root = shop.get().getWindow().getDecorView();
        ContentView page = awaitPage(root, "tip.html");
        // A notification's page sits directly in a RoundedCardView.
        assertTrue(page.getParent() instanceof RoundedCardView);
        assertEquals(0, shown(root, WebContentView.class));

        ((DraggableLayout) page.getParent().getParent().getParent()).slideOut(0);
        // The swipe above must give exactly one close event.
        assertEquals(1, closes(shop));
    }

    @Test
    public void theConfigsContentFilesAndSoundsAreDownloaded() throws Exception {
        // A temporary site whose files the backend serves through staticDir.
        File site = Files.createTempDirectory("site").toFile();
        Files.write(new File(site, "tip.html").toPath(), "<p>tip</p>".getBytes("UTF-8"));
        Files.write(new File(site, "buy.mp3").toPath(), new byte[]{1, 2, 3});
        String assist = resource("aui/assist.json").trim();
        // trim leaves the closing brace last; cutting it off lets the content and sound keys join
        // the config's top object.
        startSdk(assist.substring(0, assist.length() - 1)
                + ", \"auiContent\": {\"baseUrl\": \"http://backend/\", \"content\": [\"tip.html\"]},"
                + " \"localeSounds\": {\"baseUrl\": \"http://backend/\", \"sounds\": {\"en\": [{\"name\": \"buy\", \"url\": \"buy.mp3\"}]}}}", site);
        final File tip = new File(FileUtils.getLeapFolder(), "tip.html");
        final File sound = new File(FileUtils.getFileUriPath(FileUtils.getSoundKeyName("en", "buy.mp3")));
        // Waits for both files to be non-empty, not merely present.
        await(new Callable<Boolean>() {
            public Boolean call() { return tip.length() > 0 && sound.length() > 0; }
        });
        assertEquals("<p>tip</p>", new String(Files.readAllBytes(tip.toPath()), "UTF-8"));
        // buy.mp3 holds three bytes, so a full copy is 3 long.
        assertEquals(3, sound.length());
    }

    @Test
    public void anAnchorBelowTheScreenShowsTheDownArrow() throws Exception {
        startSdk("assist.json");
        // The "far" extra places the anchor below the screen.
        Intent far = new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class).putExtra("far", true);
        final View root = Robolectric.buildActivity(ShopActivity.class, far).setup().get().getWindow().getDecorView();
        await(new Callable<Boolean>() {
            public Boolean call() {
                View arrow = root.findViewById(R.id.img_arrow);
                return arrow != null && arrow.isShown();
            }
        });
        // The tooltip's page stays hidden while its anchor is off screen.
        assertEquals(null, page(root, "tip.html"));
        // The down art, as drawn (it points down).
        ImageView arrow = root.findViewById(R.id.img_arrow);
        assertEquals(R.drawable.leap_arrow_down, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        assertEquals(0f, arrow.getRotation(), 0f);
    }

    @Test
    public void aDiscoveryShowsItsOptInStartsTheFlowAndTheStagesFollowThePages() throws Exception {
        startSdk("discovery.json");
        // Each open builds a new screen holding the button of that tag.
        View cart = open("buy");
        // Opting in starts the flow; its first stage shows on the same screen.
        pageEvent(awaitPage(cart, "offer.html"), "{\"action\": \"optIn\"}");
        awaitPage(cart, "stage1.html");
        // The second stage appears on the next screen, the one with the pay button.
        awaitPage(open("pay"), "stage2.html");
    }

    @Test
    public void theLanguagePageOfADiscoveryInTwoLanguagesReportsTheChosenOne() throws Exception {
        JSONObject config = new JSONObject(resource("aui/discovery.json"));
        // The new language copies the first through a JSON text round trip, so editing it leaves
        // the first unchanged.
        config.getJSONArray("languages").put(new JSONObject(config.getJSONArray("languages").getJSONObject(0).toString())
                .put("localeId", "hi").put("localeName", "Hindi"));
        // Two locale codes give the discovery a language page after the opt-in.
        config.getJSONArray("discoveryList").getJSONObject(0).put("localeCodes", new JSONArray("[\"en\", \"hi\"]"))
                .put("languageOption", new JSONObject().put("htmlUrl", "lang.html"));
        startSdk(config.toString());
        ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class).setup();
        pageEvent(awaitPage(shop.get().getWindow().getDecorView(), "offer.html"), "{\"action\": \"optIn\"}");

        // The language page opens in a dialog.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ContentView languages = find(dialog, "lang.html", false);
        shadowOf(languages).getWebViewClient().onPageFinished(languages, "lang.html");
        pageEvent(awaitPage(dialog, "lang.html"), "{\"action\": \"languageSelected\", \"localeCode\": \"hi\"}");
        await(new Callable<Boolean>() {
            // The choice is applied asynchronously, so the test waits for the audio locale.
            public Boolean call() { return "hi".equals(LeapCoreCache.audioLocale); }
        });
        shop.pause();
        await(sent(routes, "flow_language_change"));
        // Every language-change event at the backend must name hi.
        for (JSONObject event : routes.events) {
            if ("flow_language_change".equals(event.getString("eventName"))) {
                assertEquals("hi", event.getString("language"));
            }
        }
    }

    @Test
    public void yesInTheDisableDialogAfterADismissedDiscoveryDisablesIt() throws Exception {
        startSdk("discovery.json");
        ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class).setup();
        // optOut dismisses the discovery, which brings up the disable dialog.
        pageEvent(awaitPage(shop.get().getWindow().getDecorView(), "offer.html"), "{\"action\": \"optOut\"}");
        ShadowDialog.getLatestDialog().findViewById(R.id.leap_txt_yes_wrapper).performClick();
        // Runs pending main-thread work so the preference is written before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        PreferencesHolder prefs = PreferencesHolder.getInstance();
        // The stored value is the discovery id, 5, under a key ending in that id.
        assertEquals(5, prefs.getInt(prefs.disabledProjectPrefs, "project_disabled_discovery_id_5", -1));
        shop.pause();
        await(sent(routes, "flow_disable"));
    }

    @Test
    public void thePreviewBroadcastAppliesThePreviewConfigAndStopEndsThePreview() throws Exception {
        startSdk("assist.json");
        // The preview config travels as JSON text in the broadcast's VALUE extra.
        broadcast(new Intent(AUIControlReceiver.ACTION).putExtra("ACTION", "START_PREVIEW")
                .putExtra("VALUE", resource("aui/discovery.json")));
        ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class).setup();
        final View root = shop.get().getWindow().getDecorView();
        pageEvent(awaitPage(root, "offer.html"), "{\"action\": \"optIn\"}");
        awaitPage(root, "stage1.html");

        broadcast(new Intent(AUIControlReceiver.ACTION).putExtra("ACTION", "STOP"));
        // STOP removes the preview's page at once, since broadcast idles the main looper.
        assertEquals(null, page(root, "stage1.html"));
        // The preview is over for good: the app's own assist shows, the previewed one not again.
        awaitPage(root, "tip.html");
        // Two seconds of main-looper time give the previewed discovery a chance to come back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(null, page(root, "offer.html"));
        assertFalse(LeapCoreCache.isPreviewModeON);
        // The preview sent no analytics.
        shop.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Checked once rather than awaited, since these events must be absent.
        assertFalse(sent(routes, "flow_opt_in").call() || sent(routes, "flow_stop").call());
    }

    /** assist.json with its assist of that type, and more keys on its assistInfo. */
    private static String assist(String type, String more) {
        // Both replacements act on every match in the file, not just the first.
        return resource("aui/assist.json").replace("\"TOOLTIP\"", "\"" + type + "\"")
                .replace("\"tip.html\"", "\"tip.html\"" + more);
    }

    /** The number of close events the backend has once the screen is left. */
    private int closes(ActivityController<ShopActivity> shop) throws Exception {
        // Idles first so pending work from the click is done before the screen is paused.
        shadowOf(Looper.getMainLooper()).idle();
        shop.pause();
        // Waits for at least one element_action event, then counts close events of any name.
        await(sent(routes, "element_action"));
        int closes = 0;
        for (JSONObject event : routes.events) {
            closes += "close".equals(event.optString("actionEventType")) ? 1 : 0;
        }
        return closes;
    }

    /** The number of shown views of that kind in the view tree. */
    private static int shown(View view, Class<?> kind) {
        // isShown needs every ancestor visible, not only the view itself.
        int count = kind.isInstance(view) && view.isShown() ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += shown(((ViewGroup) view).getChildAt(i), kind);
            }
        }
        return count;
    }

    /** As the creator sends it: to this app's own package. */
    private static void broadcast(Intent intent) {
        // Addressed to the app's own package, so only this app receives it.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idled so the receiver has run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // helpers ---------------------------------------------------------------------------------

    /** Opens a screen with the button of that tag; returns its window's root. */
    private static View open(String tag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class).putExtra("tag", tag);
        return Robolectric.buildActivity(ShopActivity.class, intent).setup().get().getWindow().getDecorView();
    }

    /** An action event, as the page's script sends it. */
    public static void pageEvent(ContentView page, String json) throws Exception {
        pageCall(page, "onPageEvent", "action", json);
    }

    /** What the page's script calls on the "LeapPage" object. */
    public static void pageCall(ContentView page, String name, Object... args) throws Exception {
        // The object the SDK added to the page under the name LeapPage.
        Object bridge = shadowOf(page).getJavascriptInterface("LeapPage");
        for (Method method : bridge.getClass().getMethods()) {
            // Every public method of that name is called with the same arguments, overloads
            // included; a mismatched argument list throws.
            if (method.getName().equals(name)) {
                // setAccessible lets a public method of a non-public class be invoked.
                method.setAccessible(true);
                method.invoke(bridge, args);
            }
        }
        // Idled so whatever the call posted has run on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ContentView awaitPage(final View root, final String html) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() { return page(root, html) != null; }
        });
        // Looked up again after the wait, since the Callable's result is not kept.
        return page(root, html);
    }

    /** The shown page of that html file in the view tree, or null. */
    public static ContentView page(View view, String html) {
        return find(view, html, true);
    }

    private static ContentView find(View view, String html, boolean shownOnly) {
        // Only the view's own visibility flag is checked; a hidden ancestor returns null before
        // its children are reached.
        if (shownOnly && view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ContentView) {
            // Robolectric records the last loaded URL, matched here by its ending.
            String url = shadowOf((ContentView) view).getLastLoadedUrl();
            // A ContentView counts as a leaf: its children are never searched.
            return url != null && url.endsWith(html) ? (ContentView) view : null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ContentView found = find(group.getChildAt(i), html, shownOnly);
                // The first match in depth-first order wins.
                if (found != null) return found;
            }
        }
        return null;
    }
}
