/*
 * Stage detector that serves as its own detection and click callback and turns every outcome into
 * FlowCallback.onFlowCompleted, using the root, mode and web view stored by start. No match
 * reports a null stage; a match, or a native click on a tracked stage, reports that Stage. Every
 * stage is applicable and isFlowBased is true, so stages whose trigger is not ready wait for a
 * click. The casts to Stage hold because detectFlows passes only stages.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.Stage;
import is.leap.android.core.data.model.ViewNode;

import java.util.ArrayList;
import java.util.List;

public class FlowContextDetector extends AbstractContextDetector implements AbstractContextDetector.DetectionCallback, AbstractContextDetector.ClickCallback {

    private final FlowCallback flowCallback;
    private final ScriptListener flowLogger;

    public interface FlowCallback {
        void onFlowCompleted(ViewNode root, boolean isWeb, Stage stage, WebView webView);
    }

    public FlowContextDetector(FlowCallback callback, AppExecutors appExecutors, ScriptListener flowLogger) {
        super(appExecutors);
        setDetectionCallback(this);
        setClickCallback(this);
        this.flowCallback = callback;
        this.flowLogger = flowLogger;
    }

    @Override
    public void onNoMatch() {
        flowCallback.onFlowCompleted(currentRoot, webMode, null, getWebView());
    }

    @Override
    public void onMatched(LeapContext ctx) {
        flowCallback.onFlowCompleted(currentRoot, webMode, (Stage) ctx, getWebView());
    }

    @Override
    public void onContextClicked(LeapContext ctx, boolean isWeb) {
        // Web clicks are only logged under "flow" and do not complete the flow; the base class
        // still refreshes the click hooks afterwards.
        Stage stage = (Stage) ctx;
        if (isWeb) {
            flowLogger.onAnchorClick("flow");
        } else {
            flowCallback.onFlowCompleted(currentRoot, webMode, stage, getWebView());
        }
    }

    /**
     * A null list becomes an empty one, so start reports no match and the flow completes with a
     * null stage.
     */
    public void detectFlows(ViewNode root, boolean isWeb, List<Stage> stages, WebView webView) {
        List<LeapContext> stageContexts = new ArrayList<>();
        if (stages != null) stageContexts.addAll(stages);
        start(stageContexts, root, isWeb, webView);
    }

    @Override
    public boolean isApplicable(LeapContext ctx) {
        return true;
    }

    @Override
    public boolean isFlowBased() {
        return true;
    }
}
