/*
 * Runs a foreground service that exists to show the creator's ongoing notification. Callers use
 * the static start and stop helpers, which build explicit intents against the SDK's Application.
 * start packs the title, text and action label as extras under the START_FOREGROUND_SERVICE
 * action, and onStartCommand reads them back to build and post the notification. Removing the
 * app's task stops the service and ends the process.
 */
package is.leap.android.creator.service;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.j.NotificationHelper;

public class LeapCreatorService extends Service {
    /**
     * Both helpers need CreatorSdk to already hold an Application, so the SDK must be set up
     * before either is called.
     */
    public static void stop() {
        Application application = CreatorSdk.getInstance().getApplication();
        Intent stopIntent = new Intent(application, LeapCreatorService.class);
        application.stopService(stopIntent);
    }

    public static void start(String title, String text, String action) {
        Application context = CreatorSdk.getInstance().getApplication();
        Intent startIntent = new Intent(context, LeapCreatorService.class);
        startIntent.setAction("START_FOREGROUND_SERVICE");
        startIntent.putExtra("NOTIFICATION_TITLE", title);
        startIntent.putExtra("NOTIFICATION_TEXT", text);
        startIntent.putExtra("NOTIFICATION_ACTION", action);
        // From Android O a start must go through startForegroundService, which requires the
        // service to call startForeground soon after; onStartCommand does this for the action set
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startIntent);
        } else {
            context.startService(startIntent);
        }
    }

    private void stopForegroundService() {
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without this action, posts no notification.
        if (intent != null && "START_FOREGROUND_SERVICE".equals(intent.getAction())) {
            String notificationTitle = intent.getStringExtra("NOTIFICATION_TITLE");
            String notificationText = intent.getStringExtra("NOTIFICATION_TEXT");
            String notificationAction = intent.getStringExtra("NOTIFICATION_ACTION");
            // A fixed id means a later start replaces the single notification rather than adding a
            // second one.
            int notificationId = 123210;
            Notification notification = NotificationHelper.buildNotification(getApplicationContext(), notificationTitle, notificationText, notificationAction);
            startForeground(notificationId, notification);
        }
        // If the system kills the service, it is not recreated until a new start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopForegroundService();
        // Ends the whole process once the notification is removed, so the SDK does not keep
        // running after the task is swiped away.
        System.exit(0);
    }
}
