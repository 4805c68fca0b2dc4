/*
 * Gives access to a WebView, its Activity and a root View.
 */
package is.leap.android.aui.ui.web;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

public interface HostViewProvider {
    WebView getWebView();
    Activity getActivity();
    View getRootView();
}
