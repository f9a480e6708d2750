package com.valvomex.app.models;

/**
 * A chat room: its code (the channel id, also the language code) and its shown name.
 */
public class RoomItem {
    private final String code;
    private final String name;

    public RoomItem(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
