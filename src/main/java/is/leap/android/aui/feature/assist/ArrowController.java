/*
 * Drives the display of a single assist: showAssist builds a presenter through AssistFactory
 * together with an ArrowView, and position callbacks then decide whether the presenter sits at its
 * anchor or an arrow at the screen bottom points towards it. Both trackers, AnchorTracker for
 * native views and AssistScriptBuilder for web content, are built with this controller as their
 * listener. onAnchorBound starts tracking, onInBound lays the presenter out and drops the arrow,
 * and onOutBound hides the presenter and shows the arrow. Every callback posts its work to the
 * main thread, and they share anchorRect, arrowView, presenter and two flags. clearState or
 * resetFlags tears this down before the next assist.
 */
package is.leap.android.aui.feature.assist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import is.leap.android.aui.AuiEnvironment;
import is.leap.android.aui.AuiLogger;
import is.leap.android.aui.f.i.i.ArrowPositionListener;
import is.leap.android.aui.f.i.i.ReadyListener;
import is.leap.android.aui.f.i.i.WebContentListener;
import is.leap.android.aui.feature.assist.presenter.AssistPresenter;
import is.leap.android.aui.ui.web.AssistStatsReporter;
import is.leap.android.aui.ui.web.HostViewProvider;
import is.leap.android.aui.ui.web.PageCallbacks;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.ui.assist.view.ArrowView;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.contextdetection.detector.JSMaker;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

public class ArrowController implements ArrowPositionListener, OutsideClickHandler.ClickOutsideListener, ArrowView.ArrowClickListener {

    private final PageCallbacks actionCallback;
    private final AppExecutors executors;
    /**
     * Also handed to AssistScriptBuilder; onReady is called here when a CLICK assist performs the
     * click itself.
     */
    private final ReadyListener hostCallbacks;
    private ArrowView arrowView;
    private final HostViewProvider host;
    private final AssistScriptBuilder webHelper;
    private final AnchorTracker helper;
    private final WebContentListener resolver;
    /**
     * Last anchor rect passed to onOutBound or onInBound; onInBound compares against it to skip
     * unchanged layouts, and arrow clicks hand it to OutsideClickHandler.
     */
    private Rect anchorRect;
    private final AssistStatsReporter logger;

    private IconSetting iconSetting;

    /**
     * Views are held weakly and read back through AppUtils.getView, so each getter may yield a
     * view that has since been collected.
     */
    private WeakReference<View> appBarRef;
    /**
     * Set by onViewClicked; onAnchorBound uses it as the anchor to track and to focus.
     */
    private WeakReference<View> outboundRef;
    private WeakReference<View> scrollViewRef;

    private AssistPresenter presenter;
    private AssistInfo assistInfo;
    /**
     * Set by onArrowSuppressed and cleared by onArrowAllowed; while true, onOutBound still moves
     * and configures the arrow but leaves it hidden.
     */
    private boolean dismissed = false;
    /**
     * Makes the outside-click handler register once per assist; only resetFlags clears it.
     */
    private boolean boundFlag;


    public ArrowController(AppExecutors executors, ReadyListener hostCallbacks,
                           PageCallbacks actionCallback, WebContentListener resolver,
                           AssistStatsReporter logger, HostViewProvider host) {
        this.hostCallbacks = hostCallbacks;
        this.executors = executors;
        this.helper = new AnchorTracker(executors, this, host);
        this.actionCallback = actionCallback;
        this.resolver = resolver;
        this.logger = logger;
        this.host = host;
        this.webHelper = new AssistScriptBuilder(executors, hostCallbacks, this, host);
    }

    /**
     * True only when a presenter exists and reports that it has a pointer.
     */
    private boolean isAssistVisible() {
        return presenter != null && presenter.hasPointer();
    }

