/*
 * Sends configuration and preview start or stop commands as broadcasts with string extras, each
 * limited to the host app's own package.
 */
package is.leap.android.creator.j;

import android.app.Application;
import android.content.Intent;

import is.leap.android.creator.CreatorSdk;

public class AuiBroadcastSender {

    public static void sendSampleAppConfig(String apiKey, String webUrl) {
        Intent intent = new Intent("is.leap.android.sample.receiver.SampleAppReceiver");
        intent.putExtra("API_KEY", apiKey);
        intent.putExtra("WEB_URL", webUrl);

        sendToOwnPackage(intent);
    }

    public static void startPreviewBroadcast(String previewId) {
        Intent intent = new Intent("is.leap.android.aui.AUIControlReceiver");
        intent.putExtra("ACTION", "START_PREVIEW");
        intent.putExtra("VALUE", previewId);

        sendToOwnPackage(intent);
    }

    public static void stopPreviewBroadcast() {
        Intent intent = new Intent("is.leap.android.aui.AUIControlReceiver");
        intent.putExtra("ACTION", "STOP");

        sendToOwnPackage(intent);
    }

    /**
     * setPackage limits delivery to receivers in this app, and CreatorSdk must already hold the
     * Application for this to run.
     */
    private static void sendToOwnPackage(Intent intent) {
        Application application = CreatorSdk.getInstance().getApplication();
        intent.setPackage(application.getPackageName());
        application.sendBroadcast(intent);
    }

}
