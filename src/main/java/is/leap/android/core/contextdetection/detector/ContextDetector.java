/*
 * Runs a background scan loop that finds the activity's topmost window, builds a view tree from it
 * and feeds that tree to detection. In discovery mode the tree goes to assist and discovery
 * detection. Otherwise it goes to page detection; a found page leads to stage detection, and the
 * current stage's instruction goes to a pointer detector. Assist and flow instructions each reach
 * the ContextListener through their own pointer listener. Each listener skips an instruction equal
 * to the last one it forwarded. The loop reschedules itself every 1000 ms from attachActivity
 * until stop or cancelPending removes it.
 */
package is.leap.android.core.contextdetection.detector;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.R;
import is.leap.android.core.contextdetection.AssistManager;
import is.leap.android.core.contextdetection.ContextHistory;
import is.leap.android.core.contextdetection.DiscoveryManager;
import is.leap.android.core.contextdetection.PageManager;
import is.leap.android.core.contextdetection.StageManager;
import is.leap.android.core.contextdetection.l.ViewFinder;
import is.leap.android.core.contextdetection.l.WebViewFinder;
import is.leap.android.core.c.EventUtils;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.CachedView;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapAssist;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ContextViewInfo;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.Page;
import is.leap.android.core.data.model.Stage;
import is.leap.android.core.data.model.ViewNode;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.ContentDownloadHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import leap.core.ReflectionUtils;

/**
 * Implements VisibilityListener so the scan can report whether the topmost window is a base
 * application window or some other window.
 */
public class ContextDetector implements ReflectionUtils.VisibilityListener {
    /**
     * Page detection results arrive in pageListener.
     */
    private final WebFlowDetector pageDetector;
    private final AssistDetectorAdapter assistDetector;

    /**
     * Matches the stages of the current page; its results arrive in stageListener.
     */
    private final FlowContextDetector stageDetectionScheduler;

    /**
     * Assists and flows have separate instruction detectors, so their instructions are dispatched
     * and deduplicated independently.
     */
    private final InstructionListenerDetector assistPointerDetector;
    private final InstructionListenerDetector flowPointerDetector;
    private UIContextContract.ContextListener contextListener;

    /**
     * Runs the scan loop. mainHandler is used only to hand click targets to the detectors.
     */
    private final AppExecutors.ThreadHandler backgroundHandler;
    private final AppExecutors.ThreadHandler mainHandler;

    private final PageManager pageManager;
    private final StageManager stageManager;
    private final AssistManager assistManager;

    private final DiscoveryManager discoveryManager;
    private final ContextHistory contextHistory;

    /**
     * The last flow and assist instructions that were forwarded. A new instruction equal to the
     * stored one is not forwarded again. Both are nulled when a page or stage is lost, when an
     * assist is reset, or on reset(), so the next instruction is sent again.
     */
    private Instruction flowInstruction = null;
    private Instruction assistInstruction = null;

    /**
     * The current scan task. It reposts itself, so it must be removed before it is replaced, and
     * stop() nulls it.
     */
    private Runnable delayedRunnable;
    /**
     * Held weakly so these references do not keep the activity's views alive. Each scan compares
     * against them to detect a change of window or WebView.
     */
    private WeakReference<View> rootViewRef;
    private WeakReference<WebView> webViewRef;
    /**
     * Whether the last scan ran in WebView mode. A change in either direction fires
     * onPlatformInjectionChanged once.
     */
    private boolean platformInjected;

