/*
 * Handles taps on the creator's notification actions, whose labels match the action strings
 * LeapCreatorService is started with. "End Preview" stops the preview broadcast and the service,
 * and "Disconnect" stops the service and disconnects the SDK. In every case, including a missing
 * or unknown action, the creator is restarted with the stored API key.
 */
package is.leap.android.creator.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.LeapCreator;
import is.leap.android.creator.PrefsStore;
import is.leap.android.creator.j.AuiBroadcastSender;
import is.leap.android.creator.service.LeapCreatorService;

public class NotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getStringExtra("action");
        if ("End Preview".equals(action)) {
            AuiBroadcastSender.stopPreviewBroadcast();
            LeapCreatorService.stop();
        }
        if ("Disconnect".equals(action)) {
            LeapCreatorService.stop();
            CreatorSdk.disconnectSdk();
        }
        LeapCreator.start(PrefsStore.getInstance().getApiKey());
    }
}
