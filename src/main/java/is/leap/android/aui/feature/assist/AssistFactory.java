/*
 * Maps an assist type string to a new AssistPresenter built with the activity, the assist text
 * and, for most types, the root view. The four swipe types share SwipeHintDialog and differ only
 * in the direction set on it. Any type not listed yields null, which callers such as
 * ArrowController.showAssist treat as nothing to show.
 */
package is.leap.android.aui.feature.assist;

import android.app.Activity;
import android.view.View;

import is.leap.android.aui.feature.assist.presenter.AssistPresenter;
import is.leap.android.aui.feature.assist.presenter.BaseHighlightPresenter;
import is.leap.android.aui.feature.assist.presenter.BeaconPresenter;
import is.leap.android.aui.feature.assist.presenter.BottomUpPresenter;
import is.leap.android.aui.feature.assist.presenter.CarouselPresenter;
import is.leap.android.aui.feature.assist.presenter.DrawerPopupDialog;
import is.leap.android.aui.feature.assist.presenter.FullscreenPopupDialog;
import is.leap.android.aui.feature.assist.presenter.HighlightDescPresenter;
import is.leap.android.aui.feature.assist.presenter.InAppNotificationPresenter;
import is.leap.android.aui.feature.assist.presenter.OverlayPresenter;
import is.leap.android.aui.feature.assist.presenter.PingAssist;
import is.leap.android.aui.feature.assist.presenter.PopupAssist;
import is.leap.android.aui.feature.assist.presenter.SlideInDismissPresenter;
import is.leap.android.aui.feature.assist.presenter.SwipeHintDialog;
import is.leap.android.aui.feature.assist.presenter.TooltipAssist;
import is.leap.android.aui.feature.assist.presenter.TooltipPopupDialog;
import is.leap.android.aui.feature.assist.presenter.TooltipPresenter;

public class AssistFactory {

    /**
     * assistType must not be null, since a switch on a null String throws NullPointerException;
     * each call returns a new presenter.
     */
    public static AssistPresenter createAssist(Activity activity, String assistType, String assistText, View rootView){
        switch (assistType) {
                case "TOOLTIP": {
                    return new TooltipAssist(activity, rootView, assistText);
                }
                // POPUP, BOTTOMUP, CAROUSEL, FULLSCREEN and DRAWER are built without the root
                // view; every other listed type receives it.
                case "POPUP": {
                    return new PopupAssist(activity, assistText);
                }
                case "BOTTOMUP": {
                    return new BottomUpPresenter(activity, assistText);
                }
                case "CAROUSEL": {
                    return new CarouselPresenter(activity, assistText);
                }
                case "FULLSCREEN": {
                    return new FullscreenPopupDialog(activity, assistText);
                }
                case "DRAWER": {
                    return new DrawerPopupDialog(activity, assistText);
                }
                // FINGER_RIPPLE is served by TooltipPopupDialog.
                case "FINGER_RIPPLE": {
                    return new TooltipPopupDialog(activity, rootView, assistText);
                }
                // The direction passed to setSwipeDirection is the same string as the matched
                // case.
                case "SWIPE_LEFT": {
                    SwipeHintDialog hint = new SwipeHintDialog(activity, rootView, assistText);
                    hint.setSwipeDirection("SWIPE_LEFT");
                    return hint;
                }
                case "SWIPE_RIGHT": {
                    SwipeHintDialog hint = new SwipeHintDialog(activity, rootView, assistText);
                    hint.setSwipeDirection("SWIPE_RIGHT");
                    return hint;
                }
                case "SWIPE_UP": {
                    SwipeHintDialog hint = new SwipeHintDialog(activity, rootView, assistText);
                    hint.setSwipeDirection("SWIPE_UP");
                    return hint;
                }
                case "SWIPE_DOWN": {
                    SwipeHintDialog hint = new SwipeHintDialog(activity, rootView, assistText);
                    hint.setSwipeDirection("SWIPE_DOWN");
                    return hint;
                }
                // HIGHLIGHT_WITH_DESC maps to BaseHighlightPresenter and SPOT to
                // HighlightDescPresenter.
                case "HIGHLIGHT_WITH_DESC": {
                    return new BaseHighlightPresenter(activity, rootView, assistText);
                }
                case "SPOT": {
                    return new HighlightDescPresenter(activity, rootView, assistText);
                }
                case "DELIGHT": {
                    return new OverlayPresenter(activity, rootView, assistText);
                }
                case "PING": {
                    return new PingAssist(activity, rootView, assistText);
                }
                case "LABEL": {
                    return new TooltipPresenter(activity, rootView, assistText);
                }
                case "BEACON": {
                    return new BeaconPresenter(activity, rootView, assistText);
                }
                case "NOTIFICATION": {
                    return new InAppNotificationPresenter(activity, rootView, assistText);
                }
                case "SLIDE_IN": {
                    return new SlideInDismissPresenter(activity, rootView, assistText);
                }
            }
            // Reached for any type string not matched above, including an empty one.
            return null;
    }
}