    /**
     * Handles assist and discovery results. An assist match clears any active discovery, and a
     * discovery match resets the current assist, so only one of the two stays active.
     */
    private final AssistDetectorAdapter.DetectorListener assistListener = new AssistDetectorAdapter.DetectorListener() {

        // Clears the assist dedup first so a later detection dispatches its instruction again,
        // then purges dismissed assists and resets the manager.
        private void resetAssist() {
            assistInstruction = null;
            assistManager.purgeDismissed();
            assistManager.reset();
        }

        @Override
        public void onNoMatch() {
            notifyContextNotDetected();
            resetAssist();

            discoveryManager.resetActiveDiscovery();
        }

        @Override
        public void onContextDetected(LeapContext context, ViewNode viewNode, boolean isWebFlow, WebView webView) {

            if (context instanceof LeapAssist) {
                LeapAssist assistContext = (LeapAssist) context;
                LeapLogger.logLeapContext("Assist Detected: " + assistContext.id + " isWeb : " + isWebFlow);

                // The same assist id in the same mode is ignored. Otherwise scans every second
                // would re-announce an assist that is already shown.
                if (assistManager.isCurrentAssist(assistContext.id, isWebFlow)) {
                    LeapLogger.logLeapContext("Same Assist Detected. Returning ");
                    return;
                }

                contextListener.onLeapContextEvent("onAssistDetected");
                assistManager.setCurrentAssist(assistContext);
                assistManager.closeCurrent(true);

                discoveryManager.resetActiveDiscovery();

                // The dispatched instruction carries the assist's own locale and trigger delay.
                // The callback of this pointer detector is assistPointerListener.
                assistPointerDetector.dispatchInstruction(assistContext, assistContext.getDownloadAlias(),
                        viewNode, assistContext.instruction, isWebFlow, webView, assistContext.localeCode, assistContext.getTriggerDelay());
            }

            if (context instanceof LeapFlowDiscovery) {

                LeapFlowDiscovery newDiscovery = (LeapFlowDiscovery) context;
                if (discoveryManager.isActiveDiscovery(newDiscovery.id)) {
                    LeapLogger.logLeapContext("Same Flow Discovery Detected. Returning ");
                    return;
                }

                // A discovery without an instruction is dropped early and leaves the current
                // assist untouched.
                if (newDiscovery.instruction == null) {
                    return;
                }

                // The language is set from the discovery's locales before the listener is told
                // about it.
                LeapCoreCache.setLanguageFromList(newDiscovery.localeCodes);

                // A discovery replaces any assist. The UI is told no assist is shown and the
                // assist state is reset before the discovery becomes active.
                contextListener.onLeapContextEvent("onAssistNotDetected");
                resetAssist();

                discoveryManager.setActiveDiscovery(newDiscovery);
                discoveryManager.clearActiveDiscovery(true);

                LeapLogger.logCore("Detected Discovery id " + newDiscovery.id + " : name " + newDiscovery.name);
                if (contextListener != null) {
                    contextListener.onLeapFlowDiscovery(newDiscovery);
                }

            }
        }
    };

    /**
     * Receives the page detector's results and passes matched pages on to stage detection.
     */
    private final WebFlowDetector.WebFlowCallback pageListener = new WebFlowDetector.WebFlowCallback() {
        @Override
        public void onIndexChanged(int index) {
            // Cuts the context history back to the index reported by the page detector.
            contextHistory.trimHistoryTo(index);
        }

        @Override
        public void onFlowCompleted(ViewNode viewNode, boolean isWebFlow, Page currentPage, WebView webView) {

            if (contextHistory == null) {
                return;
            }

            // With no page, the flow dedup and this mode's page are cleared, so the next detected
            // page dispatches its stage instruction anew.
            if (currentPage == null) {

                LeapLogger.logLeapContext("Page Not Detected");

                notifyContextNotDetected();
                flowInstruction = null;
                pageManager.setPage(null, isWebFlow);
                return;
            }

            LeapLogger.logLeapContext("Page Detected: " + currentPage.id + " isWeb : " + isWebFlow);
            // On a page change, completeIfSuccessful gets the first say. If it returns true, this
            // scan stops with the old page still set. Otherwise the new page is stored and the
            // stage state is reset.
            if (pageManager.isPageDifferent(isWebFlow, currentPage)) {
                if (stageManager.completeIfSuccessful(isWebFlow)) {
                    return;
                }

                pageManager.setPage(currentPage, isWebFlow);
                stageManager.reset();
            }

            // These are the stages of the page now set for this mode. With no stages there is
            // nothing to match, and the UI is told no context was detected.
            List<Stage> stages = pageManager.getStages(isWebFlow);
            if (stages == null || stages.isEmpty()) {
                notifyContextNotDetected();
                return;
            }

            // Stage detection takes the cached WebView, not the webView parameter.
            stageDetectionScheduler.detectFlows(viewNode, isWebFlow, stages, LeapCoreCache.getWebView());

            // The download alias and URLs for the audio locale are sent on every scan that reaches
            // this point, not only when the page changes.
            if (contextListener != null) {
                contextListener.onPageContext(currentPage.getDownloadAlias(),
                        ContentDownloadHelper.collectDownloadUrls(currentPage, LeapCoreCache.audioLocale));
            }
        }
    };

