/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase.messaging),
 * which can't be had here. Like the real service it is started with the MESSAGING_EVENT action
 * for each received push and hands the message to onMessageReceived; the message travels in the
 * start intent built by deliveryIntent.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String EXTRA_MESSAGE = "remoteMessage";

    /** The intent that starts the given service to receive the message. */
    public static Intent deliveryIntent(Context context, Class<? extends FirebaseMessagingService> service,
                                        RemoteMessage message) {
        return new Intent(ACTION_MESSAGING_EVENT).setClass(context, service).putExtra(EXTRA_MESSAGE, message);
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FirebaseMessaging", "message not handled: " + remoteMessage.getData());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())
                && intent.getSerializableExtra(EXTRA_MESSAGE) instanceof RemoteMessage) {
            onMessageReceived((RemoteMessage) intent.getSerializableExtra(EXTRA_MESSAGE));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
