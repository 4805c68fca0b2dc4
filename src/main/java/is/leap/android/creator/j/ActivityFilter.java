package is.leap.android.creator.j;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.SdkSettings;
import is.leap.android.creator.managers.MasterManager;
import is.leap.android.creator.model.ViewPort;
import is.leap.android.creator.model.a.ScreenSnapshot;
import is.leap.android.creator.model.a.ViewNode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Leaves the creator's own screens out, and captures the current screen as a Base64 JPEG or as a
 * view hierarchy. Views are only touched on the main thread.
 */
public class ActivityFilter {

    /**
     * Longest a background caller blocks for a capture; after that captureScreen returns whatever
     * result is set, null if the drawing has not finished.
     */
    private static final long CAPTURE_WAIT_MS = 2000;

    public static boolean isExcluded(Activity activity) {
        // A null activity counts as not excluded.
        if (activity == null) {
            return false;
        }
        // Matched by exact canonical name, so subclasses of these screens are not excluded.
        String name = activity.getClass().getCanonicalName();
        return "is.leap.android.creator.ui.activity.LeapScannerActivity".equals(name)
                || "is.leap.android.creator.ui.activity.LeapOtpActivity".equals(name);
    }

    /**
     * Draws the activity's window into a JPEG of the given quality; a stream frame is drawn at half
     * size. Returns null when there is nothing to draw or the main thread does not answer in time.
     */
    public static String captureScreen(final Activity activity, final int quality, final boolean streaming) {
        if (activity == null) {
            return null;
        }
        // A one-slot array carries the main-thread result back; it stays null on a zero size or a
        // timeout.
        final String[] result = new String[1];
        runOnMainAndWait(new Runnable() {
            @Override
            public void run() {
                View root = activity.getWindow().getDecorView();
                // Half scale for a stream frame: a 1080x1920 window gives a 540x960 bitmap.
                float scale = streaming ? 0.5f : 1f;
                int width = (int) (root.getWidth() * scale);
                int height = (int) (root.getHeight() * scale);
                // A window not yet laid out has zero size, and createBitmap throws on a zero width
                // or height.
                if (width <= 0 || height <= 0) {
                    return;
                }
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The canvas is scaled like the bitmap so the full-size view tree fits into it.
                canvas.scale(scale, scale);
                root.draw(canvas);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                bitmap.recycle();
                // NO_WRAP keeps the Base64 text on a single line.
                result[0] = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            }
        });
        return result[0];
    }

    /**
     * Walks the views on the main thread and hands the snapshot to the callback there; a null root
     * gives no callback.
     */
    public static void captureHierarchy(final View root, final MasterManager.HierarchyCallback callback) {
        if (root == null) {
            return;
        }
        // Posted even from the main thread, so the callback always runs on a later pass of the
        // loop, never inside this call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The screen size comes from the current activity, not from the root passed in.
                Activity activity = CreatorSdk.getCurrentActivity();
                int width = AppUtils.getUsableWidth(activity);
                int height = AppUtils.getUsableHeight(activity);
                ScreenSnapshot snapshot = new ScreenSnapshot();
                snapshot.setScreenWidth(width);
                snapshot.setScreenHeight(height);
                snapshot.setActivityName(ViewInspector.getCurrentActivityName());
                snapshot.setClientPackageName(CreatorSdk.getInstance().getPackageName());
                snapshot.setViewport(new ViewPort(width, height, SdkSettings.webViewScale));
                snapshot.setLayout(toNode(root, 0));
                callback.onCaptured(snapshot);
            }
        });
    }

    private static ViewNode toNode(View view, int index) {
        ViewNode node = new ViewNode();
        node.id = ViewInspector.getViewResourceName(view);
        // The identity hash, in hex, tells views apart; two views may still share one.
        node.uuid = Integer.toHexString(System.identityHashCode(view));
        node.className = ViewInspector.getViewClassName(view);
        node.packageName = ViewInspector.getViewPackageName(view);
        node.tag = view.getTag() == null ? null : String.valueOf(view.getTag());
        node.contentDesc = view.getContentDescription() == null ? null : view.getContentDescription().toString();
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // String.valueOf turns a null text into "null".
            node.text = String.valueOf(textView.getText());
            node.hint = textView.getHint() == null ? null : textView.getHint().toString();
        }
        node.isSelected = view.isSelected();
        node.isFocused = view.isFocused();
        node.isFocusable = view.isFocusable();
        node.isEnabled = view.isEnabled();
        node.isActivated = view.isActivated();
        node.isClickable = view.isClickable();
        node.isLongClickable = view.isLongClickable();
        node.isScrollContainer = view.isScrollContainer();
        node.isHorizontalScrollView = view instanceof HorizontalScrollView;
        node.isWebview = view instanceof WebView;
        // Matched on the class name, so any class whose name contains RecyclerView counts.
        node.isRecyclerView = node.className != null && node.className.contains("RecyclerView");
        node.isLeapReactNativeScreen = ViewInspector.isReactNativeView(view);
        // Position among the parent's children; the root is 0.
        node.nodeIndex = index;
        node.alpha = view.getAlpha();
        node.zIndex = view.getZ();
        int[] location = new int[2];
        // Bounds are in screen coordinates, not relative to the parent.
        view.getLocationOnScreen(location);
        node.locationX = location[0];
        node.locationY = location[1];
        node.bounds = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        if (view.isClickable()) {
            // The same Rect object as bounds, not a copy.
            node.clickableBounds = node.bounds;
        }
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            int color = ((ColorDrawable) background).getColor();
            // Channels packed into a Rect as (red, green, blue, alpha); 0x80FF0000 gives (255, 0,
            // 0, 128). The unsigned shift keeps alpha in 0..255.
            node.bgColor = new Rect((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, (color >>> 24));
        }
        // Leaf views get an empty list rather than null.
        node.children = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Recursive, so the call depth follows the depth of the view tree.
                node.children.add(toNode(group.getChildAt(i), i));
            }
        }
        return node;
    }

    private static void runOnMainAndWait(final Runnable runnable) {
        // On the main thread the runnable runs directly; posting and waiting there would block the
        // very thread that must run it until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    // Counted down in finally so the waiter is released even when the capture
                    // throws.
                    done.countDown();
                }
            }
        });
        try {
            // Returns after CAPTURE_WAIT_MS at most, whether or not the runnable has finished.
            done.await(CAPTURE_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller to see.
            Thread.currentThread().interrupt();
        }
    }
}
