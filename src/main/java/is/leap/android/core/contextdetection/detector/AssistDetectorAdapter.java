/*
 * Adapts the generic context detector to assists and discoveries. detectAll merges both lists into
 * one reused list and starts detection. The inherited detector then reports back through
 * onMatched, onNoMatch and onContextClicked, which forward to the DetectorListener or, for
 * web-flow clicks, to the ScriptListener.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.LeapAssist;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.ViewNode;

import java.util.ArrayList;
import java.util.List;

public class AssistDetectorAdapter extends AbstractContextDetector
        implements AbstractContextDetector.DetectionCallback, AbstractContextDetector.ClickCallback {

    /**
     * Reused between scans: each detectAll call clears and refills this same list before detection
     * starts.
     */
    public List<LeapContext> collectedContexts = new ArrayList<>();

    public DetectorListener detectorListener;
    private final ScriptListener scriptListener;

    public AssistDetectorAdapter(DetectorListener listener, AppExecutors appExecutors, ScriptListener contextScriptListener) {
        super(appExecutors);
        // This object registers itself for both detection and click callbacks, so the results of
        // start() come back through the overrides below.
        setDetectionCallback(this);
        setClickCallback(this);
        detectorListener = listener;
        scriptListener = contextScriptListener;
    }

    @Override
    public boolean isApplicable(LeapContext context) {
        // Accepts every context unconditionally.
        return true;
    }

    @Override
    public boolean isFlowBased() {
        return true;
    }

    @Override
    public void onNoMatch() {
        detectorListener.onNoMatch();
    }

    @Override
    public void onMatched(LeapContext context) {
        // The root, web mode and WebView passed on are the ones stored by the base detector for
        // the current scan.
        detectorListener.onContextDetected(context, currentRoot, webMode, getWebView());
    }

    @Override
    public void onContextClicked(LeapContext context, boolean isWebFlow) {
        // In a web flow the click is handed to the script side by type name. In a native flow the
        // click is reported as a detection, the same way as a match.
        if (isWebFlow) {
            scriptListener.onAnchorClick(context.getTypeName());
        } else {
            detectorListener.onContextDetected(context, currentRoot, webMode, getWebView());
        }
    }

    public void detectAll(List<LeapAssist> assists, List<LeapFlowDiscovery> discoveries, ViewNode viewNode, boolean isWebFlow, WebView webView) {

        collectedContexts.clear();

        // Either list may be null and then adds nothing. With both null, start() receives an empty
        // list.
        if (assists != null) {
            collectedContexts.addAll(assists);
        }

        if (discoveries != null) {
            collectedContexts.addAll(discoveries);
        }

        // This triggers detection for assist and discovery
        start(collectedContexts, viewNode, isWebFlow, webView);
    }

    public interface DetectorListener {
        void onContextDetected(LeapContext context, ViewNode currentRoot, boolean isWeb, WebView webView);

        void onNoMatch();
    }

}
