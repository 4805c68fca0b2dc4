/*
 * Bottom-up presenter that shows a language picker web page built from a list of LeapLanguage
 * entries and an icon setting, in a 52 dp square content area. Page events are handled on the
 * given UI handler. The page first hides with an animation, and only then is the event's JSON
 * turned into an action that may dismiss the dialog, select a language or refresh the flow through
 * the ViewCallbacks listener.
 */
package is.leap.android.aui.view.widget;

import android.animation.Animator;
import android.app.Activity;

import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.feature.assist.presenter.BottomUpPresenter;
import is.leap.android.aui.ui.web.ViewCallbacks;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.WebContentAction;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanguageWebPage extends BottomUpPresenter {

    private final List<LeapLanguage> languages;
    private final IconSetting iconSetting;
    private final ViewCallbacks listener;
    private final AppExecutors.ThreadHandler handler;

    @Override
    public void applyDismissAction(DismissAction dismissAction) { }

    public LanguageWebPage(
            Activity activity, List<LeapLanguage> languages,
            AppExecutors.ThreadHandler uiHandler, IconSetting iconSetting,
            ViewCallbacks listener, String pageName) {
        super(activity, pageName);

        this.languages = languages;
        this.iconSetting = iconSetting;
        this.listener = listener;
        this.handler = uiHandler;
        setIconSetting(iconSetting);

        int sizePx = ViewUtils.dpToPx(activity, 52f);
        setContentSize(sizePx, sizePx);
    }

    public static ViewCallbacks getListener(LanguageWebPage languageWebPage) {
        return languageWebPage.listener;
    }

    @Override
    public void onPageEvent(String event, Object value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                animateHide(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        WebContentAction action = null;
                        if (value != null) {
                            action = WebContentAction.build((JSONObject) value);
                            if (action != null) {
                                if (action.dismissAction) {
                                    dismissDialog(false);
                                }
                            }
                        }

                        if (action != null && action.isLanguageSelected() && action.localeCode != null) {
                            getListener(LanguageWebPage.this).onLanguageSelected(action.localeCode);
                        } else if (action != null && !action.isOptIn()) {
                            getListener(LanguageWebPage.this).refreshFlow();
                        }
                    }
                });
            }
        });
    }

    @Override
    public String getLanguageJson() {
        JSONArray jsonArray = LeapLanguage.getLanguageJSONArray(languages);
        if (jsonArray == null) {
            return null;
        }
        return jsonArray.toString();
    }

    @Override
    public String getBgColor() {
        return iconSetting.bgColor;
    }
}
