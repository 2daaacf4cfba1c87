/*
 * Firebase token-refresh callback. It reads the new instance ID token and passes it to
 * tools.ENVIA_TOKEN_PUSH with the application context, but only when it differs from
 * tools.TOKEN_PUSH_DISPOSITIVO.
 */
package com.evdetor.controlrollapp;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        //Obtener el token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // equals is called on the stored token, so it must be non-null here; a null refreshed
        // token counts as different.
        if(!tools.TOKEN_PUSH_DISPOSITIVO.equals(refreshedToken)) {
            Log.d(TAG, "Refreshed token");
            //Enviar token al servidor
            try {
                sendRegistrationToServer(refreshedToken);
            } catch (InterruptedException e) {
                // An interrupted send is printed and not rethrown, so the callback always returns
                // normally.
                e.printStackTrace();
            }
        }
    }

    public void sendRegistrationToServer(String token) throws InterruptedException {
        tools herramientas = new tools();
        herramientas.ENVIA_TOKEN_PUSH(getApplicationContext(), token);
    }
}
