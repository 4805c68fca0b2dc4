/*
 * Builds a full-window modal popup: a transparent dialog whose root frame holds a centered rounded
 * card wrapping the page content, plus a small web icon view layered on the same root. The
 * constructor runs setup, which creates the views, starts icon loading, shows the dialog and then
 * hides its views, so nothing is seen until onShown runs the subclass's animateShow through
 * startEnterAnimation. updateAnchorRect reads the card's screen bounds after layout and hands them
 * to the subclass's updateLayout to place the icon. dismissDialog either plays animateHide and
 * dismisses the window when it ends, or dismisses at once.
 */
package is.leap.android.aui.feature.assist.presenter;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import is.leap.android.aui.R;
import is.leap.android.aui.AuiEnvironment;
import is.leap.android.aui.f.WebContentView;
import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.view.widget.ContentView;
import is.leap.android.aui.overlay.content.card.RoundedCardView;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.ui.assist.view.TransparentDialog;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LayoutInfo;
import is.leap.android.core.data.model.Style;
import is.leap.android.core.util.AppUtils;

/**
 * Subclasses provide animateShow, animateHide and updateLayout, which this class calls from its
 * enter, dismiss and anchor paths.
 */
public abstract class BasePopupDialog extends PopupBase implements View.OnClickListener {
    /**
     * Created in setup and kept for the popup's lifetime; dismissDialog and onShown check it for
     * null before use.
     */
    public TransparentDialog dialogWindow;

    // Root elements
    public FrameLayout rootLayout;
    public ContentView pageView;
    public RoundedCardView cardContainer;

    public WebContentView iconView;

    /**
     * Because setup runs inside this constructor, the dialog is already shown with hidden views
     * before any subclass constructor body runs, so subclasses adjust pageView and cardContainer
     * afterwards.
     */
    public BasePopupDialog(Activity activity, String accessibilityText) {
        super(activity);

        setup(activity, accessibilityText);
    }

    /**
     * Called first from setup; every other method assumes these fields are non-null. iconView is
     * added after the card, so the root draws it above the card.
     */
    public void createViews(Context context) {
        // Root layout that will hold all content
        rootLayout = new FrameLayout(context);
        rootLayout.setId(R.id.leap_dialog_root);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        cardContainer = new RoundedCardView(context);
        pageView = new ContentView(context);
        cardContainer.addView(pageView);

        // Adds card container to root layout
        rootLayout.addView(cardContainer);

        // Positions card in center of root layout
        FrameLayout.LayoutParams cardParams =
                (FrameLayout.LayoutParams) cardContainer.getLayoutParams();
        // After addView the FrameLayout root holds the card's params as FrameLayout.LayoutParams,
        // which makes the cast above valid.
        cardParams.gravity = Gravity.CENTER;
        cardContainer.setLayoutParams(cardParams);

        iconView = WebContentView.createSmall(context);
        rootLayout.addView(iconView);
    }

    @Override
    public void applyDismissAction(DismissAction dismissAction) {
        // A null action adds no outside-click handling; only outsideClick wires the root to
        // onClick, so taps on the area around the card reach onClick only when requested.
        if(dismissAction == null) {
            return;
        }

        if(dismissAction.outsideClick) {
            rootLayout.setOnClickListener(this);
        }
    }

    @Override
    public void setIconSetting(IconSetting iconSetting) {
        super.setIconSetting(iconSetting);
        // Only an enabled icon shows (bringContentToFront shows it with the popup).
        if (!isIconEnabled()) {
            iconView.setVisibility(View.GONE);
            return;
        }

        // Sets icon data
        iconView.load(
                iconSetting.bgColor,
                iconSetting.htmlUrl,
                iconSetting.contentUrls
        );
    }

    @Override
    public void applyStyle(Style style) {
        // A null style returns before super.applyStyle, so nothing changes.
        if(style == null) {
            return;
        }

        super.applyStyle(style);

        // Apply elevation
        float elevation = resolveElevation(style, 8);
        cardContainer.setElevation(elevation);

        // Apply corner radius
        float cornerRadius = resolveCornerRadius(style, 14);
        cardContainer.setCornerRadius(cornerRadius);

        // Applies background color and opacity
        rootLayout.setBackgroundColor(getBackgroundColor(style));

        // setBackgroundColor must run first so the root has a background drawable whose alpha can
        // be set.
        Drawable background = rootLayout.getBackground();
        // style.alpha is scaled to 0-255 and truncated, e.g. 0.5 gives (int) 127.5 = 127.
        int alpha = (int) (style.alpha * 255);
        background.setAlpha(alpha);
    }

    @Override
    public void onTypeChanged(String alignment) {
        // Aligns the whole dialog window
        int gravity = LayoutInfo.getAlignment(alignment);

        // The base aligns the entire dialog window, not the card; a dialog with no window yet is
        // skipped.
        Window window = dialogWindow.getWindow();
        if(window == null) {
            return;
        }
        window.setGravity(gravity);
    }

    /**
     * Left empty here; placement comes from gravity in onTypeChanged and from updateLayout.
     */
    @Override
    public void applyPosition(Rect safeFrame, Rect anchorRect, String alignment) {
    }

