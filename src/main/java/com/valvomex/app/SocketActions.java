/*
 * Shared constants for socket traffic: short event codes, a chat server URL, the allowed
 * transports and the key names for channel, message, type, payload and timestamp fields.
 */
package com.valvomex.app;

public interface SocketActions {
    String REMOTE = "s19";
    String LOAD_PREV_FEED = "s15";

    String CHAT_URL = "https://chat.example";
    String AUTH_SESSION = "s24";
    String JOIN_CHANNEL = "s32";
    String FETCH_CHANNELS = "s35";
    String POST_MESSAGE = "s47";
    String PUBLISH_MESSAGE = "s49";
    String DELETE_MESSAGE_OK = "s45";
    String LOAD_FEED = "s30";
    String FLUSH_MESSAGES_OK = "s29";
    String BAN_USER_APPLIED = "s12";
    String UNBAN_USER_APPLIED = "s14";
    String MUTE_USER_APPLIED = "s8";
    String UNMUTE_USER_APPLIED = "s10";
    /**
     * This single-entry array limits the transport list to websocket alone.
     */
    String[] TRANSPORT = {"websocket"};
    String CHANNEL_ID = "channelId";
    String MESSAGE_ID = "messageId";
    String REMOTE_TYPE = "type";
    String REMOTE_PAYLOAD = "payload";
    String TIMESTAMP = "timestamp";
}
