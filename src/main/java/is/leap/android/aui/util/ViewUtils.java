package is.leap.android.aui.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

/**
 * Density conversion, window and keyboard queries, and small view helpers of the UI layer.
 */
public class ViewUtils {

    public static int dpToPx(Context context, float dp) {
        // The result is truncated toward zero: 1.5 dp at density 2.75 is 4.125 px, returned as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Shows the image at the URI (file, content or resource).
     */
    public static void loadImage(ImageView imageView, String source) {
        imageView.setImageURI(Uri.parse(source));
    }

    /**
     * The keyboard counts as shown when it hides more than 15% of the window.
     */
    public static boolean isKeyboardVisible(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        decor.getWindowVisibleDisplayFrame(visible);
        int height = decor.getRootView().getHeight();
        // visible.bottom is the lowest row the keyboard leaves uncovered. With a 2000 px window
        // and a bottom of 1200, 800 > 300, so the keyboard counts as shown.
        return height - visible.bottom > height * 0.15;
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With nothing focused, the decor view supplies the window token.
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // An id of 0 means the platform defines no such dimension, and 0 is returned.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * The window's visible frame while the keyboard is up, the whole window otherwise; both
     * include the status bar.
     */
    public static Rect getVisibleRect(Activity activity, boolean keyboardVisible, View root) {
        View decor = activity.getWindow().getDecorView();
        // Before the first layout the decor view measures 0 by 0, which gives an empty rect.
        Rect rect = new Rect(0, 0, decor.getWidth(), decor.getHeight());
        if (keyboardVisible) {
            decor.getWindowVisibleDisplayFrame(rect);
        }
        return rect;
    }

    public static int getSoftInputMode(Activity activity) {
        return activity.getWindow().getAttributes().softInputMode;
    }

    public static boolean isAdjustResize(int softInputMode) {
        // Only the adjust bits are compared, so the state bits held in the same mode value do not
        // affect the result.
        return (softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    public static boolean isWindowRoot(Activity activity, View view) {
        return view == activity.getWindow().getDecorView();
    }

    public static Rect getDisplayRect(Activity activity) {
        Rect size = new Rect();
        Display display = activity.getWindowManager().getDefaultDisplay();
        // getRectSize gives the area usable by the app, which may leave out system decoration.
        display.getRectSize(size);
        return size;
    }

    /**
     * Marks an assist view with its accessibility text.
     */
    public static void setViewTag(View view, String text) {
        view.setContentDescription(text);
    }
}