    @Override
    public void dismissDialog(boolean animate) {
        if(dialogWindow == null || !dialogWindow.isShowing()) {
            return;
        }

        // The animated path dismisses the window and calls onReset only in animateHide's end
        // callback; the immediate path fires neither callback.
        if(animate) {
            if(actionCallback != null) {
                actionCallback.onShow();
            }

            // Animate out before dismissing window
            animateHide(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    dialogWindow.dismiss();

                    if(actionCallback != null) {
                        actionCallback.onReset();
                    }
                }
            });
        }
        else {
            // Dismiss window immediately
            dialogWindow.dismiss();
        }
    }

    /**
     * Order matters: views must exist before prepareContent and the tag, the root becomes the
     * dialog content before applyContent fills pageView, and hideViews runs after show so the
     * window is up but blank until onShown animates it in.
     */
    public void setup(Activity activity, String accessibilityText) {
        createViews(getContext());

        ViewUtils.setViewTag(cardContainer, accessibilityText);

        prepareContent();

        // Creates modal dialog window
        dialogWindow = new TransparentDialog(activity);
        dialogWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogWindow.setContentView(rootLayout);

        applyContent(pageView);

        dialogWindow.show();

        // Hides popup UI until the enter animation shows it
        hideViews();

        clearContentClickListener();
    }

    /**
     * Starts loading the content view
     */
    private void prepareContent() {
        iconView.loadHtml();
    }

    /**
     * Hides popup UI until the enter animation shows it
     */
    private void hideViews() {
        rootLayout.setVisibility(View.INVISIBLE);
        cardContainer.setVisibility(View.INVISIBLE);
        pageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Performs transition in animation
     */
    private void startEnterAnimation() {
        if (actionCallback != null) {
            actionCallback.onHide();
        }

        // Runs the subclass's animateShow; the decor root reaches viewCallback only after that
        // animation has ended and the views are in place.
        animateShow(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if(actionCallback != null) {
                    actionCallback.onClear();
                }

                // A dialog without a window at this point skips the view callback.
                Window window = dialogWindow.getWindow();
                if(window == null) {
                    return;
                }
                // Tracks all views in the dialog after the animation is complete
                if (viewCallback != null) {
                    viewCallback.onContentAttached((ViewGroup) window.getDecorView().getRootView());
                }
            }
        });
    }

    /**
     * Used by both applyStyle and onShown, so the root background and the status bar get the same
     * color; any exception from parsing, including one for a malformed string, falls back to the
     * light overlay resource color.
     */
    private int getBackgroundColor(Style style) {
        try {
            return Color.parseColor(style.bgColor);
        }
        catch (Exception e) {
            return AuiEnvironment.getInstance().getResources().getColor(R.color.leap_overlay_bg_extra_light);
        }
    }

    /**
     * Removes content click listener
     */
    private void clearContentClickListener() {
        iconView.setOnClickListener(null);
    }

    /**
     * A radius of half the width makes a square icon round, e.g. 96 by 96 px gives radius 48.
     */
    public void setContentSize(int width, int height) {
        ViewGroup.LayoutParams params = iconView.getLayoutParams();
        params.width = width;
        params.height = height;

        iconView.setLayoutParams(params);
        iconView.setCornerRadius(width / 2);
    }

    @Override
    public void onClick(View v) {
        // Only the root's own id counts, since applyDismissAction attaches this listener to the
        // root alone; the stop is then reported to listener as an outside click.
        if(v.getId() == R.id.leap_dialog_root) {
            super.onStop();

            if(listener != null) {
                listener.onUserAction("optOutClick", "outsideClick");
            }
        }
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back dismisses at once, without the hide animation or its callbacks.
        dismissDialog(false);
    }

    @Override
    public void onShown() {
        super.onShown();

        // Skips until isReady, and skips when the root is already visible, so the enter animation
        // plays only while the views are still hidden from setup.
        if(!isReady) {
            return;
        }

        if(dialogWindow == null || rootLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        // The status bar takes the current style's parsed background color before the enter
        // animation starts.
        dialogWindow.setStatusBarColor(getBackgroundColor(getStyle()));

        startEnterAnimation();
    }

    /**
     * Reveals what hideViews hid; it is separate from showRootLayout because the drawer reveals
     * the card only after its root fade ends.
     */
    public void showCardContainer() {
        cardContainer.setVisibility(View.VISIBLE);
        pageView.setVisibility(View.VISIBLE);
    }

    public void showRootLayout() {
        rootLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Restarts the icon with reset and raises it above the card within the root.
     */
    public void bringContentToFront() {
        iconView.reset();
        iconView.bringToFront();
    }

    /**
     * Posting defers the bounds read until the card has been laid out at its new gravity, so
     * updateLayout gets the card's current screen rect; with the icon disabled there is nothing to
     * place.
     */
    public void updateAnchorRect() {
        if (!isIconEnabled()) {
            return;
        }

        // Update anchor rect to card's new screen location
        cardContainer.post(new Runnable() {
            @Override
            public void run() {
                Rect updatedAnchorRect = AppUtils.getViewBounds(cardContainer);
                updateLayout(updatedAnchorRect);
            }
        });
    }
}
