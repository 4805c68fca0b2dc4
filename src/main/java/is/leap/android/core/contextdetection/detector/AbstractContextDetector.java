/*
 * Runs one detection pass over a list of contexts for the current screen. start stores the root,
 * web view and mode, then either asks the page through JSLoader for matching ids, with the answer
 * arriving in onValueReceived, or matches native identifiers against the view tree right away.
 * Both paths end in detect, which reports no match, or picks the highest-weight candidate,
 * resolves its instruction's views and reports it. Flow-based subclasses with no trigger-ready
 * candidate keep the candidates as pending and attach click tracking to them, and clicks return
 * through onViewClicked. setDetectionCallback must be called before start or detect, since both
 * call it without a null check.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contextdetection.ViewClickListener;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ContextViewInfo;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapAssist;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.Stage;
import is.leap.android.core.data.model.ViewNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class AbstractContextDetector implements JSLoader.JSListener, ViewClickListener {

    /**
     * Shared resolver that turns identifiers into views, scroll targets and weights for every path
     * in this class.
     */
    private final ViewResolver matcher = new ViewResolver();
    private final ClickDispatcher clickDispatcher;
    private final JSLoader jsLoader;
    public ViewNode currentRoot;
    public WeakReference<WebView> webViewRef;
    public boolean webMode;
    /**
     * Contexts waiting for a click, set only in detect's delayed branch; onViewClicked refreshes
     * click hooks for native clicks only when the clicked context's id is in this list.
     */
    private List<LeapContext> pendingContexts;
    /**
     * The full, unfiltered list from the last start; processFlow and onValueReceived both select
     * their candidates from it.
     */
    private List<LeapContext> contexts;
    private DetectionCallback detectionCallback;
    private ClickCallback clickCallback;

    public AbstractContextDetector(AppExecutors appExecutors) {
        this.clickDispatcher = new ClickDispatcher(this, appExecutors);
        this.jsLoader = new JSLoader(this, appExecutors);
    }

    public interface DetectionCallback {
        void onNoMatch();
        void onMatched(LeapContext ctx);
    }

    public interface ClickCallback {
        void onContextClicked(LeapContext ctx, boolean isWeb);
    }

    /**
     * Web path: each web context's identifiers become one script, and its result comes back
     * asynchronously in onValueReceived. If no script is produced, nothing is loaded and no
     * detection callback fires for this pass.
     */
    private void evaluateMatchedIds(WebView webView) {
        Map<Integer, List<String>> webMap = collectIdentifiers(contexts,true);
        String matchedIdsCode = JSMaker.buildMatchedIdsScript(webMap);
        if (matchedIdsCode != null && !matchedIdsCode.isEmpty()) {
            jsLoader.loadScript(webView, matchedIdsCode, "javascript:getMatchedIds", true);
        }
    }

    /**
     * Native path, synchronous: ids whose native identifiers all match under flowRoot are mapped
     * back to their contexts in match order and passed to detect.
     */
    private void processFlow(ViewNode flowRoot) {
        Map<Integer, List<String>> nativeMap = collectIdentifiers(contexts, false);
        List<Integer> nativeIds = matchIds(nativeMap, flowRoot);
        List<LeapContext> nativeResults = filterById(contexts, nativeIds);
        detect(flowRoot, nativeResults, false);
    }

    /**
     * The checks run in order, so a context that is of several of these types takes its Stage
     * instruction. A context of none of these types, or a null context, leaves the views
     * unchanged.
     */
    private void handleContext(ViewNode root, LeapContext ctx, boolean isWeb) {
        Instruction instruction = null;
        if (ctx instanceof LeapAssist) instruction = ((LeapAssist) ctx).instruction;
        if (ctx instanceof LeapFlowDiscovery) instruction = ((LeapFlowDiscovery) ctx).instruction;
        if (ctx instanceof Stage) instruction = ((Stage) ctx).instruction;
        if (instruction == null) return;
        matcher.applyInstruction(root, instruction, isWeb, getWebView());
    }

    /**
     * selectBest returns null when no candidate has a weight above zero; handleContext then does
     * nothing and onMatched receives null.
     */
    private void dispatchContexts(ViewNode root, List<LeapContext> candidates, boolean isWeb, DetectionCallback cb) {
        LeapContext ctx = selectBest(candidates);
        handleContext(root, ctx, isWeb);
        cb.onMatched(ctx);
    }

    private List<LeapContext> filterEnabled(List<LeapContext> all) {
        List<LeapContext> filtered = new ArrayList<>();
        for (LeapContext ctx : all) {
            if (isApplicable(ctx)) filtered.add(ctx);
        }
        return filtered;
    }

    private boolean isPending(LeapContext ctx) {
        if (pendingContexts == null || pendingContexts.isEmpty()) return false;
        for (LeapContext pending : pendingContexts) {
            if (pending.id == ctx.id) return true;
        }
        return false;
    }

    public LeapContext selectBest(List<? extends LeapContext> ctxs) {
        return matcher.selectHeaviest(ctxs);
    }

    /**
     * Keeps only contexts flagged isWeb; those that also carry native identifiers must match them
     * in the native tree under node, with the current language.
     */
    public List<LeapContext> filterMatching(ViewNode node, List<LeapContext> candidates) {
        List<LeapContext> matched = new ArrayList<>();
        for (LeapContext ctx : candidates) {
            if (!ctx.isWeb) continue;
            if (ctx.hasNativeIdentifiers()) {
                if (!matchesIdentifiers(ctx.nativeIdentifiers, node, LeapCoreCache.currentLanguage)) continue;
            }
            matched.add(ctx);
        }
        return matched;
    }

    /**
     * Output follows the order of ids, not ctxs, so the JS or matcher ranking is kept. Example:
     * ids [7, 3] yields the context with id 7 first; a repeated id adds its context twice.
     */
    public List<LeapContext> filterById(List<LeapContext> ctxs, List<Integer> ids) {
        List<LeapContext> result = new ArrayList<>();
        if (ctxs == null || ctxs.isEmpty()) return result;
        for (Integer id : ids) {
            for (LeapContext ctx : ctxs) {
                if (ctx.id == id) result.add(ctx);
            }
        }
        return result;
    }

    public List<Integer> matchIds(Map<Integer, List<String>> idMap, ViewNode root) {
        return matcher.matchIds(idMap, root);
    }

    public Map<Integer, List<String>> collectIdentifiers(List<? extends LeapContext> ctxs, boolean isWeb) {
        return matcher.collectIdentifiers(ctxs, isWeb);
    }

    public void setDetectionCallback(DetectionCallback cb) {
        this.detectionCallback = cb;
    }

    public void setClickCallback(ClickCallback cb) {
        this.clickCallback = cb;
    }

    /**
     * Without flow mode, all candidates compete at once. In flow mode only trigger-ready
     * candidates compete; for example, if A is ready and B is not, A is chosen and B is neither
     * pending nor tracked.
     */
    public void detect(ViewNode root, List<LeapContext> candidates, boolean isWeb) {
        if (candidates == null || candidates.isEmpty()) {
            detectionCallback.onNoMatch();
            return;
        }
        if (!isFlowBased()) {
            dispatchContexts(root, candidates, isWeb, detectionCallback);
            return;
        }
        List<LeapContext> immediate = new ArrayList<>();
        List<LeapContext> delayed = new ArrayList<>();
        for (LeapContext ctx : candidates) {
            if (ctx.isTriggerReady()) immediate.add(ctx);
            else delayed.add(ctx);
        }
        if (!immediate.isEmpty()) {
            dispatchContexts(root, immediate, isWeb, detectionCallback);
        } else {
            // Instructions are applied before buildTargets because native targets are built from
            // each instruction's pointer view, which handleContext sets. Only contexts with a
            // timed trigger get targets.
            pendingContexts = delayed;
            for (LeapContext ctx : delayed) handleContext(root, ctx, isWeb);
            Map<LeapContext, ContextViewInfo> targets = buildTargets(delayed, isWeb);
            handleClicks(targets, isWeb);
        }
    }

    /**
     * State is stored before the early return so that callbacks fired from onNoMatch can read
     * currentRoot, getWebView() and webMode.
     */
    public void start(List<LeapContext> ctxs, ViewNode root, boolean isWeb, WebView webView) {
        contexts = ctxs;
        currentRoot = root;
        this.webViewRef = new WeakReference<>(webView);
        this.webMode = isWeb;
        // filterEnabled serves only as a gate; the stored list keeps non-applicable contexts, and
        // later matching still draws from it.
        if (ctxs.isEmpty() || filterEnabled(ctxs).isEmpty()) {
            detectionCallback.onNoMatch();
            return;
        }
        if (isWeb) {
            evaluateMatchedIds(webView);
        } else {
            processFlow(root);
        }
    }

    public void handleClicks(Map<LeapContext, ContextViewInfo> targets, boolean isWeb) {
        clickDispatcher.dispatchClicks(targets, isWeb, getWebView());
    }

    public abstract boolean isApplicable(LeapContext ctx);

    public boolean matchesIdentifiers(List<String> ids, ViewNode node, String lang) {
        String activityName = LeapCoreInternal.getCurrentActivity().getClass().getSimpleName();
        return matcher.matchesIdentifiers(ids, node, lang, activityName);
    }

    public WebView getWebView() {
        return webViewRef == null ? null : webViewRef.get();
    }

    public Map<LeapContext, ContextViewInfo> buildTargets(List<? extends LeapContext> pending, boolean isWeb) {
        return matcher.createTargetsFor(pending, isWeb);
    }

    public void clearPending() {
        if (pendingContexts == null) return;
        pendingContexts.clear();
        currentRoot = null;
        webViewRef = null;
    }

    public void refreshViews() {
        clickDispatcher.refresh(getWebView());
    }

    public abstract boolean isFlowBased();

    @Override
    public void onValueReceived(JSONObject object) {
        if (object == null) {
            detectionCallback.onNoMatch();
            return;
        }
        List<Integer> matchedIds = JSMaker.parseIntList(object, "ids");
        if (matchedIds == null || matchedIds.isEmpty()) {
            detectionCallback.onNoMatch();
            return;
        }
        List<LeapContext> byId = filterById(contexts, matchedIds);
        List<LeapContext> filtered = filterMatching(currentRoot, byId);
        detect(currentRoot, filtered, true);
    }

    @Override
    public void onViewClicked(LeapContext ctx, boolean isWeb) {
        if (clickCallback != null && isWeb) {
            clickCallback.onContextClicked(ctx, true);
        } else {
            if (clickCallback != null) {
                clickCallback.onContextClicked(ctx, false);
            }
            if (!isPending(ctx)) return;
        }
        clickDispatcher.refresh(getWebView());
    }
}
