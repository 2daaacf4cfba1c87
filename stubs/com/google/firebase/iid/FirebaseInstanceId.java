// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: a plain token source that
// lets the app run; not the real library. The token is made once per install (random, 152
// characters) and kept in the app's SharedPreferences; nothing is sent anywhere.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFERENCIAS = "com.google.firebase.iid.FirebaseInstanceId";
    private static final String CLAVE_TOKEN = "token";
    private static final String CARACTERES = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    private final Context contexto;

    private FirebaseInstanceId(Context contexto) {
        this.contexto = contexto;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    public synchronized String getToken() {
        SharedPreferences preferencias = contexto.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
        String token = preferencias.getString(CLAVE_TOKEN, null);
        if (token == null) {
            SecureRandom azar = new SecureRandom();
            StringBuilder nuevo = new StringBuilder();
            for (int i = 0; i < 152; i++) {
                nuevo.append(i == 11 ? ':' : CARACTERES.charAt(azar.nextInt(CARACTERES.length())));
            }
            token = nuevo.toString();
            preferencias.edit().putString(CLAVE_TOKEN, token).commit();
        }
        return token;
    }
}
