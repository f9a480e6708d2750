package com.valvomex.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Keeps the server told of this device's push token: started with INSTANCE_ID_EVENT when the
 * token changes, and called through sendToken after each login.
 */
public class MyFirebaseInstanceIDService extends Service {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sendToken();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends the current push token with the stored login on a background thread; nothing is sent
     * while no one is logged in.
     */
    public static void sendToken() {
        final String token = FirebaseInstanceId.getInstance().getToken();
        final String login = DBHelper.getUserSettings(false).getLogin();
        if (token == null || login.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sent = ServerApi.sendPushToken(token, login);
                Log.d(TAG, "push token sent: " + sent);
            }
        }).start();
    }
}
