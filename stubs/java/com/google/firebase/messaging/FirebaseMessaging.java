// Stand-in for Firebase Cloud Messaging's client (not served for the support-library era): it keeps the
// topics the app subscribes to, as the push service would, so that the app's code runs and tests can read them.
package com.google.firebase.messaging;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new TreeSet<String>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    /**
     * Firebase's client has no such method; this one returns a copy of the topics subscribed in
     * this JVM.
     */
    public synchronized Set<String> getSubscribedTopics() {
        return new TreeSet<String>(topics);
    }
}
