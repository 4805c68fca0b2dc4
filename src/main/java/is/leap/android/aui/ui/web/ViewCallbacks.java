package is.leap.android.aui.ui.web;

/**
 * Receives raw JSON messages from the web page and requests for a flow refresh.
 */
public interface ViewCallbacks {
    void onWebMessage(String json);
    void refreshFlow();
}
