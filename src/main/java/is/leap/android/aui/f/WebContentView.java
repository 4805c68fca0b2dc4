/*
 * Shows a rounded card whose inner frame stacks a page view, an audio-animation view and a
 * spinner, in that drawing order. The factory methods or the constructor build it; setSize fixes
 * its dimensions, and load sets the background and fetches the page named by the stored html key.
 * The show and hide methods switch each layer separately. Touches on the two content views go to
 * an external listener, so setTouchListener must be called before touches matter.
 */
package is.leap.android.aui.f;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import is.leap.android.aui.config.AssistantSettings;
import is.leap.android.aui.view.widget.ContentView;
import is.leap.android.aui.view.widget.SpinnerView;
import is.leap.android.aui.overlay.content.card.RoundedCardView;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.IconSetting;

import java.util.HashMap;
import java.util.List;

public class WebContentView extends FrameLayout {

  private RoundedCardView cardView;
  private FrameLayout container;
  private ContentView animView;
  private SpinnerView spinnerView;
  private ContentView webView;
  private int iconSize;
  private View.OnTouchListener touchListener;
  private String htmlKey;
  private View delegateView;
  private Context context;

  public WebContentView(Context context) {
    super(context);
    init(context);
  }

  private void init(Context context) {
    this.context = context;
    // setupView must run first, because adding the card and attaching the touch listeners both use
    // the views it creates.
    setupView(context);
    int cornerRadius = ViewUtils.dpToPx(context, 18f);
    addView(cardView);
    setupTouchListeners();
    cardView.setCornerRadius(cornerRadius);
  }

  public void setCornerRadius(int radius) {
    cardView.setCornerRadius(radius);
  }


  public void setDelegateOnTouchListenerView(View view) {
    this.delegateView = view;
  }

  public void setTouchListener(View.OnTouchListener touchListener) {
    this.touchListener = touchListener;
  }


  // Forwards touches on the inner views to the external listener, reporting the delegate view
  // (this view by default) as the touched view.
  @SuppressLint("ClickableViewAccessibility")
  private void setupTouchListeners() {
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Falls back to this view on the first touch and keeps it; a later
        // setDelegateOnTouchListenerView call still replaces it.
        if (delegateView == null) delegateView = WebContentView.this;
        if (touchListener != null) {
          touchListener.onTouch(delegateView, event);
        }
        // Returns true even when no external listener is set, so the content views consume every
        // touch.
        return true;
      }
    };
    webView.setOnTouchListener(onTouchListener);
    animView.setOnTouchListener(onTouchListener);
  }

  private void setBgColor(String bgColor) {
    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    // Both content views are made transparent so that the container's parsed color shows through
    // behind the page and the animation.
    animView.setBackgroundColor(Color.TRANSPARENT);
    animView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    container.setBackgroundColor(Color.parseColor(bgColor));
  }

  public void applyElevation() {
    cardView.setElevation(ViewUtils.dpToPx(getContext(), 6f));
  }

  public void setSize(int width, int height) {
    // Width and height are taken in dp; iconSize keeps the pixel width, so 36 dp at density 2
    // gives 72.
    int widthPx = ViewUtils.dpToPx(context, width);
    int heightPx = ViewUtils.dpToPx(context, height);

    iconSize = widthPx;

    ViewGroup.LayoutParams layoutParams = getLayoutParams();
    // A view not yet attached has no layout params, so new ones are built; otherwise the existing
    // object is changed in place, keeping whatever params subclass the parent supplied.
    if (layoutParams == null) {
      layoutParams = new ViewGroup.LayoutParams(
          widthPx, heightPx
      );
    } else {
      layoutParams.width = widthPx;
      layoutParams.height = heightPx;
    }
    setLayoutParams(layoutParams);
  }

  public void load(String bgColor, String htmlKey, List<String> contentUrls) {
    // The key is stored before loading because loadHtml reads it from the field, and later
    // loadHtml calls reuse it.
    this.htmlKey = htmlKey;
    setBgColor(bgColor);
    loadHtml();
  }

  public void hide() {
    // The whole view uses INVISIBLE and keeps its layout space, whereas the inner layers use GONE.
    if (getVisibility() != VISIBLE) return;
    setVisibility(INVISIBLE);
  }

  public void hideAnim() {
    if (animView.getVisibility() != VISIBLE) return;
    animView.setVisibility(GONE);
  }

  public void hideWebView() {
    if (webView.getVisibility() != VISIBLE) return;
    webView.setVisibility(GONE);
  }

  public void hideSpinner() {
    if (spinnerView.getVisibility() != VISIBLE) return;
    spinnerView.setVisibility(GONE);
  }

  public void loadAudioAnim() {
    animView.loadUrl("file:///android_asset/leap_audio_anim.html", null);
  }

  public void loadHtml() {
    HashMap<String, String> headers = new HashMap<>();
    // The fallback headers hold the key with a null value; a non-empty content file map from the
    // icon setting is passed in their place.
    headers.put(htmlKey, null);
    String htmlUrl = AssistInfo.getHtmlUrl(htmlKey);
    IconSetting iconSetting = AssistantSettings.iconSetting;
    if (iconSetting != null && !iconSetting.contentFileUriMap.isEmpty()) {
      webView.loadUrl(htmlUrl, AssistantSettings.iconSetting.contentFileUriMap);
    } else {
      webView.loadUrl(htmlUrl, headers);
    }
  }

  /**
   * Back to the initial state: shown with its page, without the audio animation or the spinner.
   */
  public void reset() {
    // The outer view is made visible first, and the page is then put back in front of the hidden
    // animation and spinner.
    show();
    showWebView();
    hideAnim();
    hideSpinner();
  }

  public int getIconSize() {
    return iconSize;
  }

  public void show() {
    if (getVisibility() == VISIBLE) return;
    setVisibility(VISIBLE);
  }

  public void showAnim() {
    if (animView.getVisibility() == VISIBLE) return;
    animView.setVisibility(VISIBLE);
  }

  public void showWebView() {
    if (webView.getVisibility() == VISIBLE) return;
    webView.setVisibility(VISIBLE);
  }

  public void showSpinner() {
    if (spinnerView.getVisibility() == VISIBLE) return;
    spinnerView.setVisibility(VISIBLE);
  }

  public static WebContentView createSmall(Context context) {
    return create(context, 36);
  }

  public static WebContentView createLarge(Context context) {
    return create(context, 52);
  }

  private static WebContentView create(Context context, int size) {
    WebContentView iconView = new WebContentView(context);
    // The radius is half the size, so a 36 dp icon gets 18 dp corners and the card is a circle;
    // this replaces the 18 dp set in init.
    iconView.setCornerRadius(ViewUtils.dpToPx(context, size / 2f));

    iconView.setSize(size, size);
    return iconView;
  }

  public void setupView(Context context) {
    cardView = new RoundedCardView(context);
    container = new FrameLayout(context);
    cardView.addView(container);

    webView = new ContentView(context);
    animView = new ContentView(context);
    spinnerView = new SpinnerView(context);
    // Only the spinner starts hidden; being added last, it draws above the page and the animation
    // when shown.
    spinnerView.setVisibility(GONE);

    container.addView(webView);
    container.addView(animView);
    container.addView(spinnerView);

  }
}