    // listener for stage detection
    private final FlowContextDetector.FlowCallback stageListener = new FlowContextDetector.FlowCallback() {

        // Only forwards instructions. The null and BRANCH checks stop the pointer detector from
        // receiving them.
        private void dispatchStageInstruction(boolean isWebFlow, Stage currentStage, ViewNode viewNode,
                                              Instruction currentInstruction, WebView webView) {

            if (currentInstruction == null) {
                return;
            }

            // branch stages show no instruction
            if ("BRANCH".equals(currentStage.type)) {
                return;
            }

            // Flow instructions use the global audio locale. Assist instructions use the assist's
            // own locale code.
            flowPointerDetector.dispatchInstruction(currentStage, currentStage.getDownloadAlias(),
                    viewNode, currentInstruction, isWebFlow, webView, LeapCoreCache.audioLocale, currentStage.getTriggerDelay());
        }

        @Override
        public void onFlowCompleted(ViewNode viewNode, boolean isWebFlow, Stage currentStage, WebView webView) {

            // With no stage matched, the flow dedup and this mode's stage are cleared, so a stage
            // found later dispatches again.
            if (currentStage == null) {
                LeapLogger.logLeapContext("Stage Not Detected isWeb? : " + isWebFlow);
                flowInstruction = null;
                notifyContextNotDetected();
                stageManager.setStage(null, isWebFlow);
                return;
            }

            LeapLogger.logLeapContext("Stage Detected: " + currentStage.id + " isWeb? : " + isWebFlow);
            LeapContext cachedContext = stageManager.getStage(isWebFlow);
            // A stage whose id differs from the cached one, or any stage when none is cached,
            // becomes current. The instruction is dispatched either way, and repeats are filtered
            // in flowPointerListener.
            if (cachedContext == null || cachedContext.id != currentStage.id) {
                stageManager.setStage(currentStage, isWebFlow);
                LeapLogger.logLeapContext("Same Stage Detected. Returning.");
            }

            dispatchStageInstruction(isWebFlow, currentStage, viewNode, currentStage.instruction, webView);
        }
    };

    private final InstructionListenerDetector.InstructionCallback assistPointerListener = new InstructionListenerDetector.InstructionCallback() {

        @Override
        public void onInstruction(LeapContext context, String type, ViewNode viewNode, Instruction currentDirective, WebView webView, boolean isWebFlow, String localeCode, long triggerDelayInMillis) {
            LeapLogger.logLeapContext("assistPointerDetectorListener : isWeb : " + isWebFlow);

            // Repeats are decided by Instruction.equals. An unchanged instruction seen on later
            // scans is not re-sent and its click handling is not set up again.
            boolean isSameAssist = assistInstruction != null && assistInstruction.equals(currentDirective);
            if (!isSameAssist && contextListener != null) {
                assistDetector.clearPending();
                contextListener.onInstruction(type, currentDirective, "assist", localeCode, triggerDelayInMillis);
                handleContextClick(context, isWebFlow, currentDirective);
            }

            // Stored even when no listener is set. A listener attached later then gets nothing
            // until the instruction changes.
            assistInstruction = currentDirective;
        }

    };

    private final InstructionListenerDetector.InstructionCallback flowPointerListener = new InstructionListenerDetector.InstructionCallback() {

        @Override
        public void onInstruction(LeapContext context, String type, ViewNode viewNode, Instruction currentDirective, WebView webView, boolean isWebFlow, String localeCode, long triggerDelayInMillis) {
            LeapLogger.logLeapContext("auiPointerDetectorListener : isWeb : " + isWebFlow);

            // Unlike the assist path, pending stage work is cleared for a new instruction even
            // when no listener is set.
            boolean isSameContext = flowInstruction != null && flowInstruction.equals(currentDirective);
            if (!isSameContext) {
                stageDetectionScheduler.clearPending();
                if (contextListener != null) {
                    contextListener.onInstruction(type, currentDirective, "flow", localeCode, triggerDelayInMillis);
                    handleContextClick(context, isWebFlow, currentDirective);
                }
            }

            flowInstruction = currentDirective;
        }

    };

