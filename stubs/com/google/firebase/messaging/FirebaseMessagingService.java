// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService: a plain
// android.app.Service that lets the app run; not the real library. No messages arrive on their own
// (no networking); a caller may hand one to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
