/*
 * Keeps one Socket.IO chat connection alive in a service, authenticates the user on each connect,
 * and republishes server pushes and acknowledgement results through RxJava subjects. onCreate
 * builds the socket and registers a connect listener that runs authUser. The acknowledgement of
 * authUser stores userInfo, emits it and then asks for rooms with getChatRooms. Pushes arriving as
 * "s19" are sorted by their type field into onNewMessage or, through the process methods, into
 * onOthersEvents. Clients bind through ChatBinder, call startSocket, subscribe, and use the emit
 * methods, which do nothing while the socket is disconnected; selectedChannelId gates
 * channel-specific subscriptions and flush events.
 */
package com.valvomex.app.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valvomex.app.DBHelper;
import com.valvomex.app.Hosts;
import com.valvomex.app.SocketActions;
import com.valvomex.app.models.MessageItem;
import com.valvomex.app.models.RoomItem;
import com.valvomex.app.models.SocketEvent;
import com.valvomex.app.utils.ChatUtils;
import com.valvomex.app.views.ChatUserInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatService extends Service implements SocketActions {
    private final IBinder binder = new ChatBinder();
    /**
     * The subjects are created in onCreate and never replaced. A PublishSubject does not replay,
     * so a subscriber only sees items emitted after it subscribes.
     */
    private PublishSubject<MessageItem> onNewMessage;
    private PublishSubject<ChatUserInfo> onUserAuth;
    private PublishSubject<List<RoomItem>> onGotRooms;
    private PublishSubject<SocketEvent> onOthersEvents;
    /**
     * Null until the first auth acknowledgement arrives; after that it is never null again, since
     * a failed parse stores an empty ChatUserInfo. Mute and unmute events update it in place.
     */
    private ChatUserInfo userInfo;
    private Socket socket;
    /**
     * Starts as "en"; compared with channel ids in the subscribe methods and in
     * processFlushMessages, and changed by joinChannel or the setter.
     */
    private String selectedChannelId = "en";

    public ChatService() {
    }

    @Override
    public void onCreate() {
        // From Android O, a service started as a foreground service must call startForeground
        // promptly, so a bare notification on channel "2" is posted here and again in
        // onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(this, "2")
                    .setContentTitle("")
                    .setContentText("").build();

            startForeground(2, notification);
        }
        onNewMessage = PublishSubject.create();
        onUserAuth = PublishSubject.create();
        onGotRooms = PublishSubject.create();
        onOthersEvents = PublishSubject.create();
        // Creating the socket here means it exists before any client binds; it does not connect
        // until startSocket runs.
        createSocket();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(this, "2")
                    .setContentTitle("")
                    .setContentText("").build();

            startForeground(2, notification);

        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and so builds a fresh socket.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        disconnectSocket();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Connecting fires EVENT_CONNECT, whose listener calls authUser; when already connected,
     * authUser is called directly, so either way a call ends in a fresh auth.
     */
    public void startSocket() {

        if (socket == null) {
            Log.d("MIINE", "create socket");
            createSocket();
        }
        if (socket.connected()) {
            authUser();
        } else {
            socket.connect();
        }
    }

    /**
     * Removes the connect and "s19" listeners before disconnecting, so this socket delivers no
     * further auth or pushes.
     */
    private void disconnectSocket() {
        if (socket != null && socket.connected()) {
            Log.d("MIINE", "disc socket");
            socket.off(Socket.EVENT_CONNECT);
            socket.off("s19");
            socket.disconnect();
        }
    }

    private void createSocket() {
        try {
            IO.Options options = new IO.Options();
            options.port = 4250;
            options.transports = TRANSPORT;

            // IO.socket only builds the client; no connection is attempted until connect is
            // called. A malformed address throws URISyntaxException, caught below, and leaves
            // socket unchanged.
            socket = IO.socket(Hosts.map("https://chat.example"), options);

            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    ChatService.this.authUser();
                }
            }).on("s19", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    try {
                        Log.d("MIINE", "event has came service");


                        // The payload may come as one JSONObject or as a JSONArray; a lone object
                        // is wrapped so both shapes are read the same way.
                        JSONArray response = new JSONArray();
                        if (objects[0] instanceof JSONObject) {

                            response.put(objects[0]);
                        } else {
                            response = (JSONArray) objects[0];
                        }
                        String type;
                        // The type sits in element 0 of a one-element array and in element 1
                        // otherwise. For [{type:"s8",...}] the type is s8; for [a,
                        // {type:"s12",...}] it is s12, and processBanUser then also reads element
                        // 1 while the other handlers read element 0.
                        if (response.length() == 1) {

                            type = response.getJSONObject(0).getString("type");
                        } else {
                            type = response.getJSONObject(1).getString("type");
                        }
                        // Type values not listed here fall through and are ignored; any parse
                        // failure drops the push after logging.
                        switch (type) {
                            case "s49":
                                // The message is parsed from the raw first argument with the
                                // user's own name, which needs userInfo from a completed auth.
                                onNewMessage.onNext(ChatUtils.parseMessage(new JSONObject(objects[0].toString()), userInfo.getName()));
                                break;
                            case "s29":

                                processFlushMessages(response.getJSONObject(0));
                                break;
                            case "s45":
                                processDeleteMessage(response.getJSONObject(0));
                                break;
                            case "s8":
                                processMuteUser(response.getJSONObject(0));
                                break;
                            case "s10":
                                processUnMuteUser();
                                break;
                            case "s12":
                                processBanUser(response.getJSONObject(1));
                                break;
                            case "s14":
                                processUnBanUser();
                                break;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (URISyntaxException e) {
            Log.d("MIINE", "conn err");
            e.printStackTrace();
        }
    }


    /**
     * Forwards a flush only for the selected channel; a payload without a "payload" object, or one
     * for another channel, produces no event.
     */
    private void processFlushMessages(JSONObject payload) {
        SocketEvent event = new SocketEvent();
        if (payload.has("payload")) {
            JSONObject data = null;
            try {
                data = payload.getJSONObject("payload");
                event.setArg(data.getString("channelId"));
                event.setName("s29");
                if (selectedChannelId.equals(data.getString("channelId"))) {
                    onOthersEvents.onNext(event);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends the deleted message id as the event argument, for every channel.
     */
    private void processDeleteMessage(JSONObject payload) {
        SocketEvent event = new SocketEvent();
        try {
            event.setArg(payload.getString("messageId"));
            event.setName("s45");
            Log.d("MIINE", "processDeleteMessage service");
            onOthersEvents.onNext(event);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the mute expiry on userInfo as well as emitting it, so getUserInfo reflects the mute
     * for later checks.
     */
    private void processMuteUser(JSONObject payload) {
        SocketEvent event = new SocketEvent();
        try {
            event.setArg(payload.getLong("timestamp"));
            event.setName("s8");
            userInfo.setMute(payload.getLong("timestamp"));
            onOthersEvents.onNext(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A mute of 0 clears the stored expiry.
     */
    private void processUnMuteUser() {
        SocketEvent event = new SocketEvent();
        try {
            event.setName("s10");
            userInfo.setMute(0L);
            onOthersEvents.onNext(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the ban expiry on userInfo as well as emitting it, as processMuteUser does.
     */
    private void processBanUser(JSONObject payload) {
        SocketEvent event = new SocketEvent();
        try {
            event.setArg(payload.getLong("timestamp"));
            event.setName("s12");
            userInfo.setBan(payload.getLong("timestamp"));
            onOthersEvents.onNext(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processUnBanUser() {
        SocketEvent event = new SocketEvent();
        try {
            event.setName("s14");
            onOthersEvents.onNext(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is sent while disconnected and no list is emitted then, so subscribeGetRooms
     * observers hear nothing.
     */
    public void getChatRooms() {
        if (socket.connected()) {
            socket.emit("s35", new Ack() {
                @Override
                public void call(Object... args) {
                    List<RoomItem> rooms = new ArrayList<>();
                    try {

                        // Rooms come from the second ack argument as an array of pairs; each pair
                        // [a, b] becomes new RoomItem(b, a). On a parse error the rooms collected
                        // so far, possibly none, are still emitted.
                        JSONArray res = new JSONArray(args[1].toString());

                        JSONArray newRoom;
                        for (int i = 0; i < res.length(); i++) {
                            newRoom = res.getJSONArray(i);
                            rooms.add(new RoomItem(newRoom.get(1).toString(), newRoom.get(0).toString()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    onGotRooms.onNext(rooms);
                }
            });
        }
    }

    /**
     * Emits "s24" with the stored token; the reply's second argument carries the message limit,
     * name, and mute and ban expiry.
     */
    private void authUser() {
        Log.d("MIINE", "user auth");
        if (socket.connected()) {
            String token = DBHelper.getUserSettings(false).getToken();
            socket.emit("s24", token, new Ack() {
                @Override
                public void call(Object... args) {
                    ChatUserInfo info;
                    try {
                        JSONObject reply = new JSONObject(args[1].toString());
                        info = new ChatUserInfo();
                        info.setLimit(reply.getInt("messageLimit"));
                        info.setName(reply.getString("userName"));
                        info.setMute(reply.getLong("muteExpiresOn"));
                        info.setBan(reply.getLong("banExpiresOn"));
                        userInfo = info;
                        onUserAuth.onNext(info);
                        Log.d("MIINE", "get rooms");
                        // Rooms are requested only after a successful parse, so a failed auth
                        // emits an empty ChatUserInfo and no room list.
                        getChatRooms();

                    } catch (Exception e) {
                        userInfo = new ChatUserInfo();
                        onUserAuth.onNext(userInfo);
                        e.printStackTrace();
                    }


                }
            });
        }
    }

    /**
     * While disconnected the message is dropped and callback is never invoked, so callers cannot
     * rely on it firing.
     */
    public void sendMessage(String message, String channelId, Ack callback) {
        if (socket.connected()) {
            socket.emit("s47", message, channelId, callback);
        }
    }

    /**
     * selectedChannelId changes here only when the server acknowledges the join, whatever the
     * acknowledgement holds; until then subscriptions still match the old channel.
     */
    public void joinChannel(String channelId) {
        if (socket.connected()) {
            socket.emit("s32", channelId, new Ack() {
                @Override
                public void call(Object... args) {
                    Integer response;
                    try {


                        selectedChannelId = channelId;
                        response = Integer.valueOf(args[0].toString());

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            });
        }
    }

    public void getMessages(String channelId, Ack callback) {
        if (socket.connected()) {
            socket.emit("s30", channelId, callback);
        }
    }

    /**
     * Same request with anchorId added, sent as "s15" instead of "s30".
     */
    public void getMessages(String channelId, long anchorId, Ack callback) {
        if (socket.connected()) {
            socket.emit("s15", channelId, anchorId, callback);
        }
    }

    /**
     * Returns null when channelId is not the selected channel, so callers must check; once
     * subscribed, messages are not filtered by channel and arrive on the main thread.
     */
    public Disposable subscribeNewMessage(Consumer<MessageItem> observer, String channelId) {
        if (selectedChannelId.equals(channelId)) {
            return onNewMessage.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
        }
        return null;
    }


    /**
     * Same rule as subscribeNewMessage: null for another channel, main-thread delivery otherwise.
     */
    public Disposable subscribeOthersEvents(Consumer<SocketEvent> observer, String channelId) {
        if (selectedChannelId.equals(channelId)) {
            return onOthersEvents.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
        }
        return null;
    }

    /**
     * No observeOn here, so the observer runs on the thread that runs the socket acknowledgement.
     */
    public Disposable subscribeUserAuth(Consumer<ChatUserInfo> observer) {
        return onUserAuth.subscribe(observer);
    }

    public Disposable subscribeGetRooms(Consumer<List<RoomItem>> observer) {
        return onGotRooms.subscribe(observer);
    }

    public ChatUserInfo getUserInfo() {
        return userInfo;
    }


    public String getSelectedChannelId() {
        return selectedChannelId;
    }

    public void setSelectedChannelId(String selectedChannelId) {
        this.selectedChannelId = selectedChannelId;
    }

    /**
     * Local binder: bound clients in the same process get the service object itself and call its
     * methods directly.
     */
    public class ChatBinder extends Binder {

        public ChatService getService() {
            return ChatService.this;
        }
    }

}