    /**
     * The listener fields are initialized before this body runs, because Java runs field
     * initializers first. That is why they can be passed to the detectors here.
     */
    public ContextDetector(AppExecutors appExecutors,
                           DiscoveryManager discoveryManager,
                           ContextHistory contextHistory,
                           PageManager pageManager,
                           StageManager stageManager,
                           AssistManager assistManager,
                           ScriptListener contextScriptListener) {

        this.discoveryManager = discoveryManager;
        this.contextHistory = contextHistory;
        this.pageManager = pageManager;
        this.stageManager = stageManager;
        this.assistManager = assistManager;

        pageDetector = new WebFlowDetector(pageListener, appExecutors);
        stageDetectionScheduler = new FlowContextDetector(stageListener, appExecutors, contextScriptListener);

        flowPointerDetector = new InstructionListenerDetector(flowPointerListener);

        assistDetector = new AssistDetectorAdapter(assistListener, appExecutors, contextScriptListener);
        assistPointerDetector = new InstructionListenerDetector(assistPointerListener);

        backgroundHandler = appExecutors.bgThread();
        mainHandler = appExecutors.mainThread();
    }

    /**
     * Without turboRefresh, each scan searches the view hierarchy for a WebView instead of using
     * the cached one.
     */
    public void attachActivity(Activity activity) {
        attachActivity(activity, false);
    }

