package is.leap.android.aui.view.widget;

/**
 * Methods for a web page view's size and movement, readiness, page events and supplied content
 * strings.
 */
public interface PageCallback {

    void onResize(int width, int height);

    String getBgColor();

    void onPageEvent(String event, Object data);

    void onMove(int dx, int dy);

    boolean isReady();

    String getHtmlUrl();

    String getLanguageJson();

    String getContentUrls();
}
