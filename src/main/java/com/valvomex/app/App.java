package com.valvomex.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valvomex.app.services.ChatService;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: gives the app context to code without one, keeps the coins of the user's
 * active cloud contracts, and starts and binds the chat service whose binder the chat screens use.
 */
public class App extends Application {

    private static Context appContext;
    private static ChatService.ChatBinder chatBinder;

    public static final List<String> activeContracts = new ArrayList<>();

    private final ServiceConnection chatConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            chatBinder = (ChatService.ChatBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            chatBinder = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Intent chat = new Intent(this, ChatService.class);
        startService(chat);
        bindService(chat, chatConnection, Context.BIND_AUTO_CREATE);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static ChatService.ChatBinder getChatBinder() {
        return chatBinder;
    }
}
