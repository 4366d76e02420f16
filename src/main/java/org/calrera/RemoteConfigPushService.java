/*
 * Handles Firebase Cloud Messaging pushes. A message whose data has a CONFIG_STATE key sets
 * CONFIG_STALE to true in the default shared preferences. When pending messages were dropped, it
 * subscribes to the PUSH_RC_UPDATE topic again.
 */
package org.calrera;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

public class RemoteConfigPushService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getFrom();

        if (remoteMessage.getData().size() > 0) {
            Objects.toString(remoteMessage.getData());
        }
        // Only the presence of the key is checked; its value is never read.
        if (remoteMessage.getData().containsKey("CONFIG_STATE")) {
            String preferencesName = PreferenceManager.getDefaultSharedPreferencesName(this);
            // Uses the default preferences file of this context, so readers
            // elsewhere see the flag.
            SharedPreferences preferences = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            // apply() writes the flag in the background and returns at once, so the commit result
            // is not reported here.
            preferences.edit()
                    .putBoolean("CONFIG_STALE", true)
                    .apply();
        }
    }

    @Override
    public final void onDeletedMessages() {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        // Subscribing again after dropped messages keeps this device on the topic that delivers
        // config-state pushes.
        firebaseMessaging.subscribeToTopic("PUSH_RC_UPDATE");
    }
}
