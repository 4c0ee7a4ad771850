// Stand-in for Firebase's RemoteMessage (not served for the support-library era): a data message that
// carries its data map; it has no notification part.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * Always null here; Firebase returns the notification part of messages that carry one.
     */
    public Notification getNotification() {
        return null;
    }

    public static class Notification {
    }
}
