/*
 * Tries a list of Flow groups from the last to the first, running base detection on each group's
 * web or native pages until a page matches. Each no-match, including a group with no applicable
 * page, moves down one index and loads the next group; passing index 0 reports onFlowCompleted
 * with a null page. A match reports the Page, plus onIndexChanged when it came from a group other
 * than the starting one. Since isFlowBased is false, the heaviest candidate is taken at once and
 * nothing waits for clicks.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.Flow;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.Page;
import is.leap.android.core.data.model.ViewNode;

import java.util.ArrayList;
import java.util.List;

public class WebFlowDetector extends AbstractContextDetector implements JSLoader.JSListener, AbstractContextDetector.DetectionCallback {

    private final WebFlowCallback flowCallback;
    private List<Flow> flowGroups;
    private int currentIndex;
    private int initialIndex;
    private int startPageId;

    public WebFlowDetector(WebFlowCallback callback, AppExecutors appExecutors) {
        super(appExecutors);
        setDetectionCallback(this);
        this.flowCallback = callback;
    }

    /**
     * Pages are copied into a new list so the base class does not hold the group's own list.
     */
    private void loadCurrentGroup(ViewNode root, WebView webView, boolean isWeb) {
        if (flowGroups == null || flowGroups.isEmpty()) return;
        Flow group = flowGroups.get(currentIndex);
        List<Page> pages = isWeb ? group.webPages : group.nativePages;
        start(new ArrayList<>(pages), root, isWeb, webView);
    }

    /**
     * Once the index drops below 0, onFlowCompleted is called with a null page, if there is a
     * flowCallback, and nothing more is loaded.
     */
    private void advance(ViewNode root, WebView webView, boolean isWeb) {
        currentIndex--;
        if (currentIndex < 0) {
            if (flowCallback == null) return;
            if (isWeb) {
                flowCallback.onFlowCompleted(root, true, null, webView);
            } else {
                flowCallback.onFlowCompleted(root, false, null, null);
            }
            return;
        }
        loadCurrentGroup(root, webView, isWeb);
    }

    /**
     * Example: with three groups, a match at index 1 reports onIndexChanged(1), and a match at
     * index 2 reports nothing.
     */
    private void notifyIndexChanged() {
        if (currentIndex == initialIndex || flowCallback == null) return;
        flowCallback.onIndexChanged(currentIndex);
    }

    @Override
    public void onNoMatch() {
        advance(currentRoot, getWebView(), webMode);
    }

    @Override
    public void onMatched(LeapContext ctx) {
        if (flowCallback != null) {
            // The web view is passed only in web mode, matching what advance passes on completion.
            flowCallback.onFlowCompleted(currentRoot, webMode, (Page) ctx, webMode ? getWebView() : null);
        }
        notifyIndexChanged();
    }

    public void startFlow(ViewNode root, WebView webView, boolean isWeb, List<Flow> sortedFlows, int startPageId) {
        // An empty list leaves the index at -1 and loads nothing, so no callback fires.
        currentIndex = sortedFlows.size() - 1;
        initialIndex = currentIndex;
        flowGroups = sortedFlows;
        this.startPageId = startPageId;
        loadCurrentGroup(root, webView, isWeb);
    }

    /**
     * Returns true when the page cannot come next: it has a prevId that is not startPageId, and
     * it is not the start page. A page with no prevId, directly following startPageId, or being
     * the start page is a candidate. -1 disables the prevId check.
     */
    public boolean isUnreachable(Page page, int startPageId) {
        if (page.prevId == null) return false;
        if (startPageId != -1 && page.prevId == startPageId) return false;
        if (startPageId == page.id) return false;
        return true;
    }

    @Override
    public boolean isApplicable(LeapContext ctx) {
        // The cast holds because loadCurrentGroup feeds only Page lists into start.
        Page page = (Page) ctx;
        return !isUnreachable(page, startPageId);
    }

    @Override
    public boolean isFlowBased() {
        return false;
    }

    public interface WebFlowCallback {
        void onIndexChanged(int index);
        void onFlowCompleted(ViewNode root, boolean isWeb, Page page, WebView webView);
    }
}
