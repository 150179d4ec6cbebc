// A plain stand-in for Firebase Cloud Messaging, which can't be had here (it needs Google's push
// servers and Play services). A message is built from its data map and an optional notification
// part.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One push message: string data, plus a notification part when the sender gave a title or body.
 */
public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    /** A data-only message: getNotification() returns null. */
    public RemoteMessage(Map<String, String> data) {
        this(data, null);
    }

    /**
     * The real class wraps a Bundle and is usually built with RemoteMessage.Builder; here callers
     * pass the data map and notification directly.
     */
    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = notification;
    }

    /** Never null; empty when the message carries no data. */
    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * The notification part of a message.
     */
    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
