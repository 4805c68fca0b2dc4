/*
 * Links core's context detection to the on-screen assistant. Core's callbacks arrive here, and the
 * ones that touch views are posted to the main thread before they reach the assist and discovery
 * presenters. User actions coming back from those presenters, the language page and the disable
 * dialog are forwarded to core's UI listener. The activity, root view and web view are kept as
 * weak references and serve as the host views the presenters draw into. The inDiscovery flag is
 * shared with core's detection thread. The listener is set after construction, so setUIListener
 * must run before any callback forwards to core.
 */
package is.leap.android.aui;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import is.leap.android.aui.config.AssistantSettings;
import is.leap.android.aui.feature.assist.AssistPresenter;
import is.leap.android.aui.ui.discovery.FlowDiscoveryPresenter;
import is.leap.android.aui.ui.discovery.listener.FlowActionListener;
import is.leap.android.aui.ui.web.AssistStatsReporter;
import is.leap.android.aui.ui.web.HostViewProvider;
import is.leap.android.aui.ui.web.ViewCallbacks;
import is.leap.android.aui.ui.web.WebActionHandler;
import is.leap.android.aui.view.widget.DisableAssistantDialog;
import is.leap.android.aui.view.widget.LanguageWebPage;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCore;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LanguageOption;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.WebContentAction;
import is.leap.android.core.networking.Http;
import is.leap.android.core.networking.ThreadExecutor;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The UI side of the SDK: core's context listener. It shows what core detects (assists, flow
 * stages, discoveries) through the assist and discovery presenters, and turns the user's actions
 * in the UI into UIListener calls back to core.
 */
