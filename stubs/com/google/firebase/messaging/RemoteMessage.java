// Stand-in for Firebase's RemoteMessage: a push's data and its optional notification part, read
// from the extras the messaging stand-in delivers ("notification.title", "notification.body" and
// the data keys).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        for (String key : extras.keySet()) {
            // Only keys starting with notification. are left out of data here; the real class also
            // drops its reserved google. and gcm. keys.
            if (!key.startsWith("notification.") && extras.get(key) instanceof String) {
                data.put(key, extras.getString(key));
            }
        }
        String title = extras.getString("notification.title");
        String body = extras.getString("notification.body");
        notification = title != null || body != null ? new Notification(title, body) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static final class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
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
