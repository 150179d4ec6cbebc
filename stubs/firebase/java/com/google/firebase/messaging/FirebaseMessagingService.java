// A plain stand-in for Firebase Cloud Messaging, which can't be had here (it needs Google's push
// servers and Play services). Only the callbacks the app overrides exist; nothing calls them but
// code that hands a RemoteMessage in itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base class of the app's push service.
 */
public class FirebaseMessagingService extends Service {

    /** Called with a new device token. */
    public void onNewToken(String token) {}

    /** Called for each incoming message. */
    public void onMessageReceived(RemoteMessage message) {}

    /** Not bindable. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
