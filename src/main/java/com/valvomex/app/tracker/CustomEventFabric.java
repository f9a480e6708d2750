/*
 * Builds Answers custom events by name, optionally copying a string map into custom attributes.
 */
package com.valvomex.app.tracker;

import com.crashlytics.android.answers.CustomEvent;

import java.util.Map;

public class CustomEventFabric {
    private static final String E_DEFAULT = "default";

    /**
     * Event names meant for the name argument of getCustomEvent.
     */
    public static final String E_OPEN_CHAT = "chatOpened";
    public static final String E_OPEN_ROOM = "openRoom";
    public static final String E_SEND_MSG = "msgSent";
    public static final String E_OPEN_BANNER = "openBanner";
    public static final String E_CLOSE_BANNER = "closeBanner";
    public static final String E_BUY_HASH = "buyCloudContract";

    /**
     * Each map entry becomes one attribute with the same key and value; an empty map gives an
     * event with no attributes, and a null map throws on entrySet.
     */
    public static CustomEvent getCustomEvent(String name, Map<String, String> extras) {
        CustomEvent customEvent = new CustomEvent(name);
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            customEvent.putCustomAttribute(extra.getKey().toString(), extra.getValue().toString());
        }
        return customEvent;
    }

    public static CustomEvent getCustomEvent(String name) {
        return new CustomEvent(name);
    }
}
