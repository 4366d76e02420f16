// Stand-in for Firebase Cloud Messaging, whose topics live on Google's servers. Subscriptions
// are only remembered (one instance per application, so each Robolectric test starts empty).
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final Application application;
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    private FirebaseMessaging(Application application) {
        this.application = application;
    }

    public static synchronized FirebaseMessaging getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current) {
            instance = new FirebaseMessaging(current);
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        // Topic names are not checked and the task succeeds at once, unlike the real method, which
        // rejects names outside [a-zA-Z0-9-_.~%].
        topics.add(topic);
        return Tasks.forResult(null);
    }

    /** Test hook (not in the real API): the topics subscribed to, in order. */
    public Set<String> getSubscribedTopics() {
        synchronized (topics) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
        }
    }
}
