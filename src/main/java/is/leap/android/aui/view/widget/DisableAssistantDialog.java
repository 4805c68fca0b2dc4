/*
 * Bottom sheet dialog that asks whether to disable the assistant with yes and no buttons, and
 * shows an icon web view above them when icon settings exist. onCreate inflates the layout and
 * adds both buttons to it. It then wires the clicks and a swipe, fades the background in and
 * slides the frame up. A click, the swipe or dismiss() each run a 200 ms fade and slide-out, and
 * the end of that animation closes the dialog through dismissNow. The listener hears visibility
 * true in show() and false at that end, plus a click event carrying true for yes and false for no.
 */
package is.leap.android.aui.view.widget;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import is.leap.android.aui.AuiEnvironment;
import is.leap.android.aui.R;
import is.leap.android.aui.config.AssistantSettings;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.f.WebContentView;
import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.ui.assist.view.DraggableLayout;
import is.leap.android.core.data.model.IconSetting;

public class DisableAssistantDialog extends Dialog implements DraggableLayout.SwipeActionListener, View.OnClickListener {

    /**
     * Assigned in onCreate; dismiss, fadeBackground and slideUpFrame all use them, so they must
     * not run before onCreate.
     */
    private View fadeView;
    private LinearLayout frame;
    private FrameLayout root;
    private final DisableAssistantListener listener;

    public DisableAssistantDialog(Context context, DisableAssistantListener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.listener = listener;
    }

    public static DisableAssistantListener getListener(DisableAssistantDialog disableAssistantDialog) {
        return disableAssistantDialog.listener;
    }

    /**
     * Used by the dismiss animation's end listener to close the dialog without starting the
     * animation again.
     */
    public static void dismissFromInner(DisableAssistantDialog disableAssistantDialog) {
        disableAssistantDialog.dismissNow();
    }


    public interface DisableAssistantListener {
        void onEvent(String eventName, boolean isClicked);
    }
    private void disableOutsideCancel() {
        setCanceledOnTouchOutside(false);
    }

    /**
     * Animates to 0.75 alpha over 400 ms, and skips the animation when the view already has that
     * alpha.
     */
    private void fadeBackground() {
        if (fadeView.getAlpha() != 0.75f)
            fadeView.animate().alpha(0.75f).setDuration(400).start();
    }

    /**
     * The window fills the screen and its content is anchored to the bottom edge.
     */
    private void configureWindow() {
        getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    private void slideUpFrame() {
        final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.leap_slide_up);
        frame.startAnimation(animation);
    }

    /**
     * Closes at once through Dialog.dismiss, bypassing the animated dismiss override and its
     * visibility event.
     */
    public void dismissNow() {
        super.dismiss();
    }

    @Override
    public void onSwipe(int direction) {
        // Only direction 1, the direction set in onCreate's swipe params, closes the dialog; any
        // other direction is ignored.
        if (direction == 1) {
            dismiss();
        }
    }

    /**
     * Builds a centred wrap-content label with the given view id and string. onCreate finds these
     * ids to attach the click listener, so the text view, not the rounded frame around it, takes
     * the clicks.
     */
    private TextView createButton(Context context, Resources res, int id, int resourceId) {
        TextView wrapper = new TextView(context);
        wrapper.setId(id);
        FrameLayout.LayoutParams wrapperParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapperParams.gravity = Gravity.CENTER;
        wrapper.setLayoutParams(wrapperParams);
        CharSequence text = res.getText(resourceId);
        wrapper.setText(text);
        wrapper.setTextColor(res.getColor(R.color.leap_393939));
        wrapper.setTextSize(16);
        return wrapper;
    }

