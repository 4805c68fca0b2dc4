/*
 * Wraps an inflated arrow layout as a 50dp by 50dp tappable image, kept under a weakly held parent
 * group; on creation it is hidden and attached at once. Callers pick the image with setArrowImage
 * and the reported value with setDirection. They place the arrow over a target rectangle with
 * updatePosition, then toggle it with show and hide, and each tap passes the last set direction to
 * the listener.
 */
package is.leap.android.aui.ui.assist.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import is.leap.android.aui.R;
import is.leap.android.aui.AuiEnvironment;
import is.leap.android.aui.config.AssistantSettings;
import is.leap.android.aui.util.ViewUtils;

import java.lang.ref.WeakReference;

public class ArrowView {
    /**
     * Weak so this object does not keep the parent group alive; once the parent is collected,
     * attach adds nothing.
     */
    private WeakReference<ViewGroup> parentRef;
    private View rootView;
    private ImageView arrowImage;
    private int direction;
    private final ArrowClickListener listener;

    private int arrowWidth;
    private int arrowHeight;
    private final boolean alignEnd;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reports the value last given to setDirection, which setArrowImage does not change.
            listener.onArrowClicked(direction);
        }
    };

    public ArrowView(View parent, boolean alignEnd, final ArrowClickListener listener) {
        this.alignEnd = alignEnd;
        this.listener = listener;
        this.init(parent);
    }


    private void removeFromParent(View view) {
        if (view != null && view.getParent() != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }
    }

    /**
     * Only 2 maps to the up image and 3 to the down image; any other value yields null.
     */
    private String arrowResourceName(int direction) {
        String resource = null;
        if (direction == 2) {
            resource = AssistantSettings.getImageSource("arrowUp");
        } else if (direction == 3) {
            resource = AssistantSettings.getImageSource("arrowDown");
        }
        return resource;
    }

    private ViewGroup getParentView() {
        return this.parentRef == null ? null : parentRef.get();
    }

    public void attach() {
        // Detaching first lets repeated attach calls move the view rather than add a view that
        // already has a parent, which ViewGroup.addView rejects.
        removeFromParent(rootView);
        ViewGroup parent = getParentView();
        if (parent != null) {
            parent.addView(this.rootView);
        }
    }

    /**
     * Anchors the arrow at the bottom-start corner. Its bottom edge meets rect.bottom, and its
     * left edge lines up with rect.left, or its right edge with rect.right when alignEnd is set.
     * The cast requires FrameLayout layout params, as given when the parent is a FrameLayout.
     */
    public void updatePosition(final Rect rect) {
        rootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), 0);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        layoutParams.width = arrowWidth;
        layoutParams.height = arrowHeight;

        // For example, a 1920px screen and rect.bottom 1500 give a bottom margin of 420.
        int bottomMargin = AssistantSettings.screenHeight - rect.bottom;
        if (layoutParams.bottomMargin != bottomMargin) {
            layoutParams.bottomMargin = bottomMargin;
        }

        if (!alignEnd) {
            if (layoutParams.leftMargin != rect.left) {
                layoutParams.leftMargin = rect.left;
            }
        } else {
            // For example, with a 150px arrow (50dp at density 3) and rect.right 600, leftMargin
            // becomes 450.
            int leftMargin = rect.right - layoutParams.width;
            if (layoutParams.leftMargin != leftMargin) {
                layoutParams.leftMargin = leftMargin;
            }
        }
        layoutParams.gravity = Gravity.START | Gravity.BOTTOM;
        rootView.setLayoutParams(layoutParams);
    }

    public void init(View parent) {
        this.parentRef = new WeakReference<>((ViewGroup) parent);
        this.rootView = AuiEnvironment.getInstance().inflate(R.layout.leap_arrow_layout);
        this.arrowImage = rootView.findViewById(R.id.img_arrow);
        this.arrowImage.setOnClickListener(clickListener);
        Context context = parent.getContext();
        this.arrowWidth = ViewUtils.dpToPx(context, 50);
        this.arrowHeight = ViewUtils.dpToPx(context, 50);

        // Starts invisible so the arrow appears only once show is called.
        hide();
        this.attach();
    }

    public void hide() {
        this.rootView.setVisibility(View.INVISIBLE);
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void remove() {
        removeFromParent(rootView);
    }

    public void setArrowImage(int direction) {
        String imageSource = arrowResourceName(direction);
        ViewUtils.loadImage(this.arrowImage, imageSource);
    }

    public void show() {
        this.rootView.setVisibility(View.VISIBLE);
    }

    public interface ArrowClickListener {
        void onArrowClicked(int direction);
    }
}
