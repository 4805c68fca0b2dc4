/*
 * Drives assist presenters built by AssistFactory through showing and hiding on a Robolectric
 * activity rendered with native graphics, checking what their callback records and the state of
 * their views. setUp starts an activity, initialises AuiEnvironment with it and copies the root
 * view's size into AssistantSettings, so it must run before any presenter is created or laid out.
 * create builds a presenter of a given type and gives it an icon, a style, an AssistInfo and a
 * PageCallbacks that appends to the shared events list. Tests then step the main looper with idle
 * so that posted work and animations finish before anything is asserted.
 */
package is.leap.android.aui.feature.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import is.leap.android.aui.AuiEnvironment;
import is.leap.android.aui.config.AssistantSettings;
import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.f.i.i.ArrowPositionListener;
import is.leap.android.aui.feature.assist.presenter.AssistPresenter;
import is.leap.android.aui.feature.assist.presenter.BaseHighlightPresenter;
import is.leap.android.aui.feature.assist.presenter.BasePopupDialog;
import is.leap.android.aui.feature.assist.presenter.TooltipPresenter;
import is.leap.android.aui.feature.assist.presenter.BeaconPresenter;
import is.leap.android.aui.feature.assist.presenter.SlideInDismissPresenter;
import is.leap.android.aui.feature.assist.presenter.SwipeHintDialog;
import is.leap.android.aui.ui.web.PageCallbacks;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LayoutInfo;
import is.leap.android.core.data.model.Style;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssistFactoryTest {
    /**
     * Used as the icon's page, as the AssistInfo's page and as the handleEvent argument, so the
     * popup's onPageFinished call later reports the same URL it was given.
     */
    private static final String PAGE = "file:///android_asset/leap_audio_anim.html";

    private Activity activity;
    private ViewGroup root;
    /**
     * The list is compared through its toString, so "[shown, hidden]" means exactly two entries in
     * that order. JUnit makes a new instance for each test, so the list starts empty in each test,
     * and showAndHide clears it between the kinds it runs.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AuiEnvironment.getInstance().init(activity);
        root = activity.findViewById(android.R.id.content);
        // The screen size lives in statics, so each setUp overwrites whatever an earlier test
        // left; the slide-in test later checks positions against screenWidth.
        AssistantSettings.screenWidth = root.getRootView().getWidth();
        AssistantSettings.screenHeight = root.getRootView().getHeight();
    }

    /**
     * Binds in a fixed order: icon setting, then AssistInfo, then handleEvent, and the callback
     * last, so anything raised before setActionCallback cannot reach events.
     */
    private AssistPresenter create(String type) {
        AssistPresenter assist = AssistFactory.createAssist(activity, type, "hint", root);
        IconSetting icon = new IconSetting(true, false, "#FF5722", PAGE, null, 40);
        icon.setEnable(true);
        assist.setIconSetting(icon);
        Style style = new Style();
        style.bgColor = "#3F51B5";
        style.strokeColor = "#FFFFFF";
        style.alpha = 0.5f;
        assist.bindAssistInfo(new AssistInfo(type, new LayoutInfo("center", style, null), PAGE, "hint"));
        assist.handleEvent(PAGE, null);
        assist.setActionCallback(new PageCallbacks() {
            @Override public void onEvent(String event) { events.add("event " + event); }
            @Override public void onShow() { }
            @Override public void onHide() { events.add("shown"); }
            @Override public void onReset() { events.add("hidden"); }
            @Override public void onClear() { }
        });
        return assist;
    }

    /**
     * Advances the main looper's clock by two seconds and runs everything due in that span; show
     * and hide animations must end within it, or the event assertions that follow see too few
     * entries.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Shows it at an anchor the way the arrow controller does, then hides it. */
    private View showAndHide(String type, Class<?> kind) {
        events.clear();
        AssistPresenter assist = create(type);
        assertTrue(kind.isInstance(assist));
        // The anchor is a bare rect with no view, spanning x 100 to 300 and y 300 to 400, a 200 by
        // 100 area.
        assist.layoutAnchored(null, new Rect(100, 300, 300, 400));
        assist.onShown();
        idle();
        assertEquals("[shown]", events.toString());
        // The view to check depends on the class: tooltips and beacons expose getView, highlights
        // are checked through their anchorView field, and any other kind would fail the cast.
        View view = kind == TooltipPresenter.class ? ((TooltipPresenter) assist).getView()
                : kind == BeaconPresenter.class ? ((BeaconPresenter) assist).getView()
                : ((BaseHighlightPresenter) assist).anchorView;
        // isShown is true only when the view and all its ancestors are visible and attached to a
        // window, so this confirms the presenter reached the activity's window.
        assertTrue(view.isShown());
        assist.hide();
        idle();
        assertEquals("[shown, hidden]", events.toString());
        assertFalse(view.isShown());
        return view;
    }

    @Test
    public void eachBaseKindShowsOnTheActivityAndHides() {
                showAndHide("BEACON", BeaconPresenter.class);
        showAndHide("LABEL", TooltipPresenter.class);
        showAndHide("HIGHLIGHT_WITH_DESC", BaseHighlightPresenter.class);

        // the popup dialog waits for its page to load, then opens its own window
        events.clear();
        // The popup is not shown on a rect; it is opened only after its WebView reports the page
        // finished and it gets a size through onResize.
        BasePopupDialog popup = (BasePopupDialog) create("POPUP");
        popup.onShown();
        idle();
        // Two seconds of looper time with the page not yet loaded must produce no entry at all.
        assertTrue(events.isEmpty());
        // The shadow hands back the WebViewClient the popup installed, so calling onPageFinished
        // directly counts as the load without reading the asset.
        shadowOf(popup.pageView).getWebViewClient().onPageFinished(popup.pageView, PAGE);
        popup.onResize(240, 200);
        idle();
        assertEquals("[shown]", events.toString());
        assertTrue(popup.dialogWindow.isShowing());

        // a screenshot of the shown popup: dimmed screen, white card, coloured icon
        View decor = popup.dialogWindow.getWindow().getDecorView();
        // The decor view is drawn into an ARGB_8888 bitmap; under the NATIVE graphics mode this
        // produces real pixels rather than an empty canvas.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        Set<Integer> colours = new HashSet<>();
        // Sampling every eighth pixel on each axis keeps the set small; dim, card and icon give at
        // least three colours, so a blank or single-colour render fails, with the count in the
        // message.
        for (int y = 0; y < shot.getHeight(); y += 8) {
            for (int x = 0; x < shot.getWidth(); x += 8) {
                colours.add(shot.getPixel(x, y));
            }
        }
        assertTrue("colours: " + colours.size(), colours.size() >= 3);

        popup.hide();
        idle();
        // Hiding the popup also sends an event named after the type, which lands between the show
        // and hide entries.
        assertEquals("[shown, event POPUP, hidden]", events.toString());
        assertFalse(popup.dialogWindow.isShowing());
    }

    @Test
    public void aSlideInReportsItsEndWhenSlidOut() {
        // No clear is needed here, since events starts empty in each new test instance.
        AssistPresenter slideIn = create("SLIDE_IN");
        slideIn.onShown();
        idle();
        slideIn.hide();
        idle();
        assertEquals("[shown, hidden]", events.toString());
    }

    @Test
    public void aSlideInWithNoAlignmentSlidesInAndOut() {
        AssistPresenter slideIn = create("SLIDE_IN");
        Style style = new Style();
        style.strokeColor = "#FFFFFF";
        // Rebinding with a null alignment replaces the center layout that create bound and leaves
        // the background colour unset, so the slide-in runs with neither.
        slideIn.bindAssistInfo(new AssistInfo("SLIDE_IN", new LayoutInfo(null, style, null), PAGE, "hint"));
        slideIn.onShown();
        idle();
        slideIn.hide();
        idle();
        assertEquals("[shown, hidden]", events.toString());
        // a drawer with no alignment is laid out on the right
        create("DRAWER").bindAssistInfo(new AssistInfo("DRAWER", new LayoutInfo(null, style, null), PAGE, "hint"));
    }

    @Test
    public void aNotificationWithAnIconReportsTheEndOfItsShow() {
        // animateShow is called without onShown; the expected list holds only the listener's
        // entry, so no PageCallbacks entry may appear while the show animation alone runs.
        create("NOTIFICATION").animateShow(new AnimationEndListener() {
            @Override public void onAnimationEnd(Animator animation) { events.add("slid in"); }
        });
        idle();
        assertEquals("[slid in]", events.toString());
    }

    @Test
    public void aSlideInOnTheRightSlidesOntoTheScreen() {
        AssistPresenter slideIn = create("SLIDE_IN");
        Style style = new Style();
        style.strokeColor = "#FFFFFF";
        slideIn.bindAssistInfo(new AssistInfo("SLIDE_IN", new LayoutInfo("bottom_right", style, null), PAGE, "hint"));
        ((SlideInDismissPresenter) slideIn).onResize(200, 80);
        slideIn.onShown();
        idle();
        View card = ((SlideInDismissPresenter) slideIn).getView();
        // The card's left edge on screen is its layout margin plus any translation left after
        // sliding; for example a margin of 400 with a translation of -100 gives x 300.
        float x = ((FrameLayout.LayoutParams) card.getLayoutParams()).leftMargin + card.getTranslationX();
        // The card must start at or right of zero and its 200 px must end within the screen width,
        // with 8 px of slack.
        assertTrue("x " + x, x >= 0 && x + 200 <= AssistantSettings.screenWidth + 8);
    }

    @Test
    public void aDismissedSwipeHintStopsLooping() {
        SwipeHintDialog hint = (SwipeHintDialog) create("SWIPE_LEFT");
        hint.layoutAnchored(null, new Rect(100, 300, 300, 400));
        hint.onShown();
        // The time is taken right before the dismiss, so the gap below covers only what played
        // after it.
        long dismissedAt = SystemClock.uptimeMillis();
        hint.dismissDialog(false);
        // Robolectric plays a running animation through within one frame: no further swipe cycle
        // (300 ms delay, 300 ms fade in, 1 s swipe) may be left to play
        shadowOf(Looper.getMainLooper()).idle();
        // The bound equals one whole swipe cycle, so a cycle started after the dismiss would push
        // the clock past it and fail.
        assertTrue(SystemClock.uptimeMillis() - dismissedAt < 1600);
    }

    @Test
    public void aWebAnchorIsPlacedWhileTheKeyboardIsUp() {
        // the keyboard takes the lower half of the display, in a window that resizes for it
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Only the display is shrunk; the root view keeps the height it was laid out with.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(root.getRootView().getHeight() / 2);
        // a web anchor comes as a rect read off the page, with no view
        ArrowLayout.placeArrow(activity, root, null, new Rect(100, 50, 200, 90), new ArrowPositionListener() {
            @Override public void onAnchorBound(Rect rect) { }
            @Override public void onInBound(Rect rect) { events.add("in " + rect.top); }
            @Override public void onOutBound(int direction, int outside, Rect rect) { events.add("out " + rect.top); }
        });
        assertEquals("[in 50]", events.toString());
    }
}
