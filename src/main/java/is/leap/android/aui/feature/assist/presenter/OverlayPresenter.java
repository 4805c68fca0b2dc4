/*
 * Presents a modal overlay: a full-screen container holding a content view, both sized to match
 * their parent. Construction builds and attaches the views, hides them, applies defaults and a
 * null style, then installs a touch listener that passes events on to the sibling views. The
 * content view's size follows the page's resize requests.
 */
package is.leap.android.aui.feature.assist.presenter;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.view.widget.ContentView;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.DismissAction;

public class OverlayPresenter extends BaseOverlayPresenter {
    public ContentView contentView;
    public FrameLayout container;


    @Override
    public void applyDismissAction(DismissAction dismissAction) {

    }

    public void setupTouchForwarding() {
        // Passes touches on to the sibling views lying under the container
        View.OnTouchListener touchForwarder = new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                // Each child of the touched view's parent, other than container, receives the
                // event, and the touch is reported as handled; a view without a parent leaves the
                // event unhandled.
                ViewGroup viewGroup = (ViewGroup) view.getParent();
                if (viewGroup == null) {
                    return false;
                }
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View childAt = ((ViewGroup) view.getParent()).getChildAt(i);
                    if (childAt != OverlayPresenter.this.container) {
                        childAt.dispatchTouchEvent(motionEvent);
                    }
                }
                return true;
            }
        };
        this.container.setOnTouchListener(touchForwarder);
        this.contentView.setOnTouchListener(touchForwarder);
    }

    public void initView(Activity activity, String accessibilityText) {
        this.container = new FrameLayout(activity);
        this.contentView = new ContentView(activity);
        // Container and content view share this one params object, so a change made through either
        // affects both.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.container.setLayoutParams(layoutParams);
        this.contentView.setLayoutParams(layoutParams);
        this.container.addView(this.contentView);
        ViewUtils.setViewTag(this.container, accessibilityText);
        attachContentView(this.contentView);
        // The views start hidden and unshown until a later show.
        hideViews();
        setShown(false);
        applyDefaults();
        applyStyle(null);
        setupTouchForwarding();
    }

    @Override
    public View getView() {
        return this.container;
    }

    public OverlayPresenter(Activity activity, View view, String accessibilityText) {
        super(activity, view);
        initView(activity, accessibilityText);
        this.contentView.setShadowEnabled(false);
        this.contentView.setBorderEnabled(false);
    }

    @Override
    public void animateShow(AnimationEndListener animationEndListener) {

    }

    @Override
    public void onResize(int width, int height) {
        AssistInfo assistInfo = this.assistInfo;
        // Hardware layering is turned on only when the bound info asks for it, and nothing here
        // turns it back off.
        if (assistInfo != null && assistInfo.enableHardwareAcceleration) {
            this.contentView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        this.contentView.setSize(width, height);
    }

    @Override
    public boolean isModal() {
        // Being modal makes hasPointer return false and makes bindAssistInfo call onTypeChanged.
        return true;
    }
}