    /**
     * The pending scan is cancelled before a new one is scheduled, so only one self-rescheduling
     * loop runs. turboRefresh makes the scans trust the cached WebView.
     */
    public void attachActivity(Activity activity, boolean turboRefresh) {

        // Stored before the first scan, because refreshViews reads LeapCoreCache.screenWidth when
        // it builds the tree.
        storeScreenSize(activity);

        // cancel the previous scan loop
        if (delayedRunnable != null) {
            backgroundHandler.removeCallbacks(delayedRunnable);
        }

        // Held weakly so the loop does not keep the activity alive. Once the activity is
        // collected, run() returns before rescheduling, which ends the loop.
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        delayedRunnable = new Runnable() {
            @Override
            public void run() {

                // Returning here also skips the rescheduling in refreshViews, so disabling Leap
                // stops the loop.
                if (!LeapCoreCache.isLeapEnabled) {
                    return;
                }

                final Activity activity = activityRef.get();
                if (activity == null) {
                    return;
                }

                ReflectionUtils.VisibilityListener homeActivityWindowListener = ContextDetector.this;

                List<ReflectionUtils.WindowViewInfo> orderedWindows = new ArrayList<>();

                // Reads the global window manager's parallel lists of roots and layout params by
                // reflection. Index i in both lists is taken to describe the same window.
                Object globalWindowManager = ReflectionUtils.getFieldValueSafe("mGlobal", activity.getWindowManager());

                Object rootsField = ReflectionUtils.getFieldValueSafe("mRoots", globalWindowManager);
                Object paramsField = ReflectionUtils.getFieldValueSafe("mParams", globalWindowManager);

                Object[] rootViews = ((List<?>) rootsField).toArray();
                WindowManager.LayoutParams[] layoutParams = ((List<WindowManager.LayoutParams>) paramsField).toArray(new WindowManager.LayoutParams[]{});

                for (int i = 0; i < rootViews.length; ++i) {
                    // Each root object holds its window's top view in mView. Null views and
                    // windows of zero width or height are skipped.
                    View rootView = (View) ReflectionUtils.getFieldValueSafe("mView", rootViews[i]);
                    if (rootView == null) {
                        Log.d("ExampleAUI", "null View stored as root in Global window manager, skipping");
                        continue;
                    }

                    int[] loc = new int[2];
                    rootView.getLocationOnScreen(loc);

                    // The frame is in screen coordinates. For example, location (0, 63) with size
                    // 1080x2277 gives Rect(0, 63, 1080, 2340).
                    Rect visibleFrame = new Rect(loc[0], loc[1],
                            loc[0] + rootView.getWidth(), loc[1] + rootView.getHeight());
                    if (visibleFrame.height() <= 0 || visibleFrame.width() <= 0) {
                        continue;
                    }

                    orderedWindows.add(new ReflectionUtils.WindowViewInfo(rootView, visibleFrame, layoutParams[i]));
                }

                if (orderedWindows.isEmpty()) {
                    orderedWindows = Collections.emptyList();
                } else {

                    // Make frames relative to the top-left-most window
                    int minLeft = Integer.MAX_VALUE;
                    int minTop = Integer.MAX_VALUE;
                    for (ReflectionUtils.WindowViewInfo data : orderedWindows) {
                        int top = data.bounds.top;
                        if (top < minTop) {
                            minTop = top;
                        }

                        int left = data.bounds.left;
                        if (left < minLeft) {
                            minLeft = left;
                        }
                    }
                    // Example: windows with tops 63 and 500 and lefts 0 and 40 are shifted by (0,
                    // -63). They become (0, 0) and (40, 437).
                    for (ReflectionUtils.WindowViewInfo data : orderedWindows) {
                        data.bounds.offset(-minLeft, -minTop);
                    }

                    // For each application window except the last, the first later base
                    // application window with the same token is moved to that index. The owner's
                    // base window then sits just before it. A null token ends the pass.
                    if (orderedWindows.size() > 1) { // z-ordering
                        for (int idx = 0; idx < orderedWindows.size() - 1; ++idx) {
                            ReflectionUtils.WindowViewInfo item = orderedWindows.get(idx);
                            boolean isAppWindow = false;
                            if (item.layoutParams != null) {
                                isAppWindow = false
                                        || (item.layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION);
                            }

                            if (isAppWindow) {
                                if (item.layoutParams.token == null) {
                                    break;
                                }

                                for (int j = idx + 1; j < orderedWindows.size(); ++j) {
                                    ReflectionUtils.WindowViewInfo otherItem = orderedWindows.get(j);
                                    if (otherItem.isBaseApplicationWindow() && otherItem.layoutParams.token == item.layoutParams.token) {
                                        orderedWindows.remove(otherItem);
                                        orderedWindows.add(idx, otherItem);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // The same reordering is repeated for application panels, which pulls a
                    // panel's base window in front of it in the list.
                    if (orderedWindows.size() > 1) { // z-ordering
                        for (int idx = 0; idx < orderedWindows.size() - 1; ++idx) {
                            ReflectionUtils.WindowViewInfo item = orderedWindows.get(idx);
                            boolean isPanel = false;
                            if (item.layoutParams != null) {
                                isPanel = false
                                        || (item.layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                            }

                            if (isPanel) {
                                if (item.layoutParams.token == null) {
                                    break;
                                }

                                for (int j = idx + 1; j < orderedWindows.size(); ++j) {
                                    ReflectionUtils.WindowViewInfo otherItem = orderedWindows.get(j);
                                    if (otherItem.isBaseApplicationWindow() && otherItem.layoutParams.token == item.layoutParams.token) {
                                        orderedWindows.remove(otherItem);
                                        orderedWindows.add(idx, otherItem);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Drop toasts, system windows and Leap's own dialogs
                if (!orderedWindows.isEmpty()) {
                    // The list is walked backwards so that remove(i) does not shift entries not
                    // yet visited.
                    for (int i = orderedWindows.size() - 1; i >= 0; --i) { // traverse backwards
                        final ReflectionUtils.WindowViewInfo window = orderedWindows.get(i);
                        boolean isToast = false;
                        if (window.layoutParams != null) {
                            isToast = isToast
                                    || (window.layoutParams.type == WindowManager.LayoutParams.TYPE_TOAST);
                        }
                        // A window is removed if it is a toast, a system window type, or contains
                        // leap_dialog_root. Every other window is kept by the continue below.
                        if (!isToast) {
                            boolean isSystemWindow = false;
                            if (window.layoutParams != null) {
                                isSystemWindow = false
                                        || (window.layoutParams.type == WindowManager.LayoutParams.TYPE_PHONE)
                                        || (window.layoutParams.type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY)
                                        || (window.layoutParams.type == WindowManager.LayoutParams.TYPE_PRIORITY_PHONE)
                                        || (window.layoutParams.type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
                                        || (window.layoutParams.type == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR)
                                        || (Build.VERSION.SDK_INT >= 26 && window.layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                            }

                            if (!isSystemWindow) {
                                boolean leapDialog = false;
                                // An exception from findViewById means the window is not treated
                                // as a Leap dialog.
                                try {
                                    leapDialog = false
                                            || window.view != null && window.view.findViewById(R.id.leap_dialog_root) != null;
                                } catch (Exception ignored) {
                                }

                                if (!leapDialog) {
                                    continue;
                                }
                            }
                        }

                        orderedWindows.remove(i);
                    }

                    if (!orderedWindows.isEmpty()) {
                        final int last = orderedWindows.size() - 1;
                        // If the top remaining window is a base application window but not this
                        // activity's decor view, only that one entry is dropped.
                        if (orderedWindows.get(last).isBaseApplicationWindow() && activity.getWindow().getDecorView() != orderedWindows.get(last).view) {
                            orderedWindows.remove(last);
                        }
                    }
                }

                final View newActivityRoot;
                // With no candidate left, the activity's own decor root is used.
                if (orderedWindows.isEmpty()) {
                    newActivityRoot = activity.getWindow().getDecorView().getRootView();
                } else {

                    // The last entry counts as the top window. Whether it is a base application
                    // window selects onShow or onHide.
                    ReflectionUtils.WindowViewInfo onTopWindow = orderedWindows.get(orderedWindows.size() - 1);
                    if (homeActivityWindowListener != null) {
                        if (!onTopWindow.isBaseApplicationWindow()) {
                            homeActivityWindowListener.onHide();
                        } else {
                            homeActivityWindowListener.onShow();
                        }
                    }

                    newActivityRoot = onTopWindow.view;

                }

                View oldRootView = currentRootView();
                // The change is reported once per new root. The stored reference is updated only
                // while a listener is set.
                if (contextListener != null && oldRootView != newActivityRoot) {
                    contextListener.onWindowDetected(newActivityRoot);
                    rootViewRef = new WeakReference<>(newActivityRoot);
                }

                WebView oldWebView = currentWebView();
                // Turbo mode trusts the cached WebView without searching and always runs in
                // injected mode, even when the cache holds no WebView.
                if (turboRefresh) {

                    WebView cachedWebView = LeapCoreCache.getWebView();
                    if (oldWebView != cachedWebView) {
                        contextListener.onWebViewDetected(cachedWebView);
                        webViewRef = new WeakReference<>(cachedWebView);
                    }

                    refreshInjected(newActivityRoot);

                } else {

                    // Searches the new root using the package name, the resources and the cached
                    // WebView list.
                    WebView freshWebView = WebViewFinder.findWebView(LeapCoreCache.packageName, activity, newActivityRoot,
                            LeapCoreInternal.getResources(), LeapCoreCache.webViewList);

                    // With no WebView found, this scan runs in native mode.
                    if (freshWebView == null) {
                        refreshUninjected(newActivityRoot);
                    } else {

                        // reference changes
                        WebView webView = LeapCoreCache.getWebView();
                        // The cache is updated only when equals reports a different WebView. The
                        // listener is told whenever the reference differs from the last one
                        // reported.
                        if (!freshWebView.equals(webView)) {
                            LeapCoreCache.setWebView(freshWebView);
                        }

                        if (oldWebView != freshWebView) {
                            contextListener.onWebViewDetected(freshWebView);
                            webViewRef = new WeakReference<>(freshWebView);
                        }

                        refreshInjected(newActivityRoot);
                    }
                }
            }

            // Fires the change event only when switching from injected to native.
            private void refreshUninjected(View rootView) {
                if (platformInjected) {
                    contextListener.onLeapContextEvent("onPlatformInjectionChanged");
                    platformInjected = false;
                }

                refreshViews(rootView, false);
            }

            // Clears the cached views and builds a fresh tree at the current screen width. The
            // tree goes to assist and discovery detection in discovery mode, and to page detection
            // with the history and current page id otherwise.
            private void refreshViews(View rootView, boolean isPlatformInjected) {
                // Clear Views
                Map<String, CachedView> viewMap = LeapCoreCache.viewMap;
                if (viewMap != null) {
                    viewMap.clear();
                }

                ViewNode viewTree = ViewFinder.buildViewTree(rootView, LeapCoreInternal.getResources(), LeapCoreCache.screenWidth);
                if (contextListener != null && contextListener.isInDiscovery()) {
                    assistDetector.detectAll(assistManager.getAssists(isPlatformInjected),
                            discoveryManager.getDiscoveries(), viewTree, isPlatformInjected, LeapCoreCache.getWebView());
                } else {
                    pageDetector.startFlow(viewTree, LeapCoreCache.getWebView(), isPlatformInjected, contextHistory.getHistory(), pageManager.getPageId(isPlatformInjected));
                }

                // The scan is rescheduled only here. Any early return in run() ends the loop until
                // attachActivity is called again.
                backgroundHandler.setDelay(1000).executeDelayed(delayedRunnable);
            }

            // Fires the change event only when switching from native to injected.
            private void refreshInjected(View rootView) {
                if (!platformInjected) {
                    contextListener.onLeapContextEvent("onPlatformInjectionChanged");
                    platformInjected = true;
                }

                refreshViews(rootView, true);
            }

        };

        // The first scan runs as soon as the background thread picks it up. Later scans follow at
        // 1000 ms intervals.
        backgroundHandler.post(delayedRunnable);
    }

    public void setContextListener(UIContextContract.ContextListener contextListener) {
        this.contextListener = contextListener;
    }

    /**
     * Clears both dedup instructions and the assist, page and stage state, so the next scan
     * re-sends instructions. Discovery is reset only in discovery mode. The scan loop itself keeps
     * running.
     */
    public void reset() {
        LeapLogger.logCore("ContextDetector reset()");
        flowInstruction = null;
        assistInstruction = null;
        assistManager.reset();
        pageManager.clearAll();
        stageManager.reset();
        rootViewRef = null;
        webViewRef = null;
        if (contextListener.isInDiscovery()) {
            discoveryManager.resetDiscovery();
        }

        suspendTriggers();
    }

    /**
     * Removes the pending scan, so a later attachActivity starts the only loop.
     */
    public void cancelPending() {
        if (delayedRunnable != null) {
            backgroundHandler.removeCallbacks(delayedRunnable);
        }
    }

    /**
     * Stops pending trigger and click detection, e.g. while the UI shows its own dialogs.
     */
    public void suspendTriggers() {
        // Both detectors get the same two calls.
        assistDetector.refreshViews();
        assistDetector.clearPending();
        stageDetectionScheduler.refreshViews();
        stageDetectionScheduler.clearPending();
    }

    /**
     * Unlike reset, this always resets discovery.
     */
    public void resetAll() {
        LeapLogger.logCore("ContextDetector resetAll()");
        reset();
        discoveryManager.resetDiscovery();
    }

    public void resetPages() {
        pageManager.clearAll();
    }

    /**
     * Does nothing when there is no current stage.
     */
    public void removeCurrentStage() {
        LeapContext currentContext = stageManager.getCurrentStage();
        if (currentContext == null) {
            return;
        }

        pageManager.clearStageCount(currentContext.id);
    }

    /**
     * Unlike cancelPending, this also nulls the task and drops the stored root and WebView
     * references.
     */
    public void stop() {
        LeapLogger.logCore("ContextDetector stop()");
        if (delayedRunnable != null) {
            backgroundHandler.removeCallbacks(delayedRunnable);
            delayedRunnable = null;
        }

        rootViewRef = null;
        webViewRef = null;
    }

    private void storeScreenSize(Context context) {
        Point screenSize = AppUtils.getScreenSize(context);
        LeapCoreCache.screenWidth = screenSize.x;
        LeapCoreCache.screenHeight = screenSize.y;
    }

    /**
     * Continues only for instructions whose assist info is a trackable type. It builds click
     * targets for this single context and hands them, on the main thread, to the stage or assist
     * detector depending on the context's type.
     */
    private void handleContextClick(LeapContext context, boolean isWeb, Instruction currentInstruction) {

        if (currentInstruction == null) {
            return;
        }

        AssistInfo assistInfo = currentInstruction.assistInfo;
        if (assistInfo == null) {
            return;
        }

        if (!EventUtils.isTrackableType(assistInfo.type, assistInfo.highlightAnchor)) {
            return;
        }

        List<LeapContext> contexts = new ArrayList<>();
        contexts.add(context);
        Map<LeapContext, ContextViewInfo> targets = ViewResolver.createTargets(contexts, isWeb, true);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (context instanceof Stage) {
                    stageDetectionScheduler.handleClicks(targets, isWeb);
                }

                if (context instanceof LeapAssist) {
                    assistDetector.handleClicks(targets, isWeb);
                }
            }
        });
    }

    private View currentRootView() {
        return AppUtils.getView(rootViewRef);
    }

    private WebView currentWebView() {
        return AppUtils.getWebView(webViewRef);
    }

    private void notifyContextNotDetected() {
        if (contextListener != null) {
            contextListener.onLeapContextEvent("onLeapContextNotDetected");
        }
    }

    /**
     * Called by the scan when the top window is a base application window.
     */
    @Override
    public void onShow() {
        if (contextListener == null) {
            return;
        }

        contextListener.onLeapContextEvent("onActivityWindowDetected");
    }

    /**
     * Called by the scan when the top window is any other kind of window.
     */
    @Override
    public void onHide() {
        if (contextListener == null) {
            return;
        }
        contextListener.onLeapContextEvent("onNonActivityWindowDetected");
    }

}
