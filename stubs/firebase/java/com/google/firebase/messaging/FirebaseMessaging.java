// A plain stand-in for Firebase Cloud Messaging, which can't be had here (it needs Google's push
// servers and Play services). It makes a token on the device and remembers topic subscriptions;
// no message ever arrives through it.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Process-wide entry point, as in the real API.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /** Subscribed topics, in the order of their first subscription. */
    private static final Set<String> TOPICS = Collections.synchronizedSet(new LinkedHashSet<>());

    private String token;

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * A random token made on first use and kept in memory, so it stays the same for the life of
     * the process.
     */
    public synchronized Task<String> getToken() {
        if (token == null) token = "local-" + UUID.randomUUID().toString().replace("-", "");
        return new Task<>(token);
    }

    /**
     * Remembers the topic; subscribing again to the same topic changes nothing.
     */
    public Task<Void> subscribeToTopic(String topic) {
        // Only kept in this process: unlike the real call, which registers the topic with the FCM
        // servers, no topic message will ever be delivered.
        TOPICS.add(topic);
        return new Task<>(null);
    }

    /** A copy of the topics subscribed so far in this process (for tests). */
    public static Set<String> subscribedTopics() {
        synchronized (TOPICS) {
            return new LinkedHashSet<>(TOPICS);
        }
    }
}
