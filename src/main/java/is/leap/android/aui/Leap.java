package is.leap.android.aui;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import is.leap.android.core.LeapCore;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contract.UIContextContract;

/**
 * The host app's start of the SDK with its UI: init once from the Application, then start with
 * the API key.
 */
public class Leap {
    private static LeapAUIController controller;
    private static UIContextContract.UIListener uiListener;

    /**
     * Only the first call sets up the UI, as only the first LeapCore.init counts.
     */
    public static void init(Application application) {
        // Later calls return here, so the receiver is registered only once.
        if (controller != null) {
            return;
        }
        LeapCore.init(application);
        // Set before the controller exists, since the UI inflates its views through this
        // environment.
        AuiEnvironment.getInstance().init(application);
        controller = new LeapAUIController(LeapCoreInternal.getAppExecutors());
        uiListener = LeapCoreInternal.Injector.getUIListener(controller);
        controller.setUIListener(uiListener);

        // Shares the listener and controller the UI uses, so STOP ends what is on screen.
        AUIControlReceiver receiver = new AUIControlReceiver(uiListener, controller);
        IntentFilter filter = new IntentFilter(AUIControlReceiver.ACTION);
        // The creator sends it to this app's own package only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU).
            application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(receiver, filter);
        }
    }

    /**
     * The class rule applies: init must have run first.
     */
    public static void start(String apiKey) {
        LeapCore.start(apiKey);
    }
}
