package com.valvomex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receiver declared in the manifest; MainActivityNew only keeps an instance of it in a field.
 */
public class MyAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MyAlarmReceiver", "received " + intent.getAction());
    }
}
