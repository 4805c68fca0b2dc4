/*
 * Exercises three detection rules by calling their classes directly: WebFlowDetector walking a
 * flow's page groups, DiscoveryManager being handed a null discovery list, and
 * ContextDetectionManager stopping with a null second constructor argument. Each test builds its
 * object with the fewest collaborators it can: a null or empty callback, a fresh AppExecutors, or
 * a null store. Each test then either checks a captured or returned value or passes just by
 * returning without an exception.
 */
package is.leap.android.core.contextdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreTest;
import is.leap.android.core.contextdetection.detector.WebFlowDetector;
import is.leap.android.core.data.model.Flow;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.Page;
import is.leap.android.core.data.model.ProjectParameters;
import is.leap.android.core.data.model.ViewNode;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Detection rules that no job path reaches cheaply, called directly. */
@RunWith(RobolectricTestRunner.class)
public class DetectionRulesTest {

    /**
     * Wraps the given pages JSON array in a minimal flow with id 1 and name "f", so each test
     * writes only the pages it needs.
     */
    private static Flow flow(String pages) throws Exception {
        return Flow.parse(new JSONObject("{\"id\":1,\"name\":\"f\",\"pages\":" + pages + "}"));
    }

    @Test
    public void flowDetectionEndsAfterTheLastGroupAndAWebMatchKeepsItsWebView() throws Exception {
        // Without a callback, a group with no match ends the walk.
        new WebFlowDetector(null, new AppExecutors()).startFlow(null, null, false,
                Collections.singletonList(flow("[]")), -1);

        // A one-slot array lets the anonymous callback hand back the WebView it receives, since a
        // local captured by an inner class must be effectively final.
        final WebView[] seen = new WebView[1];
        WebFlowDetector detector = new WebFlowDetector(new WebFlowDetector.WebFlowCallback() {
            public void onIndexChanged(int index) { }
            public void onFlowCompleted(ViewNode root, boolean isWeb, Page page, WebView webView) { seen[0] = webView; }
        }, new AppExecutors());
        WebView web = new WebView(RuntimeEnvironment.getApplication());
        // The flow has one web page, id 11, identified by "checkout", and the WebView is passed
        // with true so the walk runs in a web context.
        detector.startFlow(null, web, true, Collections.singletonList(
                flow("[{\"id\":11,\"name\":\"p\",\"isWeb\":true,\"webIdentifiers\":[\"checkout\"]}]")), -1);
        // A reply whose ids list holds 11 matches that page, which is the last group, so the flow
        // completes and the callback fires.
        detector.onValueReceived(new JSONObject("{\"ids\":[11]}"));
        // assertSame checks identity, so the very WebView given to startFlow must reach
        // onFlowCompleted.
        assertSame(web, seen[0]);
    }

    @Test
    public void aNullDiscoveryListDropsTheActiveDiscovery() throws Exception {
        DiscoveryManager manager = new DiscoveryManager(new ContextListener() {
            public void onProjectTerminated(String reason, ProjectParameters projectParameters) { }
        });
        // Loads the shared discovery fixture and activates its first entry, so there is an active
        // discovery for the null list to drop.
        JSONObject config = new JSONObject(LeapCoreTest.resource("core/discovery.json"));
        manager.setActiveDiscovery(LeapFlowDiscovery.fromJson(config.getJSONArray("discoveryList").getJSONObject(0), false));
        manager.setDiscoveries(null);
        assertEquals(-1, manager.getActiveDiscoveryId());
    }

    @Test
    public void detectionStopsWithoutAConfigStore() {
        ContextDetectionManager manager = new ContextDetectionManager(new AppExecutors(), null);
        manager.setContextListener(new LeapCoreTest.Ui());
        // There is no assertion; the test passes as long as stopping detection with a listener set
        // and no store does not throw.
        manager.onStopDetection();
    }
}