    /**
     * Needs root to be inflated first, since it looks up yes_no_layout inside it. It adds the no
     * button and then the yes button, each a 100 by 40 dp rounded frame with a transparent fill
     * and a 2 dp border, so no comes first in the row.
     */
    public void addButtons(Context context) {
        LinearLayout buttonsLayout = root.findViewById(R.id.yes_no_layout);

        AuiEnvironment env = AuiEnvironment.getInstance();
        Context applicationContext = env.getContext();
        Resources res = env.getResources();

        // add no button
        float buttonWidth = 100f;
        int transparentColor = res.getColor(android.R.color.transparent);
        int borderColor = res.getColor(R.color.leap_disable_assistant_btn_border);
        int borderWidth = ViewUtils.dpToPx(context, 2f);
        RoundedFrameLayout button;

        button = new RoundedFrameLayout(applicationContext, (int)buttonWidth, 40, 1, transparentColor, borderColor, borderWidth);
        TextView wrapper = createButton(context, res, R.id.leap_txt_no_wrapper, R.string.no);
        button.addView(wrapper);
        buttonsLayout.addView(button);

        // add yes button
        button = new RoundedFrameLayout(applicationContext, (int)buttonWidth, 40, 1, transparentColor, borderColor, borderWidth);
        wrapper = createButton(context, res, R.id.leap_txt_yes_wrapper, R.string.yes);
        button.addView(wrapper);
        buttonsLayout.addView(button);

        // Read after addView, so these are the params the row holds for the yes button; the 20 dp
        // start margin spaces it from the no button.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        params.setMarginStart(ViewUtils.dpToPx(context, 20f));
        button.setLayoutParams(params);
    }

    @Override
    public void dismiss() {
        // The frame moves down by its own current height while fading out, so it leaves the
        // screen. The real close and the visibility-false event wait for the animation end.
        fadeView.animate().alpha(0).setDuration(200).start();
        frame.animate().translationY(frame.getHeight()).setDuration(200)
                .alpha(0)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        dismissFromInner(DisableAssistantDialog.this);
                        listener.onEvent("disableAssistantVisible", false);
                    }
                })
                .start();
    }

    @Override
    public void onClick(View v) {
        // Reports the choice before the animated dismiss. A click on any other view still
        // dismisses, but sends no click event.
        if (v.getId() == R.id.leap_txt_yes_wrapper) {
            listener.onEvent("disableAssistantClickEvent", true);
        } else if (v.getId() == R.id.leap_txt_no_wrapper) {
            listener.onEvent("disableAssistantClickEvent", false);
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The buttons are added to the inflated tree before it becomes the content view, so the
        // later findViewById calls for their ids reach them.
        root = (FrameLayout) AuiEnvironment.getInstance().inflate(R.layout.leap_disable_dialog);
        Context context = root.getContext();
        addButtons(context);
        setContentView(root);
        fadeView = findViewById(R.id.fade_view);
        frame = findViewById(R.id.frame);

        IconSetting iconSetting = AssistantSettings.iconSetting;
        // With no icon settings only the icon is left out; the buttons, swipe and animations
        // are set up all the same.
        if (iconSetting != null) {
            WebContentView contentView = WebContentView.createSmall(context);
            // Index 0 places the icon before the frame's existing children; the LinearLayout
            // params cast holds because frame is a LinearLayout.
            frame.addView(contentView, 0);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
            params.gravity = Gravity.CENTER;
            params.topMargin = ViewUtils.dpToPx(context, 28f);
            contentView.setLayoutParams(params);
            contentView.load(iconSetting.bgColor, iconSetting.htmlUrl, iconSetting.contentUrls);
        }

        findViewById(R.id.leap_txt_yes_wrapper).setOnClickListener(this);
        findViewById(R.id.leap_txt_no_wrapper).setOnClickListener(this);

        DraggableLayout draggableLayout = findViewById(R.id.draggableLayout);
        DraggableLayout.SwipeParams swipeParams = new DraggableLayout.SwipeParams();
        // Matches the single direction that onSwipe acts on.
        swipeParams.direction = 1;
        draggableLayout.setParams(swipeParams);
        draggableLayout.setSwipeActionListener(this);

        // Runs after the content is set, so the fade and slide start on views that are already in
        // the window.
        configureWindow();
        disableOutsideCancel();
        fadeBackground();
        slideUpFrame();
    }

    @Override
    public void show() {
        super.show();
        // Fires after super.show, which runs onCreate on the first show, so the views exist when
        // listeners hear of it.
        listener.onEvent("disableAssistantVisible", true);
    }
}