    @Override
    public void onAnchorBound(Rect arrowRect) {
        // Reads assistInfo, so showAssist must run first; the anchor view may be null if
        // onViewClicked never ran or its view was collected.
        executors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                View anchorView = getOutboundView();
                if (isAssistVisible() && !boundFlag) {
                    /* Arrow click outside listener */
                    OutsideClickHandler.handle(host.getActivity(), arrowRect, getScrollView(), getAppBarView(),
                            ArrowController.this);
                    boundFlag = true;
                }

                View rootView = host.getRootView();
                // For web content tracking starts before the focus script runs; for native views
                // the first EditText under the anchor is focused before tracking starts.
                if (assistInfo.isWeb) {
                    webHelper.startTracking(rootView, anchorView, arrowRect);
                    if (assistInfo.autoFocus) {
                        focusAssistWebView();
                    }
                } else {
                    if (assistInfo.autoFocus) {
                        ViewFocusUtil.focusFirstEditText(anchorView);
                    }
                    helper.startTracking(rootView, anchorView, arrowRect);
                }
            }
        });
    }

    /**
     * When OutsideClickHandler.handle returns true nothing more happens; otherwise the keyboard is
     * hidden for id 1, or for any id while it is showing.
     */
    private void handleOutside(int id, Rect arrowRect, View view) {
        if (OutsideClickHandler.handle(host.getActivity(), arrowRect, view, getAppBarView(), ArrowController.this)) {
            return;
        }

        Activity activity = host.getActivity();
        boolean dismiss = id == 1 || ViewUtils.isKeyboardVisible(activity);
        if (dismiss) {
            ViewUtils.hideKeyboard(activity);
        }
    }

    @Override
    public void onArrowClicked(int id) {
        // anchorRect is null until onOutBound or onInBound has run once.
        handleOutside(id, anchorRect, getScrollView());
    }

    /**
     * A null or empty script injects nothing; the script name is chosen from the assist type, as
     * is the text.
     */
    private void applyFocusScript(WebView webView) {
        String scriptText = AssistScriptBuilder.buildScript(assistInfo.identifier, assistInfo.type);
        if (scriptText == null || scriptText.isEmpty()) {
            return;
        }
        String scriptName = AssistScriptBuilder.getScriptName(assistInfo.type);
        webHelper.injectScript(webView, scriptText, scriptName);
    }

    public void clearHelpers() {
        webHelper.reset();
        helper.stopTracking();
    }

    private void releaseAll() {
        removeArrow();
        releaseAssist();
    }

    public void onPageLoaded() {
        WebView webView =  host.getWebView();
        applyFocusScript(webView);
    }

    /**
     * Only hides; arrowView and presenter stay so they can be shown again, unlike clearState.
     */
    public void hideAssist() {
        dismissAssistView();
        dismissArrow();
    }

    /**
     * Trackers are stopped before the arrow and presenter go, so the views they report on are
     * released last.
     */
    public void clearState() {
        anchorRect = null;
        clearHelpers();
        releaseAll();
    }

    public void notifyAssistVisible() {
        if(presenter == null){
            return;
        }
        presenter.onShown();
    }

    /**
     * A CLICK assist performs the click on the view and signals ready; returning true makes
     * onViewClicked skip the pointer update.
     */
    private boolean handleClickType(View view) {
        if ("CLICK".equals(assistInfo.type)) {
            view.performClick();
            hostCallbacks.onReady();
            return true;
        }
        return false;
    }

    public void onViewClicked(View v) {
        outboundRef = new WeakReference<>(v);
        if (handleClickType(v)) {
            return;
        }
        View rootView = host.getRootView();
        helper.updatePointer(rootView, v);
    }

    /**
     * The weak references, iconSetting and assistInfo are stored before the presenter is built, so
     * they update even when no presenter results.
     */
    public void showAssist(AssistInfo assistEntity, Map<String, String> eventData,
                           IconSetting iconSetting, View scrollView,
                           View appBarView, String soundKey) {
        this.iconSetting = iconSetting;
        scrollViewRef = new WeakReference<>(scrollView);
        View rootView = host.getRootView();
        assistInfo = assistEntity;
        appBarRef = new WeakReference<>(appBarView);

        // The presenter is built from the accessibility text, not from soundKey. A null result
        // leaves arrowView unset and skips all presenter setup.
        presenter = AssistFactory.createAssist(host.getActivity(), assistEntity.type, assistEntity.accessibilityText, rootView);
        if (presenter == null) {
            return;
        }
        // Built after the presenter so its alignment reads the iconSetting just stored.
        this.arrowView = new ArrowView(rootView, isIconLeftAligned(), this);

        if (iconSetting != null) {
            presenter.setIconSetting(iconSetting);
        }

        presenter.setExecutors(executors);
        presenter.bindAssistInfo(assistEntity);

        presenter.setName(soundKey);

        // The htmlUrl goes through AssistInfo.getHtmlUrl before the presenter receives it with the
        // event data.
        String processedMarkup = AssistInfo.getHtmlUrl(assistEntity.htmlUrl);

        presenter.handleEvent(processedMarkup, eventData);
        presenter.setActionCallback(actionCallback);
        presenter.setListener(resolver);
        presenter.setViewCallback(logger);
    }

    private boolean isIconLeftAligned() {
        return iconSetting != null && iconSetting.leftAlign;
    }

    /**
     * Cancels a pending hide and marks the presenter unshown, but keeps it.
     */
    public void resetAssist() {
        if (presenter == null) {
            return;
        }
        presenter.cancelHide();
        presenter.setShown(false);
    }

    private void dismissAssistView() {
        if (presenter != null) {
            presenter.hide();
        }
    }

    /**
     * Setting arrowView to null makes the next onOutBound build a new ArrowView.
     */
    public void removeArrow() {
        if (arrowView != null) {
            AuiLogger.log(" Arrow removed ");
            arrowView.hide();
            arrowView.remove();
            arrowView = null;
        }
    }

    private void dismissArrow() {
        if (arrowView != null){
            arrowView.hide();
        }
    }

    private View getAppBarView() {
        return AppUtils.getView(appBarRef);
    }

    private View getOutboundView() {
        return AppUtils.getView(outboundRef);
    }

    private View getScrollView() {
        return AppUtils.getView(scrollViewRef);
    }

    /**
     * Marked unshown before release, then dropped so later null checks skip it.
     */
    private void releaseAssist() {
        if (presenter != null) {
            presenter.setShown(false);
            presenter.release();
            presenter = null;
        }
    }

    @Override
    public void onOutBound(int id, int positionOutside, Rect rect) {
        // Hides the presenter, remembers rect as the anchor and shows a full-width arrow near the
        // bottom of the visible root area; id picks the image and positionOutside the direction.
        executors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                String debugEvent = " onOutBound :: Arrow Action";
                AuiLogger.log(debugEvent);
                ArrowController.this.dismissAssistView();
                ArrowController.this.anchorRect = rect;
                Activity activity = host.getActivity();
                Context context = AuiEnvironment.getInstance().getContext();
                View rootView = ArrowController.this.host.getRootView();

                if (arrowView == null) {
                    arrowView = new ArrowView(rootView, isIconLeftAligned(), ArrowController.this);
                }
                int statusBarHeight = ViewUtils.getStatusBarHeight(activity);
                Rect rootViewRect = ViewUtils.getVisibleRect(activity, ViewUtils.isKeyboardVisible(activity), rootView);
                // Without an iconSetting the bottom margin defaults to 40 dp.
                int arrowBottomMargin = ViewUtils.dpToPx(context, iconSetting != null ? iconSetting.iconBottomMargin : 40);
                // The status bar height is taken off the visible height; for a 2400 px visible
                // height and a 100 px status bar the bounds are built against 2300 px.
                Rect arrowRect = ArrowLayout.createArrowBounds(rootViewRect.width(), rootViewRect.height()-statusBarHeight, arrowBottomMargin);

                // Hidden first so image, direction and position change while invisible.
                arrowView.hide();
                arrowView.setArrowImage(id);
                arrowView.setDirection(positionOutside);
                arrowView.updatePosition(arrowRect);

                if (!dismissed) {
                    arrowView.show();
                }
                debugEvent = " onInBound :: Arrow Show ";
                AuiLogger.log(debugEvent);
            }
        });
    }

    @Override
    public void onArrowSuppressed() {
        dismissed = true;
    }

    @Override
    public void onArrowAllowed() {
        dismissed = false;
    }

    @Override
    public void onInBound(Rect rect) {
        // The arrow is removed on every call, even when the layout is then skipped.
        executors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                String debugEvent = " onInBound :: Arrow ";
                AuiLogger.log(debugEvent);
                removeArrow();

                // Skips re-layout when the anchor has not moved; on the first call anchorRect is
                // null and equals returns false, so layout goes ahead.
                if (rect.equals(anchorRect)) {
                    return;
                }
                if (presenter == null){
                    return;
                }
                // Gets both the previous and the new anchor rect; the new one is stored only after
                // the presenter is laid out and told it is shown.
                presenter.layoutAnchored(anchorRect, rect);
                presenter.onShown();
                anchorRect = rect;
            }
        });
    }

    /**
     * True only when a presenter exists and reports itself modal.
     */
    public boolean isAssistReady() {
        return presenter != null && presenter.isModal();
    }

    /**
     * Clearing boundFlag lets the next onAnchorBound register the outside-click handler again.
     */
    public void resetFlags() {
        boundFlag = false;
        clearState();
    }

    /**
     * Builds the focus script with JSMaker from the assist identifier and evaluates it in the
     * host's web view.
     */
    private void focusAssistWebView() {
        WebView webView = host.getWebView();
        String scriptName = "javascript:focus";
        String focusScript = JSMaker.getScript(assistInfo.identifier, scriptName);
        webHelper.evaluateScript(webView, focusScript, scriptName);
    }
}
