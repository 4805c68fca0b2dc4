/*
 * Shows an in-app notification: a rounded card holding the page content, inside a draggable layout
 * that slides in from the top or bottom edge and can be swiped away. When the icon setting is
 * enabled, a small web content view sits beside the card and fades in once the slide ends.
 * onTypeChanged must run before onResize, because onResize builds the swipe parameters and places
 * the web content from the stored position. A finished swipe or a hide animation reports the
 * "NOTIFICATION" event to the action callback.
 */
package is.leap.android.aui.feature.assist.presenter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.AuiEnvironment;
import is.leap.android.aui.R;
import is.leap.android.aui.f.WebContentView;
import is.leap.android.aui.view.widget.ContentView;
import is.leap.android.aui.overlay.content.card.RoundedCardView;
import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.util.AnimatorUtils;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.ui.assist.view.DraggableLayout;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Style;

public class InAppNotificationPresenter extends BaseOverlayPresenter implements DraggableLayout.CompletionListener, DraggableLayout.SwipeActionListener {

    /**
     * Root view returned by getView. This presenter listens to it for swipes and for completed
     * drags.
     */
    private DraggableLayout layout;

    private FrameLayout wrapper;

    private RoundedCardView cardView;

    private WebContentView webContent;

    /**
     * Set only by onTypeChanged, which turns null into "top". Any value other than "top" is
     * treated as bottom when the layout is placed.
     */
    private String position;

    /**
     * Field initializers run after the base constructor returns, so getContext() can be used here.
     * This value is used as the swipe edges, the padding on every side, and the slide distance.
     */
    private final int margin = ViewUtils.dpToPx(getContext(), 16);

    public InAppNotificationPresenter(Activity activity, View anchor, String source) {
        super(activity, anchor);
        init(activity, source);
    }

    private void initContent() {
        webContent.applyElevation();
    }

    private void resetContent() {
        webContent.reset();
    }

    // Places the web content beyond the notification card, on the side given by the position.
    private void updateLayoutPosition(int height) {
        if(!isIconEnabled())
            return;

        resetContent();

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webContent.getLayoutParams();
        layoutParams.gravity = isIconLeftAligned() ? Gravity.START : Gravity.END;
        int topMargin = ViewUtils.dpToPx(getContext(), 12);
        // With a card height of 100 px and 12 dp becoming 24 px at 2x density, the web content's
        // margin from the chosen edge is 124 px, which puts it just past the card.
        if("top".equals(position)){
            layoutParams.gravity |= Gravity.TOP;
            layoutParams.topMargin = height + topMargin;
        } else {
            layoutParams.gravity |= Gravity.BOTTOM;
            layoutParams.bottomMargin = height + topMargin;
        }
        webContent.setLayoutParams(layoutParams);
    }

    private DraggableLayout.SwipeParams buildSwipeParams(String position) {
        int direction;
        DraggableLayout.SwipeParams params = new DraggableLayout.SwipeParams();
        params.horizontalEdge = margin;
        params.verticalEdge = margin;
        // Only "top" (direction 0) and "bottom" (direction 1) set a direction. For any other
        // string, direction keeps the value that SwipeParams starts with.
        switch (position) {
            case "top":
                direction = 0;
                params.direction = direction;
                break;
            case "bottom":
                direction = 1;
                params.direction = direction;
                break;
        }
        return params;
    }

    @Override
    public void onSwipe(int direction) {
        // The layout reports the swipe, and this presenter hands the same direction back to it to
        // slide the view off screen.
        layout.slideOut(direction);
    }

    public void init(Activity activity, String source) {
        // The listeners are registered before anything else, so drags and completions on the
        // inflated layout come back to onSwipe and onComplete.
        layout = (DraggableLayout) AuiEnvironment.getInstance().inflate(R.layout.leap_layout_in_app_notification);
        layout.setCompletionListener(this);
        layout.setSwipeActionListener(this);

        // The source tag is put on the root layout, not on the card.
        ViewUtils.setViewTag(layout, source);
        wrapper = layout.findViewById(R.id.layout_notification_wrapper);
        createViews(getContext());
        initContent();
        hideViews();
        setShown(false);
        applyDefaults();
    }

    public void createViews(Context context) {
        cardView = new RoundedCardView(context);
        wrapper.addView(cardView);
        ContentView contentView = new ContentView(context);
        // The page shows on the card.
        cardView.addView(contentView);
        attachContentView(contentView);
        webContent = WebContentView.createSmall(context);
        wrapper.addView(webContent);
    }

