// Stand-in for Firebase's com.google.firebase.FirebaseApp: a plain holder of the application
// context that lets the app run; not the real library (no networking).
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private final Context contexto;

    private FirebaseApp(Context contexto) {
        this.contexto = contexto;
    }

    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp(context.getApplicationContext());
    }

    /**
     * The app of the running application: like Firebase, which is ready in every process of the
     * app from its start, this needs no earlier initializeApp call.
     */
    public static FirebaseApp getInstance() {
        Context aplicacion;
        try {
            aplicacion = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            aplicacion = null;
        }
        if (aplicacion == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return new FirebaseApp(aplicacion);
    }

    public Context getApplicationContext() {
        return contexto;
    }
}
