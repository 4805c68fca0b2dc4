/*
 * Receives string events plus show, hide, reset and clear notices.
 */
package is.leap.android.aui.ui.web;

public interface PageCallbacks {
    void onEvent(String event);
    void onShow();
    void onHide();
    void onReset();
    void onClear();
}