    @Override
    public void animateShow(final AnimationEndListener listener) {
        layout.setVisibility(View.INVISIBLE);
        LinearInterpolator interpolator = new LinearInterpolator();

        // The slide starts one margin away from the final spot, on the side of the anchored edge.
        // At 16 dp = 32 px, a top notification starts at -32 and a bottom one at +32, and both end
        // at 0.
        int fromYValue = margin;
        if("top".equals(position))
            fromYValue = -fromYValue;

        ObjectAnimator moveUp = AnimatorUtils.translationYAnimator(layout, 200, interpolator, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The layout stays invisible until the slide ends and only becomes visible here.
                layout.setVisibility(View.VISIBLE);
                // Without an icon no fade follows, so the slide's end is the caller's end.
                if(!isIconEnabled() && listener != null)
                    listener.onAnimationEnd(animation);

            }
        }, fromYValue, 0);

        if(!isIconEnabled()){
            moveUp.start();
            return;
        }

        ObjectAnimator webFade = AnimatorUtils.alphaAnimator(webContent, 0, 1, 40, interpolator, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The web content is reset once it is fully faded in.
                clearContent(InAppNotificationPresenter.this);
                if(listener != null)
                    listener.onAnimationEnd(animation);
            }
        });
        // With an icon, the notification slides in first. The web content fades in only after that
        // slide ends, and its fade's end is the caller's.
        AnimatorSet set = new AnimatorSet();
        set.play(webFade).after(moveUp);
        set.start();
    }

    public static void clearContent(InAppNotificationPresenter inAppNotificationPresenter) {
        inAppNotificationPresenter.resetContent();
    }

    @Override
    public void applyDismissAction(DismissAction dismissAction) {
        // Do nothing
    }

    @Override
    public void setIconSetting(IconSetting iconSetting) {
        super.setIconSetting(iconSetting);
        // Only an enabled icon shows.
        if (!isIconEnabled()) {
            webContent.setVisibility(View.GONE);
            return;
        }
        webContent.load(iconSetting.bgColor, iconSetting.htmlUrl, iconSetting.contentUrls);
    }

    @Override
    public void applyStyle(Style style) {
        if(style == null)
            return;

        super.applyStyle(style);

        // The 8 passed here and for the corner radius differ from the values TooltipPresenter
        // passes (0 and 4).
        float elevation = resolveElevation(style ,8);
        cardView.setElevation(elevation);

        float cornerRadius = resolveCornerRadius(style, 8);
        cardView.setCornerRadius(cornerRadius);
    }

    @Override
    public void onTypeChanged(String position) {
        this.position = position == null ? "top" : position;

        FrameLayout.LayoutParams backgroundParams = (FrameLayout.LayoutParams) cardView.getLayoutParams();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
        // Both the card and the outer layout get the same vertical gravity. This way the card sits
        // on the anchored edge inside a layout that is itself pinned to that edge.
        int gravity = "top".equals(this.position) ? Gravity.TOP : Gravity.BOTTOM;
        backgroundParams.gravity = gravity;
        layoutParams.gravity = gravity;

        cardView.setLayoutParams(backgroundParams);
        layout.setLayoutParams(layoutParams);
    }

    @Override
    public void animateHide(final AnimationEndListener listener) {
        // The alpha fade is started right away. The notification event and the caller's listener
        // both wait until the fade ends.
        ObjectAnimator fadeOut = AnimatorUtils.alphaAnimator(layout, 1, 0, 0, null, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if(actionCallback != null)
                    actionCallback.onEvent("NOTIFICATION");
                if(listener != null)
                    listener.onAnimationEnd(animation);
            }
        });
        fadeOut.start();
    }

    @Override
    public void onComplete() {
        // Reached when a drag finishes. The layout is hidden first, then the dismissal is reported
        // as an opt-out by swipe, then the same "NOTIFICATION" event that animateHide sends is
        // fired.
        hideLayout();

        if(listener != null)
            listener.onUserAction("optOutClick", "swipeToDismiss");

        if(actionCallback != null)
            actionCallback.onEvent("NOTIFICATION");
    }

    @Override
    public void onResize(int width, int height) {


        FrameLayout.LayoutParams backgroundLayoutParams = (FrameLayout.LayoutParams) cardView.getLayoutParams();
        // Only the card takes the measured height. The outer layout wraps it plus the padding set
        // below.
        backgroundLayoutParams.height = height;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        cardView.setLayoutParams(backgroundLayoutParams);
        layout.setLayoutParams(layoutParams);

        DraggableLayout.SwipeParams params = buildSwipeParams(position);
        layout.setParams(params);
        layout.setPadding(margin, margin, margin, margin);
        updateLayoutPosition(height);
    }

    @Override
    public void hideLayout() {
        super.hideLayout();

        layout.setVisibility(View.GONE);
    }

    @Override
    public boolean isSwipeable() {
        return true;
    }

    @Override
    public void onShow() {
        super.onShow();

        // The view is only made visible when the base class still counts it as shown after its own
        // onShow.
        if(!shown)
            return;

        layout.setVisibility(View.VISIBLE);
    }

    @Override
    public View getView() {
        return layout;
    }
}
