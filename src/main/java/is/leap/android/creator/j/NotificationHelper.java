/*
 * Builds the creator's ongoing, high-priority notification with one action button. The button's
 * label is the action text shown bold in an accent color, and its PendingIntent depends on that
 * text: Scan QR opens the scanner activity, while End Preview and Disconnect broadcast to
 * NotificationActionReceiver with the same text as the action extra. Posting the notification is
 * left to the caller.
 */
package is.leap.android.creator.j;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;

import is.leap.android.creator.R;
import is.leap.android.creator.receiver.NotificationActionReceiver;
import is.leap.android.creator.ui.activity.LeapScannerActivity;

public class NotificationHelper {

    public static Notification buildNotification(
            Context context,
            String title,
            String content,
            String action
    ) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // One fixed channel id serves every notification built here; on Android O and later the
        // channel is created below before the builder uses it.
        String channelId = "leap_creator_notification";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentTitle(title);
        builder.setContentText(content);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(content);
        builder.setStyle(bigTextStyle);
        builder.setSmallIcon(R.drawable.ic_leap_logo);
        builder.setColor(Color.parseColor("#0A0B12"));
        builder.setColorized(true);

        String formattedHtml = formatBoldHtml(action);
        // Android N added the flags argument; older versions use the single-argument form.
        final Spanned spanned = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ? Html.fromHtml(formattedHtml, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(formattedHtml);

        PendingIntent actionIntent = createActionIntent(context, action);

        // Icon 0 gives a text-only action; an action text not matched in createActionIntent leaves
        // the button with a null intent.
        NotificationCompat.Action styledAction = new NotificationCompat.Action(0, spanned, actionIntent);

        builder.addAction(styledAction);
        // Ongoing and not auto-cancelled, so neither a swipe nor a tap dismisses it;
        // only-alert-once keeps later updates to the same notification silent.
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        // high priority
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        builder.setOnlyAlertOnce(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "AcmeCreator",
                    NotificationManager.IMPORTANCE_HIGH
            );

            // Creating a channel whose id already exists does not fail, so this runs on every
            // build.
            notificationManager.createNotificationChannel(channel);

            builder.setChannelId(channelId);
        }

        return builder.build();
    }

    private static PendingIntent createActionIntent(Context context, String action) {
        PendingIntent intent = null;

        // Each case uses its own request code: the two broadcast intents differ only in extras,
        // which PendingIntent matching ignores, so a shared code with FLAG_UPDATE_CURRENT would
        // make them one PendingIntent carrying the last extra. FLAG_IMMUTABLE declares the
        // mutability that recent Android versions require.
        switch (action) {
            case "Scan QR":
                intent = PendingIntent.getActivity(
                context,
                10101, new Intent(context, LeapScannerActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                break;
            case "End Preview": {
                Intent previewEndIntent = new Intent(context, NotificationActionReceiver.class);
                previewEndIntent.putExtra("action", "End Preview");
                intent = PendingIntent.getBroadcast(
                        context,
                        10102, previewEndIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                break;
            }
            case "Disconnect": {
                Intent disconnectIntent = new Intent(context, NotificationActionReceiver.class);
                disconnectIntent.putExtra("action", "Disconnect");
                intent = PendingIntent.getBroadcast(
                        context,
                        10103, disconnectIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                break;
            }
        }

        return intent;
    }

    private static String formatBoldHtml(String text) {
        return "<font color=\"#5B6CFF\"><b>" + text + "</b></font>";
    }
}
