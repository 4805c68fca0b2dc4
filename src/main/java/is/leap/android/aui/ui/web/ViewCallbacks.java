package is.leap.android.aui.ui.web;

/**
 * Receives the locale code picked on the language page and requests for a flow refresh.
 */
public interface ViewCallbacks {
    void onLanguageSelected(String localeCode);
    void refreshFlow();
}