public class LeapAUIController implements UIContextContract.ContextListener, HostViewProvider,
        WebActionHandler, AssistStatsReporter, FlowActionListener, ViewCallbacks,
        DisableAssistantDialog.DisableAssistantListener {

    /**
     * The main-thread handler carries view work and delayed instructions; the background thread
     * carries core's restart in stop.
     */
    private final AppExecutors executors;
    /**
     * Runs the HTTP requests of this controller's file downloads.
     */
    private final ThreadExecutor httpExecutor = new ThreadExecutor();
    private final AssistPresenter assistPresenter;
    private final FlowDiscoveryPresenter flowDiscoveryPresenter;
    private UIContextContract.UIListener uiListener;

    /**
     * Held weakly so a finished activity or detached view can be collected; the HostViewProvider
     * getters fall back when a reference is empty.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<View> rootViewRef;
    private WeakReference<WebView> webViewRef;
    /**
     * Set by onConfigFetched; while it is null, showLanguagePage returns without showing anything.
     */
    private List<LeapLanguage> languages;
    /**
     * The delayed instruction not yet shown. A newer instruction replaces it, and dismissAll
     * cancels it so it cannot appear after the screen was cleared.
     */
    private Runnable pendingInstruction;
    // Read by core's detection thread; false only while a flow picked from a discovery runs.
    private volatile boolean inDiscovery = true;

    LeapAUIController(AppExecutors executors) {
        this.executors = executors;
        // Both presenters get this controller as their callback target, so what they report comes
        // back through the interface methods below.
        this.assistPresenter = new AssistPresenter(this, this, executors, this);
        this.flowDiscoveryPresenter = new FlowDiscoveryPresenter(this, assistPresenter, executors);
    }

    void setUIListener(UIContextContract.UIListener uiListener) {
        this.uiListener = uiListener;
    }

    /**
     * Ends what is shown, as the creator's STOP asks, and tells core; core's start then ends the
     * preview mode and brings the app's own config back, once the events of the stop have met
     * the preview mode on core's event thread.
     */
    void stop() {
        // The dismissal is queued on the main thread. The flag reset and the onStopClicked call
        // run at once on the calling thread.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismissAll();
            }
        });
        inDiscovery = true;
        uiListener.onStopClicked();
        // Core is restarted on the background thread with the API key cached from the earlier
        // start.
        executors.bgThread().post(new Runnable() {
            @Override
            public void run() {
                LeapCore.start(LeapCoreCache.apiKey);
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        executors.mainThread().post(runnable);
    }

    private void dismissAll() {
        // The pending instruction is cancelled first; otherwise it could still fire and show an
        // assist after everything was dismissed.
        if (pendingInstruction != null) {
            executors.mainThread().removeCallbacks(pendingInstruction);
            pendingInstruction = null;
        }
        assistPresenter.stopPlayback();
        assistPresenter.dismissAll();
    }

    // region ContextListener (core -> UI) ---------------------------------------------------------

    @Override
    public boolean isInDiscovery() {
        return inDiscovery;
    }

    @Override
    public void onLeapContextEvent(final String eventName) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Both not-detected events only clear the screen. onSuccess also returns to
                // discovery, configUpdate copies core's icon setting again, and any other event
                // name does nothing.
                if ("onAssistNotDetected".equals(eventName) || "onLeapContextNotDetected".equals(eventName)) {
                    dismissAll();
                } else if ("onSuccess".equals(eventName)) {
                    // The flow is complete: back to discovery.
                    inDiscovery = true;
                    dismissAll();
                } else if ("configUpdate".equals(eventName)) {
                    applyIconSetting();
                }
            }
        });
    }

    @Override
    public void onPageContext(String pageId, Map<String, String> files) {
        // Only the page's files are used here: each one missing from its local path is fetched.
        download(files);
    }

    @Override
    public void onInstruction(String flowId, final Instruction instruction, final String kind,
                              final String locale, long endDelay) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Only the latest instruction is shown: one still waiting is cancelled. A negative
                // endDelay is clamped to 0, so -200 posts at once and 1500 shows after 1.5
                // seconds.
                if (pendingInstruction != null) {
                    executors.mainThread().removeCallbacks(pendingInstruction);
                }
                pendingInstruction = new Runnable() {
                    @Override
                    public void run() {
                        pendingInstruction = null;
                        assistPresenter.setInstruction(instruction);
                        assistPresenter.startFlow(kind, new IconSetting(AssistantSettings.iconConfig), locale);
                    }
                };
                executors.mainThread().postDelayed(pendingInstruction, Math.max(0, endDelay));
            }
        });
    }

    @Override
    public void onConfigFetched(Map<String, List<SoundInfo>> sounds, Map<String, String> files,
                                List<LeapLanguage> languages, Map<String, String> accessibilityTexts) {
        // The languages are kept for the language page. The icon setting, files and sounds are
        // applied right away.
        this.languages = languages;
        applyIconSetting();
        download(files);
        downloadConfigSounds(sounds);
    }

    private void applyIconSetting() {
        // Both settings get the same object from core's cache; onLeapFlowDiscovery may later
        // replace both with a discovery's own setting.
        AssistantSettings.iconSetting = LeapCoreCache.currentIconSetting;
        AssistantSettings.iconConfig = LeapCoreCache.currentIconSetting;
    }

    @Override
    public void onActivityResume(final Activity activity) {
        activityRef = new WeakReference<>(activity);
        // The screen size is stored for the UI layer each time an activity resumes.
        Point size = AppUtils.getScreenSize(activity);
        AssistantSettings.screenWidth = size.x;
        AssistantSettings.screenHeight = size.y;
        flowDiscoveryPresenter.onResume();
    }

    @Override
    public void onActivityPause() {
        // A paused activity loses everything shown, including an instruction still waiting on its
        // delay.
        dismissAll();
    }

    @Override
    public void onWindowDetected(View dialogView) {
        // A detected window replaces the activity's decor view as the root view, and the assist is
        // restored so it is drawn in the new host.
        rootViewRef = new WeakReference<>(dialogView);
        restoreAssist();
    }

    @Override
    public void onWebViewDetected(WebView view) {
        // The detected web view becomes the one the assist scripts use, and the assist is restored
        // in it.
        webViewRef = new WeakReference<>(view);
        restoreAssist();
    }

    private void restoreAssist() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Restoring goes through the main thread because onWindowDetected and
                // onWebViewDetected call it directly.
                assistPresenter.restoreAssist();
            }
        });
    }

    @Override
    public void onLeapFlowDiscovery(final LeapFlowDiscovery flowDiscovery) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A discovery shows with its own icon setting, when the config gives it one.
                IconSetting own = LeapCoreCache.iconSettingMap == null ? null
                        : LeapCoreCache.iconSettingMap.get(String.valueOf(flowDiscovery.id));
                if (own != null) {
                    AssistantSettings.iconSetting = own;
                    AssistantSettings.iconConfig = own;
                }
                flowDiscoveryPresenter.setDiscovery(flowDiscovery);
                flowDiscoveryPresenter.showFlow();
            }
        });
    }

    @Override
    public void downloadConfigSounds(Map<String, List<SoundInfo>> dpSoundInfoMap) {
        // Entries with a null list, and sounds without a fullUrl, are skipped.
        if (dpSoundInfoMap == null) return;
        Map<String, String> files = new HashMap<>();
        for (Map.Entry<String, List<SoundInfo>> entry : dpSoundInfoMap.entrySet()) {
            if (entry.getValue() == null) continue;
            for (SoundInfo soundInfo : entry.getValue()) {
                if (soundInfo.fullUrl == null) continue;
                // The same local name core gives the instructions' copies of the sound.
                if (soundInfo.fileUriPath == null) {
                    // The derived path is stored on the SoundInfo itself, so later readers of the
                    // same object see it.
                    String name = FileUtils.getFileName(FileUtils.getSoundKeyName(entry.getKey(), soundInfo.postFixUrl));
                    soundInfo.setFileUriPath(FileUtils.getFileUriPath(name));
                }
                // Keyed by URL, so a URL listed twice keeps only the last path it was given.
                files.put(soundInfo.fullUrl, soundInfo.fileUriPath);
            }
        }
        download(files);
    }

    @Override
    public void resetPastUserExpForProject(int projId) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Clears the presenter's selected flows and the dismissed flag on the main thread.
                flowDiscoveryPresenter.clearSelectedFlows();
                AssistantSettings.discoveryDismissed = false;
            }
        });
    }

    /**
     * Fetches each url to its local path, skipping files already there.
     */
    private void download(Map<String, String> urlToPath) {
        // A null map, or an entry with a null url or path, is skipped. A file already on disk is
        // not fetched again, even if its contents at the URL have changed.
        if (urlToPath == null) return;
        for (Map.Entry<String, String> file : urlToPath.entrySet()) {
            if (file.getKey() == null || file.getValue() == null) continue;
            File dest = new File(file.getValue());
            if (!dest.exists()) downloadFile(file.getKey(), dest);
        }
    }

    private void downloadFile(final String url, final File dest) {
        new Http.Request(Http.Method.GET).url(url).execute(httpExecutor, new Http.HttpCb() {
            @Override
            public void onResponse(Http.Request req, Http.Response resp) {
                try {
                    // Any status other than 200 becomes an IOException, so it ends in onFailure
                    // just as a write error does, and both are only logged.
                    if (resp.status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + resp.status);
                    OutputStream out = new FileOutputStream(dest);
                    try {
                        // The whole response body is written at once. The stream is closed in the
                        // finally block even if the write throws.
                        out.write(resp.data);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    onFailure(req, resp, e);
                }
            }

            @Override
            public void onFailure(Http.Request req, Http.Response resp, Exception e) {
                AuiLogger.log("Download failed: " + url + " " + e);
            }
        });
    }

    // endregion

    // region HostViewProvider ---------------------------------------------------------------------

    @Override
    public WebView getWebView() {
        // Null when no web view was detected or the detected one has been collected.
        return webViewRef == null ? null : webViewRef.get();
    }

    @Override
    public Activity getActivity() {
        Activity activity = activityRef == null ? null : activityRef.get();
        // Falls back to core's current activity when none was resumed here or the resumed one was
        // collected.
        return activity != null ? activity : LeapCoreInternal.getCurrentActivity();
    }

    @Override
    public View getRootView() {
        // A detected dialog window comes first, then the activity's decor view; null only when no
        // activity can be found.
        View root = rootViewRef == null ? null : rootViewRef.get();
        if (root != null) return root;
        Activity activity = getActivity();
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    // endregion

    // region WebActionHandler (assist UI -> core) -------------------------------------------------

    /**
     * Sound started: nothing to show for it, as no floating icon is built.
     */
    @Override
    public void onSoundStarted() {
    }

    /**
     * Sound ended: nothing to show for it, as no floating icon is built.
     */
    @Override
    public void onSoundEnded() {
    }

    @Override
    public void onInstructionComplete(String flowName, Instruction instruction) {
        uiListener.onInstructionComplete(flowName, instruction);
    }

    @Override
    public void onAssistActionTaken(String flowName, Instruction instruction, String actionName) {
        // Core always gets the action. For the discovery flow it also drives the discovery
        // presenter.
        uiListener.onAssistActionTaken(flowName, instruction, actionName);
        if ("discovery".equals(flowName)) {
            flowDiscoveryPresenter.handleInstruction(instruction, actionName);
        }
    }

    @Override
    public void onAssistEvent(String event) {
    }

    @Override
    public void handleWebAction(String flowName, WebContentAction action) {
        if ("discovery".equals(flowName)) {
            // Actions of the discovery flow go only to the discovery presenter; core is not told
            // of them here.
            flowDiscoveryPresenter.handleAction(action);
            return;
        }
        uiListener.onActionTaken(flowName, action.getActionEventAndValuePair());
    }

    @Override
    public void onInstructionVisible(String flowName, Instruction instruction) {
        uiListener.onInstructionVisible(flowName, instruction);
    }

    @Override
    public void onEndFlowAction(String flowName, WebContentAction action) {
        // Ending a flow returns to discovery before core hears of it, so the detection thread sees
        // discovery mode at once.
        inDiscovery = true;
        uiListener.onEndFlowFromAUI(flowName, action);
    }

    // endregion

    // region AssistStatsReporter ------------------------------------------------------------------

    @Override
    public void onOffsetChanged(float offset) {
    }

    @Override
    public void onContentAttached(ViewGroup root) {
    }

    // endregion

    // region FlowActionListener (discovery -> core) -----------------------------------------------

    @Override
    public void onFlowSelected(int flowId, WebContentAction action) {
        // The flag is cleared first, so core's detection thread treats a flow as running before
        // onFlowStarted reaches core.
        inDiscovery = false;
        uiListener.onFlowStarted(flowId, false);
        if (action != null) {
            // The discovery's action is reported to core under the flow name "discovery".
            uiListener.onActionTaken("discovery", action.getActionEventAndValuePair());
        }
        LeapFlowDiscovery discovery = flowDiscoveryPresenter.getDiscovery();
        IconSetting iconSetting = AssistantSettings.iconSetting;
        // A discovery offering several languages asks for one until one of them is chosen.
        if (discovery != null && discovery.languageOption != null && iconSetting != null
                && iconSetting.isShowLanguageOption() && !discovery.localeCodes.contains(LeapCoreCache.audioLocale)) {
            // Shown only when the locale is not yet one of the discovery's own. With codes en and
            // hi, an audio locale of ta opens the page, while hi skips it.
            showLanguagePage(discovery.languageOption);
        }
    }

    private void showLanguagePage(LanguageOption languageOption) {
        Activity activity = getActivity();
        // Without an activity or fetched languages nothing is shown, and core is not told of the
        // language click.
        if (activity == null || languages == null) return;
        uiListener.onAction("changeLangClickedEvent", null);
        AssistInfo pageInfo = AssistInfo.getLanguageOptionAssistInfo(languageOption.htmlUrl, "Language");
        LanguageWebPage page = new LanguageWebPage(activity, languages, executors.mainThread(),
                new IconSetting(AssistantSettings.iconConfig), this, pageInfo.accessibilityText);
        page.bindAssistInfo(pageInfo);
        page.handleEvent(AssistInfo.getHtmlUrl(pageInfo.htmlUrl), languageOption.contentFileUriMap);
        page.onShown();
    }

    @Override
    public void onDismissed() {
        // The opt-out is reported on every dismissal. The disable dialog is offered only when the
        // icon setting is dismissible and an activity is available.
        uiListener.onDiscoveryOptOut();
        IconSetting iconSetting = AssistantSettings.iconSetting;
        Activity activity = getActivity();
        // Closing a dismissible assistant offers to disable it.
        if (iconSetting != null && iconSetting.dismissible && activity != null) {
            new DisableAssistantDialog(activity, this).show();
        }
    }

    // endregion

    // region ViewCallbacks (language page -> core) ------------------------------------------------

    @Override
    public void onLanguageSelected(String localeCode) {
        // The previous locale is read before the cache changes, so core gets both the old locale
        // and the new one.
        String previous = LeapCoreCache.audioLocale;
        LeapCoreCache.setLanguageSelected(localeCode);
        uiListener.onLanguageSelected(previous, localeCode);
        uiListener.onAction("langSelectedFromSettingEvent", null);
    }

    @Override
    public void refreshFlow() {
        // Closing the language page without choosing is reported as an action.
        uiListener.onAction("langOptionDismissed", null);
    }

    // endregion

    // region DisableAssistantListener -------------------------------------------------------------

    @Override
    public void onEvent(String eventName, boolean isClicked) {
        // Every dialog event reaches core. Only a clicked disable, while a discovery is set,
        // disables the assistant for that discovery's id.
        uiListener.onAction(eventName, isClicked);
        LeapFlowDiscovery discovery = flowDiscoveryPresenter.getDiscovery();
        if ("disableAssistantClickEvent".equals(eventName) && isClicked && discovery != null) {
            uiListener.onLeapDisabled(discovery.id);
        }
    }

    // endregion
}
