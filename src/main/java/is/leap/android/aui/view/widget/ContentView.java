/*
 * Hosts an assist's HTML content in a WebView with JavaScript and file access on, a transparent
 * background, a 4dp elevation and a thin translucent border. loadUrl records remote-to-local file
 * pairs before loading, and the client's shouldInterceptRequest consults them through serveLocal
 * so those requests are answered from device storage. Calls from page script arrive on the
 * PageBridge methods. Event-style calls are posted to the view's thread before reaching the
 * PageCallback, while the getters answer at once. Touch handling honours the clickEnabled and
 * draggable flags set by the host.
 */
package is.leap.android.aui.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import is.leap.android.aui.AuiLogger;
import is.leap.android.aui.util.ViewUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web view of an assist's HTML content. Files downloaded earlier are served from their local copy,
 * and the page talks to its host through the "LeapPage" object, which forwards to the
 * PageCallback on the main thread.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ContentView extends WebView {
    /** remote URL to local file URI of the content already downloaded */
    private final Map<String, String> localFiles = new HashMap<>();
    private PageCallback pageCallback;
    private Runnable loadListener;
    private boolean draggable = true;
    private boolean clickEnabled = true;

    public ContentView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        setBackgroundColor(Color.TRANSPARENT);
        // The bridge is attached before any page loads, so script sees the LeapPage object from
        // the first page on.
        addJavascriptInterface(new PageBridge(), "LeapPage");
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Returning null lets the WebView fetch the resource normally; only URLs found in
                // localFiles are served from disk.
                return serveLocal(request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on the UI thread after each page finishes, including pages loaded from
                // base64 data.
                if (loadListener != null) {
                    loadListener.run();
                }
            }
        });
        // The border drawable replaces the transparent background colour set above, and since it
        // has no fill the view stays see-through inside the border.
        setShadowEnabled(true);
        setBorderEnabled(true);
    }

    public void setPageCallback(PageCallback pageCallback) {
        this.pageCallback = pageCallback;
    }

    /**
     * Run each time a page has finished loading.
     */
    public void setLoadListener(Runnable loadListener) {
        this.loadListener = loadListener;
    }

    /**
     * The map is not HTTP headers: it names the local copy of remote files (null values are
     * skipped). A null url loads nothing; a "base64:" url carries the page itself.
     */
    @Override
    public void loadUrl(String url, Map<String, String> localFileMap) {
        if (localFileMap != null) {
            for (Map.Entry<String, String> entry : localFileMap.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    // Entries accumulate across calls and are never removed, so a later load can
                    // still serve files mapped by an earlier one; a repeated key takes the newest
                    // local path.
                    localFiles.put(entry.getKey(), entry.getValue());
                }
            }
        }
        if (url == null) {
            return;
        }
        if (url.startsWith("base64:")) {
            // The text after the prefix is handed to loadData as base64-encoded HTML instead of
            // being fetched as a URL.
            loadData(url.substring("base64:".length()), "text/html", "base64");
            return;
        }
        // Other URLs load through the plain WebView call, so the map is never sent as request
        // headers.
        super.loadUrl(url);
    }

    private WebResourceResponse serveLocal(String url) {
        // Keys are compared as exact strings, so the page must request the same URL text that was
        // mapped, query string included.
        String local = localFiles.get(url);
        if (local == null) {
            return null;
        }
        try {
            Uri uri = Uri.parse(local);
            InputStream in = uri.getScheme() == null || "file".equals(uri.getScheme())
                    ? new FileInputStream(uri.getPath())
                    : getContext().getContentResolver().openInputStream(uri);
            // The type is guessed from the remote URL's extension, so ".../logo.png" gives
            // image/png; a URL with no known extension falls back to text/html.
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(url));
            return new WebResourceResponse(mime == null ? "text/html" : mime, "UTF-8", in);
        } catch (IOException e) {
            AuiLogger.d("local copy not readable: " + local);
            return null;
        }
    }

    public void setShadowEnabled(boolean enabled) {
        // The 4dp is converted to pixels for the current density, and disabling removes the shadow
        // entirely.
        setElevation(enabled ? ViewUtils.dpToPx(getContext(), 4) : 0);
    }

    public void setBorderEnabled(boolean enabled) {
        if (!enabled) {
            setBackground(null);
            return;
        }
        GradientDrawable border = new GradientDrawable();
        // The stroke is 1dp of black at about 12% alpha (0x1F of 0xFF); turning the border off
        // removes the background drawable, leaving no background at all.
        border.setStroke(ViewUtils.dpToPx(getContext(), 1), 0x1F000000);
        setBackground(border);
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    /**
     * Sets the size in pixels.
     */
    public void setSize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Without params, new ones are created; otherwise the existing ones, possibly of a
        // subclass the parent needs, are updated in place and set again so the view is laid out
        // anew.
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        setLayoutParams(params);
    }

    /**
     * With clicks off, touches fall through to the views beneath; without dragging, moves do not
     * scroll the page.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!clickEnabled) {
            // Returning false leaves the event unconsumed, and a refused down event means this
            // view gets no more events of that gesture.
            return false;
        }
        if (!draggable && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Moves are consumed without reaching the WebView, which stops scrolling, while down
            // and up still reach it so taps keep working.
            return true;
        }
        return super.onTouchEvent(event);
    }

    private class PageBridge {
        @JavascriptInterface
        public void onResize(final int width, final int height) {
            // JavascriptInterface methods run on a background bridge thread, and post moves the
            // callback onto the view's UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    if (pageCallback != null) pageCallback.onResize(width, height);
                }
            });
        }

        @JavascriptInterface
        public void onPageEvent(final String event, final String json) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (pageCallback == null) return;
                    Object data = null;
                    try {
                        data = json == null ? null : new JSONObject(json);
                    } catch (JSONException e) {
                        AuiLogger.d("page event data is not JSON: " + json);
                    }
                    // Malformed JSON is logged and delivered as null data, the same as a missing
                    // payload, so the event itself still reaches a set callback.
                    pageCallback.onPageEvent(event, data);
                }
            });
        }

        @JavascriptInterface
        public void onMove(final int dx, final int dy) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (pageCallback != null) pageCallback.onMove(dx, dy);
                }
            });
        }

        @JavascriptInterface
        public boolean isReady() {
            // These getters run on the bridge thread and return straight to the page script, so
            // the PageCallback answers them off the UI thread.
            return pageCallback != null && pageCallback.isReady();
        }

        @JavascriptInterface
        public String getHtmlUrl() {
            return pageCallback == null ? null : pageCallback.getHtmlUrl();
        }

        @JavascriptInterface
        public String getBgColor() {
            return pageCallback == null ? null : pageCallback.getBgColor();
        }

        @JavascriptInterface
        public String getLanguageJson() {
            return pageCallback == null ? null : pageCallback.getLanguageJson();
        }

        @JavascriptInterface
        public String getContentUrls() {
            return pageCallback == null ? null : pageCallback.getContentUrls();
        }
    }
}
