/*
 * Turns each incoming push message into one system notification that opens WelcomeActivity when
 * tapped. onMessageReceived takes the title, body and click action from the message's notification
 * part, keeping empty strings when a part is missing. It then hands them, with the "p" data entry,
 * to sendNotification. That method builds the launch intent, with the "p" entry as its "p" extra,
 * wraps it in a one-shot PendingIntent and posts it under a fixed ID, so each new message replaces
 * the notification already shown instead of adding another.
 */
package com.valvomex.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valvomex.app.activities.WelcomeActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Empty defaults mean a message with no notification part still posts a notification, with
        // a blank title and text.
        String messageBody = "";
        String messageTitle = "";
        String action = "";

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            messageTitle = remoteMessage.getNotification().getTitle();
            messageBody = remoteMessage.getNotification().getBody();

            // Leaving action as "" when there is no click action keeps it non-null, because
            // sendNotification calls isEmpty on it.
            if(remoteMessage.getNotification().getClickAction() != null) {
                action = remoteMessage.getNotification().getClickAction();
            }
        }

        // The "p" lookup gives null when the data map has no such key, and that null is passed
        // through as pinCode.
        sendNotification(messageBody, messageTitle, action, remoteMessage.getData().get("p"));
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, String messageTitle, String action, String pinCode) {
        Intent intent = new Intent(this, WelcomeActivity.class);

        // A non-empty click action is set both as the intent action and as the "click_action"
        // extra, so WelcomeActivity can read it either way.
        if(!action.isEmpty()) {
            intent.setAction(action);
            intent.putExtra("click_action", action);
        }

        // CLEAR_TOP makes a WelcomeActivity already in the task come to the top, and the
        // activities above it are removed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("p", pinCode);

        // Request code 0 with FLAG_ONE_SHOT: the PendingIntent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_group_2)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Because the ID is always 0, a later message replaces the notification on screen rather
        // than stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
