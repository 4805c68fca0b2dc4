package is.leap.android.aui.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import is.leap.android.aui.AuiEnvironment;
import is.leap.android.aui.R;
import is.leap.android.aui.config.AssistantSettings;
import is.leap.android.core.data.model.IconSetting;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisableAssistantDialogTest {

    private final List<String> events = new ArrayList<>();

    private void answer(Activity activity, int button) {
        DisableAssistantDialog dialog = new DisableAssistantDialog(activity, new DisableAssistantDialog.DisableAssistantListener() {
            @Override
            public void onEvent(String eventName, boolean isClicked) {
                events.add(eventName + "=" + isClicked);
            }
        });
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void reportsYesAndNoAsEvents() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AuiEnvironment.getInstance().init(activity);
        AssistantSettings.iconSetting = new IconSetting(true, false, "#FF5722", null, null, 40);

        answer(activity, R.id.leap_txt_yes_wrapper);
        answer(activity, R.id.leap_txt_no_wrapper);
        assertEquals("[disableAssistantVisible=true, disableAssistantClickEvent=true, disableAssistantVisible=false, "
                + "disableAssistantVisible=true, disableAssistantClickEvent=false, disableAssistantVisible=false]",
                events.toString());
    }
}
