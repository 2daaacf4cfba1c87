// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService: a plain
// android.app.Service that lets the app run; not the real library. Nothing calls onTokenRefresh
// on its own (no networking); a caller may call it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
