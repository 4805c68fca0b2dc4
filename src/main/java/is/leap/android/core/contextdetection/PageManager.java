/*
 * Keeps the latest native and web page, filters each page's stages down to those not yet
 * exhausted, and answers StageManager's callbacks for exhaustion, counting, dismissal and removal.
 * Counts and dismiss flags live in two maps keyed by platform, flow id, page id and stage id, so
 * they outlive page changes. Only clearCounts empties those maps; clearAll and reset drop the
 * pages and stage lists but keep the maps. The flow id and static-flow mode come from the
 * ContextStateProvider, and flow completion is passed on to it.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.model.Page;
import is.leap.android.core.data.model.Stage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Owns the native/web page snapshots plus the in-memory stage counters and
// stage lists per platform.
public class PageManager implements StageManager.StageListener {

    /**
     * Number of times each stage was counted, keyed by buildKey; a missing key reads as -1 in
     * getCount.
     */
    private final Map<String, Integer> stageCounts = new HashMap<>();
    /**
     * Dismiss flags, written only while the static flow is active and checked instead of frequency
     * limits in that mode.
     */
    private final Map<String, Boolean> dismissedStages = new HashMap<>();
    private final ContextStateProvider provider;

    private Page nativePage;
    private Page webPage;
    private Page currentPage;

    /**
     * Stages of the stored pages that were not exhausted when the page was set; webStages stays
     * null until a non-null web page is set or clearAll runs, so getStages(true) can return null.
     */
    private List<Stage> nativeStages;
    private List<Stage> webStages;

    public PageManager(ContextStateProvider provider) {
        this.provider = provider;
        nativeStages = new ArrayList<>();
    }

    /**
     * Setting a page with the same id as the stored one for that platform does nothing, so
     * currentPage and the filtered stages keep their state; a null page clears the slot and
     * currentPage but leaves the old stage list.
     */
    public void setPage(Page page, boolean isWeb) {
        if (isWeb) {
            if (isSamePage(page, webPage)) {
                return;
            }
            webPage = page;
        } else {
            if (isSamePage(page, nativePage)) {
                return;
            }
            nativePage = page;
        }
        currentPage = page;
        if (page == null) {
            return;
        }

        // The stored page is updated before filtering, so the exhaustion checks build keys with
        // the new page's id; the stage list is chosen by page.isWeb, while the result goes to the
        // list chosen by the isWeb argument.
        List<Stage> newStages = new ArrayList<>();
        List<Stage> stages = page.isWeb ? page.webStages : page.nativeStages;
        if (stages != null && !stages.isEmpty()) {
            for (Stage stage : stages) {
                if (!page.isWeb) {
                    if (!isNativeStageExhausted(stage)) {
                        newStages.add(stage);
                    }
                }
                if (page.isWeb) {
                    if (!isWebStageExhausted(stage)) {
                        newStages.add(stage);
                    }
                }
            }
        }
        if (isWeb) {
            webStages = newStages;
        } else {
            nativeStages = newStages;
        }
    }

    public void clearAll() {
        nativeStages = new ArrayList<>();
        webStages = new ArrayList<>();
        nativePage = null;
        webPage = null;
        currentPage = null;
    }

    public void clearCounts() {
        stageCounts.clear();
        dismissedStages.clear();
    }

    /**
     * Clears only the frequency count, not a dismiss flag, and uses the native page when both
     * pages are stored; with no page stored nothing is removed.
     */
    public void clearStageCount(int stageId) {
        String platform = null;
        Page targetPage = null;
        if (nativePage != null) {
            targetPage = nativePage;
            platform = "native";
        } else if (webPage != null) {
            targetPage = webPage;
            platform = "web";
        }
        if (targetPage == null) {
            return;
        }
        String key = buildKey(getFlowId(), targetPage.id, stageId, platform);
        stageCounts.remove(key);
    }

    public boolean isStaticFlow() {
        return "STATIC_FLOW".equals(provider.getCurrentFlowName());
    }

    @Override
    public boolean isWebStageExhausted(Stage stage) {
        if (webPage == null) {
            return false;
        }
        String key = buildKey(getFlowId(), webPage.id, stage.id, "web");
        // In the static flow a stage is exhausted once it is dismissed on this page, whatever its
        // frequency.
        if (isStaticFlow()) {
            Boolean dismissed = dismissedStages.get(key);
            return dismissed != null && dismissed;
        }
        // Limit -1 means unlimited. An uncounted stage reads -1, so a stage with limit 2 becomes
        // exhausted after the second countStage (count 2 >= 2), and one with limit 0 after the
        // first.
        return stage.frequency != null
                && stage.frequency.limit != -1
                && getCount(key) >= stage.frequency.limit;
    }

    @Override
    public boolean isNativeStageExhausted(Stage stage) {
        if (nativePage == null) {
            return false;
        }
        String key = buildKey(getFlowId(), nativePage.id, stage.id, "native");
        if (isStaticFlow()) {
            Boolean dismissed = dismissedStages.get(key);
            return dismissed != null && dismissed;
        }
        // Same rule as the web check, keyed with the native page id.
        return stage.frequency != null
                && stage.frequency.limit != -1
                && getCount(key) >= stage.frequency.limit;
    }

    public int getPageId(boolean isWeb) {
        return isWeb ? getWebPageId() : getNativePageId();
    }

    public Page getPage(boolean isWeb) {
        return isWeb ? webPage : nativePage;
    }
    public String getCurrentPageName() {
        return currentPage == null ? null : currentPage.name;
    }

    public List<Stage> getStages(boolean isWeb) {
        return isWeb ? webStages : nativeStages;
    }

    @Override
    public void removeStage(Stage stage) {
        // Matches by id, then removes the passed object; returning right after remove ends the
        // loop before its iterator moves over the changed list. A web stage not found in a
        // non-empty webStages falls through to the native list.
        if (stage == null) {
            return;
        }
        if (stage.isWeb) {
            if (webStages == null || webStages.isEmpty()) {
                return;
            }
            for (Stage webStage : webStages) {
                if (stage.id == webStage.id) {
                    webStages.remove(stage);
                    return;
                }
            }
        }
        if (nativeStages != null && !nativeStages.isEmpty()) {
            for (Stage nativeStage : nativeStages) {
                if (stage.id == nativeStage.id) {
                    nativeStages.remove(stage);
                    return;
                }
            }
        }
    }

    /**
     * page must not be null; a missing stored page counts as different.
     */
    public boolean isPageDifferent(boolean isWeb, Page page) {
        Page storedPage = getPage(isWeb);
        return storedPage == null || storedPage.id != page.id;
    }

    @Override
    public void markStageDismissed(Stage stage) {
        // Dismiss flags are kept only for the static flow, because only the static-flow branch of
        // the exhaustion checks reads them.
        if (!isStaticFlow()) {
            return;
        }
        if (stage == null) {
            return;
        }
        String stageKey;
        if (stage.isWeb) {
            if (webPage == null) {
                return;
            }
            stageKey = buildKey(getFlowId(), webPage.id, stage.id, "web");
        } else {
            if (nativePage == null) {
                return;
            }
            stageKey = buildKey(getFlowId(), nativePage.id, stage.id, "native");
        }
        LeapLogger.logCore("staticFlowStageDismissMap updateStaticFlowDismissMap: "
                + stageKey + ": marking as true");
        dismissedStages.put(stageKey, true);
    }

    // Counts how many times a stage was set for the current flow and page.
    @Override
    public void countStage(Stage stage) {
        if (stage == null) {
            return;
        }
        // The key uses the stored page for the stage's own platform; with no such page the call is
        // ignored and nothing is counted.
        Page targetPage;
        String platform;
        if (stage.isWeb) {
            if (webPage == null) {
                return;
            }
            targetPage = webPage;
            platform = "web";
        } else {
            if (nativePage == null) {
                return;
            }
            targetPage = nativePage;
            platform = "native";
        }
        incrementCount(buildKey(getFlowId(), targetPage.id, stage.id, platform));
    }

    @Override
    public void onFlowCompleted() {
        provider.onFlowCompleted();
    }

    /**
     * Unlike clearCounts, this keeps counts and dismiss flags, so limits still apply to pages set
     * after a reset.
     */
    public void reset() {
        LeapLogger.logCore("PageManager reset()");
        clearAll();
    }

    private int getCount(String key) {
        Integer count = stageCounts.get(key);
        // Returning -1 for an unseen key keeps any limit of 0 or more from being reached until the
        // stage is counted once.
        return count == null ? -1 : count;
    }

    /**
     * Example: platform web, flow 3, page 12 and stage 40 give web_3_12_40.
     */
    private String buildKey(int flowId, int pageId, int stageId, String platform) {
        return platform + "_"
                + flowId + "_"
                + pageId + "_"
                + stageId;
    }

    /**
     * True only when both pages exist and share an id; a null on either side counts as a change.
     */
    private boolean isSamePage(Page newPage, Page oldPage) {
        return !(oldPage == null || newPage == null || oldPage.id != newPage.id);
    }

    private void incrementCount(String key) {
        Integer count = stageCounts.get(key);
        if (count == null) {
            count = 0;
        }
        stageCounts.put(key, count + 1);
    }

    /**
     * -1 stands for no stored page.
     */
    private int getNativePageId() {
        return nativePage == null ? -1 : nativePage.id;
    }

    private int getWebPageId() {
        return webPage == null ? -1 : webPage.id;
    }

    private int getFlowId() {
        return provider.getFlowId();
    }
}
