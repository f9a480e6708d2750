/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging), which
 * can't be had here: a received push with its data entries and optional notification part. The
 * host (a test) builds one with the public constructors and hands it to a FirebaseMessagingService
 * through FirebaseMessagingService.deliveryIntent.
 */
package com.google.firebase.messaging;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage implements Serializable {

    private final HashMap<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data == null ? new HashMap<String, String>() : new HashMap<>(data);
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification implements Serializable {
        private final String title;
        private final String body;
        private final String clickAction;

        public Notification(String title, String body, String clickAction) {
            this.title = title;
            this.body = body;
            this.clickAction = clickAction;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getClickAction() {
            return clickAction;
        }
    }
}
