package com.valvomex.app.views;

/**
 * The chat user as the chat server reports it at login: name, longest message, and mute and ban
 * expiry times (ms since the epoch, 0 when none).
 */
public class ChatUserInfo {
    public static final int DEFAULT_LIMIT = 200;

    private String name;
    private int limit = DEFAULT_LIMIT;
    private long mute;
    private long ban;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public long getMute() {
        return mute;
    }

    public void setMute(long mute) {
        this.mute = mute;
    }

    public long getBan() {
        return ban;
    }

    public void setBan(long ban) {
        this.ban = ban;
    }

    /**
     * True when neither a mute nor a ban is in force now.
     */
    public boolean canWrite() {
        long now = System.currentTimeMillis();
        return mute <= now && ban <= now;
    }
}
