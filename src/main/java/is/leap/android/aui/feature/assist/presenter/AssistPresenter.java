/*
 * Holds the state and behaviour the assist presenters share: the bound assist info, the icon
 * setting, the callbacks, the executors and a weak reference to the host activity. bindAssistInfo
 * drives subclass setup by calling onTypeChanged (modal presenters only), then applyStyle, then
 * applyDismissAction. Placement runs from layoutAnchored through layoutAnchoredAt, which fills in
 * the bound alignment, to the subclass's applyPosition. The presenter also acts as its page's
 * PageCallback: it answers the page's queries from assistInfo and iconSetting and turns JSON page
 * events into web content actions for the listener. Show and hide go through setShown, and the
 * reported variants wrap the subclass animations with page callback calls.
 */
package is.leap.android.aui.feature.assist.presenter;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.f.i.i.WebContentListener;
import is.leap.android.aui.util.AnimatorUtils;
import is.leap.android.aui.ui.web.AssistStatsReporter;
import is.leap.android.aui.ui.web.PageCallbacks;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.view.widget.ContentView;
import is.leap.android.aui.view.widget.PageCallback;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.ExtraProps;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LayoutInfo;
import is.leap.android.core.data.model.Style;
import is.leap.android.core.data.model.WebContentAction;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AssistPresenter implements PageCallback {

    /**
     * Null until bindAssistInfo runs. getExtraProps and getStyle read it without a null check, so
     * they expect it to be bound first.
     */
    public AssistInfo assistInfo;
    private String name;
    public IconSetting iconSetting;
    public WebContentListener listener;
    /**
     * Told when show and hide animations start and end, and by some subclasses about events; every
     * use in these presenters checks it for null.
     */
    public PageCallbacks actionCallback;
    public AssistStatsReporter viewCallback;
    /**
     * Weak, so the presenter does not keep the activity alive; getContext and getActivity return
     * null once the activity has been collected.
     */
    public WeakReference<Activity> activityRef;
    public AppExecutors executors;
    /**
     * A runnable pending on the main thread that cancelHide removes; cancelHide needs executors to
     * be set whenever this is non-null.
     */
    public Runnable hideRunnable;
    /**
     * animateHideReported sets this to false before the exit runs, so its end listener can tell
     * whether the assist was shown again meanwhile.
     */
    public boolean shown;
    /** the view that shows the assist's page, where the presenter has one */
    protected ContentView page;

    public AssistPresenter(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ExtraProps getExtraProps() {
        return this.assistInfo.extraProps;
    }

    public void setListener(WebContentListener webContentListener) {
        this.listener = webContentListener;
    }

    public void setActionCallback(PageCallbacks pageCallbacks) {
        this.actionCallback = pageCallbacks;
    }

    public void setViewCallback(AssistStatsReporter assistStatsReporter) {
        this.viewCallback = assistStatsReporter;
    }

    public void setExecutors(AppExecutors appExecutors) {
        this.executors = appExecutors;
    }

    public Context getContext() {
        return this.activityRef.get();
    }

    public Activity getActivity() {
        return this.activityRef.get();
    }

    public Style getStyle() {
        // Expects assistInfo to be bound. Returns null when there is no layout info, and a null
        // style is passed on to applyStyle as it is.
        LayoutInfo layoutInfo = this.assistInfo.layoutInfo;
        if (layoutInfo == null) {
            return null;
        }
        return layoutInfo.style;
    }

    private String getAlignment() {
        if (!(this.assistInfo == null || this.assistInfo.layoutInfo == null)) {
            return this.assistInfo.layoutInfo.alignment;
        }
        return null;
    }

    public void bindAssistInfo(AssistInfo assistInfo) {
        // Without layout info nothing happens beyond storing the info. Otherwise modal presenters
        // first get onTypeChanged with the alignment, then every presenter gets applyStyle (which
        // may receive null when no style is set) and applyDismissAction, in that order.
        this.assistInfo = assistInfo;
        if (assistInfo.layoutInfo != null) {
            if (isModal()) {
                onTypeChanged(getAlignment());
            }
            applyStyle(getStyle());
            applyDismissAction(assistInfo.layoutInfo.dismissAction);
        }
    }

    public void setIconSetting(IconSetting iconSetting) {
        this.iconSetting = iconSetting;
    }

    public abstract void onShown();

    public boolean hasPointer() {
        // False for modal presenters and before binding. Otherwise every type except BEACON and
        // LABEL has a pointer, including a null type.
        if (isModal() || this.assistInfo == null) {
            return false;
        }
        String type = this.assistInfo.type;
        return ("BEACON".equals(type) || "LABEL".equals(type)) ? false : true;
    }

    public abstract void setShown(boolean shown);

    public abstract boolean isModal();

    public abstract void updateLayout(Rect rect);

    public void layoutAnchored(Rect safeFrame, Rect anchorRect) {
        layoutAnchoredAt(safeFrame, anchorRect, null);
    }

    public abstract void applyPosition(Rect safeFrame, Rect anchorRect, String alignment);

    public void layoutAnchoredAt(Rect safeFrame, Rect anchorRect, String alignment) {
        // An alignment from the caller wins. Null falls back to the bound layout alignment, which
        // may itself be null when no info or layout is bound.
        if (alignment == null) {
            if (!(this.assistInfo == null || this.assistInfo.layoutInfo == null)) {
                alignment = this.assistInfo.layoutInfo.alignment;
            }
        }
        applyPosition(safeFrame, anchorRect, alignment);
    }

    public boolean isIconEnabled() {
        return this.iconSetting != null && this.iconSetting.isEnable();
    }

    public boolean isIconLeftAligned() {
        return this.iconSetting != null && this.iconSetting.leftAlign;
    }

    /**
     * No-op hook; bindAssistInfo calls it only for modal presenters.
     */
    public void onTypeChanged(String alignment) {

    }

    public abstract void applyStyle(Style style);

    public abstract void applyDismissAction(DismissAction dismissAction);

    public abstract void release();

    /**
     * Loads the URL with its content file map into the page view; does nothing when this presenter
     * has no page.
     */
    public void handleEvent(String htmlUrl, Map<String, String> contentFileUriMap) {
        if (page != null) {
            page.loadUrl(htmlUrl, contentFileUriMap);
        }
    }

    /**
     * The view added to the host root, for the presenters that add one.
     */
    public View getView() {
        return null;
    }

    public float resolveCornerRadius(Style style, int defaultDp) {
        // -1 marks an unset value; the given default is used instead
        float radius = style == null ? -1.0f : style.cornerRadius;
        // For example, a null style with defaultDp 8 converts 8 dp, while a cornerRadius of 12
        // converts 12 dp.
        return ViewUtils.dpToPx(getContext(), radius == -1.0f ? defaultDp : radius);
    }

    public float resolveElevation(Style style, int defaultDp) {
        // -1 marks an unset value; the given default is used instead
        float elevation = style == null ? -1.0f : style.elevation;
        // Same rule as the corner radius: an elevation of 4 converts 4 dp, while -1 or a null
        // style converts defaultDp.
        return ViewUtils.dpToPx(getContext(), elevation == -1.0f ? defaultDp : elevation);
    }

    public boolean isHighlightAnchor() {
        return this.assistInfo != null && this.assistInfo.highlightAnchor;
    }

    public void animateHide(AnimationEndListener endListener) {
        // Fades whatever getView returns from its current alpha to 0. The base getView returns
        // null, so this needs a subclass that supplies a view or overrides this method.
        View view = getView();
        AnimatorUtils.alphaAnimator(view, view.getAlpha(), 0f, 150, null, 0, endListener).start();
    }

    public void cancelHide() {
        if (this.hideRunnable != null) {
            this.executors.mainThread().removeCallbacks(this.hideRunnable);
            // Clearing the field after removal makes a second call a no-op.
            this.hideRunnable = null;
        }
    }

    public void show() {
        // show and hide only forward to setShown, so each subclass's setShown decides what showing
        // means.
        setShown(true);
    }

    /**
     * A no-op here, so animateShowReported reaches onClear only through subclasses whose
     * animateShow runs the listener.
     */
    public void animateShow(AnimationEndListener endListener) {

    }

    /**
     * Animates the view in, telling the page callbacks when the animation starts (onHide) and
     * when it ends (onClear).
     */
    protected void animateShowReported() {
        if (actionCallback != null) {
            actionCallback.onHide();
        }
        animateShow(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (actionCallback != null) {
                    actionCallback.onClear();
                }
            }
        });
    }

    /**
     * Plays the exit and reports it: onShow as it starts, onReset as it ends, when the view (if
     * given) is hidden unless shown again meanwhile.
     */
    protected void animateHideReported(final View view) {
        shown = false;
        if (actionCallback != null) {
            actionCallback.onShow();
        }
        animateHide(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!shown && view != null) {
                    view.setVisibility(View.INVISIBLE);
                    // Alpha goes back to 1 after hiding so the next show does not start from the
                    // faded-out value.
                    view.setAlpha(1f);
                }
                if (actionCallback != null) {
                    actionCallback.onReset();
                }
            }
        });
    }

    /**
     * Adds the view to the host root, once, so its FrameLayout params exist before any placement.
     */
    protected static void addToRoot(View view, View root) {
        // Returns early for a null view or root, and for a view that already has a parent, so
        // repeated calls add the view once. root must be a ViewGroup or the cast below fails.
        if (view == null || root == null || view.getParent() != null) {
            return;
        }
        // A view that already has params keeps its own; only a view without any gets wrap-content
        // FrameLayout params.
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ((ViewGroup) root).addView(view);
    }

    /**
     * Takes the view off the window it was added to, if any.
     */
    protected static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void hide() {
        setShown(false);
    }

    // The page of the assist talks to its presenter through these (see ContentView).

    @Override
    public void onResize(int width, int height) {
    }

    @Override
    public String getBgColor() {
        // Pages take their background from the icon setting, or get null when none was set.
        return iconSetting == null ? null : iconSetting.bgColor;
    }

    /**
     * A page message carrying a JSON action is handed on as a web content action.
     */
    @Override
    public void onPageEvent(String event, Object data) {
        // Data that is not a JSONObject, or a missing listener, drops the event without notice.
        if (listener != null && data instanceof JSONObject) {
            listener.onWebContentAction(WebContentAction.build((JSONObject) data));
        }
    }

    @Override
    public void onMove(int dx, int dy) {
    }

    @Override
    public boolean isReady() {
        // The page counts as ready as soon as an assist info is bound.
        return assistInfo != null;
    }

    @Override
    public String getHtmlUrl() {
        // Null before binding; otherwise the stored URL goes through AssistInfo.getHtmlUrl.
        return assistInfo == null ? null : AssistInfo.getHtmlUrl(assistInfo.htmlUrl);
    }

    @Override
    public String getLanguageJson() {
        // No language JSON is supplied at this level.
        return null;
    }

    @Override
    public String getContentUrls() {
        if (assistInfo == null || assistInfo.contentUrls == null) {
            return null;
        }
        // The URLs are serialised as JSON array text, for example ["a.png","b.png"].
        return new JSONArray(assistInfo.contentUrls).toString();
    }
}
