/*
 * A full-screen dialog with a translucent, titleless theme that draws behind the status bar, which
 * starts transparent and can be recoloured; the back key never closes it.
 */
package is.leap.android.aui.ui.assist.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.WindowManager;

public class TransparentDialog extends Dialog {

    public TransparentDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        this.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    public void setStatusBarColor(int color) {
        this.getWindow().setStatusBarColor(color);
    }

    @Override
    public void onBackPressed() {
        // force disable back button.
    }
}
