/*
 * Checks rules of core data and detection classes one at a time on plain objects, without starting
 * the SDK: how cached config payloads survive serialising and merging, how parsed values keep
 * their types, how nested context state unwinds, and how wrapped accessibility delegates are
 * handed back. The payload helper gives each test an uncompressed DataPayload carrying a locale,
 * which a test can switch to compressed.
 */
package is.leap.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;

import is.leap.android.core.contextdetection.ContextHistory;
import is.leap.android.core.contextdetection.ViewClickListener;
import is.leap.android.core.contextdetection.detector.JSMaker;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ContextViewInfo;
import is.leap.android.core.data.model.DataPayload;
import is.leap.android.core.data.model.DomElement;
import is.leap.android.core.data.model.Flow;
import is.leap.android.core.data.model.LanguageConfig;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LocaleSounds;
import is.leap.android.core.util.AccessibilityClickTracker;
import is.leap.android.core.util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules that the core jobs rest on, where slips once gave wrong results. */
@RunWith(RobolectricTestRunner.class)
public class CoreSlipsTest {

    /**
     * The varargs are copied into an ArrayList rather than the fixed-size Arrays.asList view; the
     * locale travels in a LanguageConfig parsed from a one-key JSON object.
     */
    private static DataPayload payload(String locale, String... data) throws Exception {
        DataPayload payload = new DataPayload(new ArrayList<>(Arrays.asList(data)),
                LanguageConfig.fromJson(new JSONObject().put("locale", locale)));
        payload.setCompressed(false);
        return payload;
    }

    @Test
    public void theCachedConfigKeepsItsCompressionFlagAndParamsAndMergingKeepsEveryNewConfig() throws Exception {
        String config = LeapCoreTest.resource("core/config.json");
        // Serialised and parsed back; the compression flag, the locale and the configs must all
        // survive the round trip.
        DataPayload cached = DataPayload.parse(DataPayload.toJson(payload("hi", config)));
        assertFalse(cached.isCompressed());
        assertEquals("hi", cached.getParams().locale);
        assertNotNull(cached.parseConfigs());

        // Merging an "en" payload holding "a" with a "hi" payload holding "b" and "c" keeps all
        // three entries in that order and takes the second payload's locale.
        DataPayload merged = DataPayload.parse(DataPayload.mergeAndSerialize(payload("en", "a"), payload("hi", "b", "c")));
        assertEquals(Arrays.asList("a", "b", "c"), merged.getData());
        assertEquals("hi", merged.getParams().locale);
    }

    @Test
    public void userPropertiesReadBackAsIntegersStayLongProperties() throws Exception {
        Map<String, Long> longs = new HashMap<>();
        // Only the number may land in the long map, and as Long 3: an Integer 3 would not equal
        // Long.valueOf(3) in assertEquals.
        JsonUtils.splitLongAndStringValues(new JSONObject("{\"tier\":3,\"plan\":\"gold\"}"), longs, new HashMap<String, String>());
        assertEquals(Long.valueOf(3), longs.get("tier"));
    }

    @Test
    public void aConfigWithoutSoundsKeepsTheSoundsMergedBeforeIt() throws Exception {
        LocaleSounds withSounds = LocaleSounds.parse(new JSONObject(
                "{\"baseUrl\":\"https://s/\",\"sounds\":{\"en\":[{\"url\":\"hi.mp3\",\"name\":\"hi\",\"text\":\"Hi\"}]}}"));
        LocaleSounds without = LocaleSounds.parse(new JSONObject("{\"baseUrl\":\"https://s/\",\"sounds\":{}}"));
        // The second config's sounds object is empty; after merging in order, the English list
        // from the first must still hold its one sound.
        assertEquals(1, LocaleSounds.merge(Arrays.asList(withSounds, without)).sounds.get("en").size());
    }

    @Test
    public void endingANestedFlowReturnsToItsParent() throws Exception {
        ContextHistory history = new ContextHistory();
        history.addContext(Flow.parse(new JSONObject("{\"id\":1,\"name\":\"parent\"}")));
        history.addContext(Flow.parse(new JSONObject("{\"id\":2,\"name\":\"nested\"}")));
        history.popContext();
        // After pushing flow 1 then flow 2 and popping once, the current id is back at 1 and one
        // entry remains.
        assertEquals(1, history.getCurrentContextId());
        assertEquals(1, history.getHistory().size());
    }

    @Test
    public void theMatchedIdsScriptStaysBalancedWhenNoDomIdIsKnown() {
        // The identifier cache is a static, so replacing it with an empty map makes sure no id
        // used in the script is known.
        LeapCoreCache.webIdentifiers = new HashMap<String, DomElement>();
        Map<Integer, List<String>> ids = new HashMap<>();
        ids.put(4, Collections.singletonList("unknown"));
        String script = JSMaker.buildMatchedIdsScript(ids);
        // With limit -1 trailing empty pieces are kept, so each split has one more piece than that
        // bracket has occurrences; "f(a)" gives 2 pieces on each, and equal counts mean balanced
        // parentheses.
        assertEquals(script.split("\\(", -1).length, script.split("\\)", -1).length);
    }

    @Test
    public void theClickTrackerForwardsEveryEventAndPutsBackEachWrappedViewsDelegate() {
        final List<Integer> appEvents = new ArrayList<>();
        View.AccessibilityDelegate app = new View.AccessibilityDelegate() {
            @Override public void sendAccessibilityEvent(View host, int eventType) { appEvents.add(eventType); }
        };
        AccessibilityClickTracker tracker = new AccessibilityClickTracker(new ViewClickListener() {
            public void onViewClicked(LeapContext context, boolean isAssistive) { }
        });
        LeapContext context = new LeapContext(4, "buy", null, null, 1, false, null, false, null);
        List<Button> views = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            views.add(new Button(RuntimeEnvironment.getApplication()));
            views.get(i).setAccessibilityDelegate(app);
        }
        // After the tracker wraps the first button, the app's own delegate must still receive both
        // event types, clicked and focused alike.
        tracker.attachClickDetection(context, new ContextViewInfo(views.get(0), false));
        views.get(0).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
        views.get(0).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        assertEquals(Arrays.asList(AccessibilityEvent.TYPE_VIEW_CLICKED, AccessibilityEvent.TYPE_VIEW_FOCUSED), appEvents);

        // A second view for the same context, and after a restore a third one.
        tracker.attachClickDetection(context, new ContextViewInfo(views.get(1), false));
        tracker.restoreDelegates();
        tracker.attachClickDetection(context, new ContextViewInfo(views.get(2), false));
        // Each restore must put back the delegate of every view wrapped since the previous one,
        // including a second view wrapped for the same context.
        tracker.restoreDelegates();
        for (Button view : views) {
            assertSame(app, view.getAccessibilityDelegate());
        }
    }

    @Test
    public void aCachedConfigEntryThatIsNotBase64GivesNoConfig() throws Exception {
        // The entry is plain text; marking the payload compressed makes parseConfigs decode it,
        // and that failure must give null rather than throw.
        DataPayload cached = payload("en", "not base64!");
        cached.setCompressed(true);
        assertNull(cached.parseConfigs());
    }
}
