package is.leap.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import is.leap.android.core.contextdetection.ContextHistory;
import is.leap.android.core.contextdetection.detector.JSMaker;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.DataPayload;
import is.leap.android.core.data.model.DomElement;
import is.leap.android.core.data.model.Flow;
import is.leap.android.core.data.model.LanguageConfig;
import is.leap.android.core.data.model.LocaleSounds;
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

/** Rules that the core jobs rest on, where slips once gave wrong results. */
@RunWith(RobolectricTestRunner.class)
public class CoreSlipsTest {

    private static DataPayload payload(String locale, String... data) throws Exception {
        DataPayload payload = new DataPayload(new ArrayList<>(Arrays.asList(data)),
                LanguageConfig.fromJson(new JSONObject().put("locale", locale)));
        payload.setCompressed(false);
        return payload;
    }

    @Test
    public void theCachedConfigKeepsItsCompressionFlagAndParamsAndMergingKeepsEveryNewConfig() throws Exception {
        String config = LeapCoreTest.resource("core/config.json");
        DataPayload cached = DataPayload.parse(DataPayload.toJson(payload("hi", config)));
        assertFalse(cached.isCompressed());
        assertEquals("hi", cached.getParams().locale);
        assertNotNull(cached.parseConfigs());

        DataPayload merged = DataPayload.parse(DataPayload.mergeAndSerialize(payload("en", "a"), payload("hi", "b", "c")));
        assertEquals(Arrays.asList("a", "b", "c"), merged.getData());
        assertEquals("hi", merged.getParams().locale);
    }

    @Test
    public void userPropertiesReadBackAsIntegersStayLongProperties() throws Exception {
        Map<String, Long> longs = new HashMap<>();
        JsonUtils.splitLongAndStringValues(new JSONObject("{\"tier\":3,\"plan\":\"gold\"}"), longs, new HashMap<String, String>());
        assertEquals(Long.valueOf(3), longs.get("tier"));
    }

    @Test
    public void aConfigWithoutSoundsKeepsTheSoundsMergedBeforeIt() throws Exception {
        LocaleSounds withSounds = LocaleSounds.parse(new JSONObject(
                "{\"baseUrl\":\"https://s/\",\"sounds\":{\"en\":[{\"url\":\"hi.mp3\",\"name\":\"hi\",\"text\":\"Hi\"}]}}"));
        LocaleSounds without = LocaleSounds.parse(new JSONObject("{\"baseUrl\":\"https://s/\",\"sounds\":{}}"));
        assertEquals(1, LocaleSounds.merge(Arrays.asList(withSounds, without)).sounds.get("en").size());
    }

    @Test
    public void endingANestedFlowReturnsToItsParent() throws Exception {
        ContextHistory history = new ContextHistory();
        history.addContext(Flow.parse(new JSONObject("{\"id\":1,\"name\":\"parent\"}")));
        history.addContext(Flow.parse(new JSONObject("{\"id\":2,\"name\":\"nested\"}")));
        history.popContext();
        assertEquals(1, history.getCurrentContextId());
        assertEquals(1, history.getHistory().size());
    }

    @Test
    public void theMatchedIdsScriptStaysBalancedWhenNoDomIdIsKnown() {
        LeapCoreCache.contextMap = new HashMap<String, DomElement>();
        Map<Integer, List<String>> ids = new HashMap<>();
        ids.put(4, Collections.singletonList("unknown"));
        String script = JSMaker.buildMatchedIdsScript(ids);
        assertEquals(script.split("\\(", -1).length, script.split("\\)", -1).length);
    }
}
