/*
 * Turns preview commands from a broadcast into SDK calls. A preview config is parsed from the
 * VALUE extra and passed to core's UI listener, and a stop goes to the UI controller, which clears
 * the screen and restarts core. Any other ACTION value is ignored.
 */
package is.leap.android.aui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import is.leap.android.core.contract.UIContextContract;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the creator's preview commands: ACTION=START_PREVIEW with VALUE holding the preview
 * config JSON, or ACTION=STOP.
 */
public class AUIControlReceiver extends BroadcastReceiver {
    public static final String ACTION = "is.leap.android.aui.AUIControlReceiver";

    private final UIContextContract.UIListener uiListener;
    private final LeapAUIController controller;

    AUIControlReceiver(UIContextContract.UIListener uiListener, LeapAUIController controller) {
        this.uiListener = uiListener;
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("ACTION");
        if ("START_PREVIEW".equals(action)) {
            try {
                // A VALUE that does not parse as a JSON object is logged and dropped, so no
                // preview starts from it.
                uiListener.onPreviewConfigReceived(new JSONObject(intent.getStringExtra("VALUE")));
            } catch (JSONException e) {
                AuiLogger.log("Invalid preview config: " + e);
            }
        } else if ("STOP".equals(action)) {
            controller.stop();
        }
    }
}
