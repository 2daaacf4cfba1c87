/*
 * Drives MyFirebaseMessagingService by calling onMessageReceived with a RemoteMessage holding one
 * data entry, starts MainActivity with KeyCroll extras or with a notification already on screen,
 * and checks what reaches the fake server, the employee .croll files, the notification manager and
 * the log file. rutsPedidos keeps only the sincroniza_ws calls flagged SINCRONIZAR_RUT, in call
 * order, so a test can tell which RUTs were requested. The token test checks that refreshes and
 * verifications send a token only when it has changed.
 */
package com.evdetor.controlrollapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import webservice.FaceIdServer;

/** Push messages (MyFirebaseMessagingService), MainActivity started from them, and the push token. */
public class PushTest extends AppTestBase {

    private void push(String keyCroll) {
        push(keyCroll, "ControlRoll", "Aviso");
    }

    /** A push message; with no title and body it has no notification part, only data. */
    private void push(String keyCroll, String titulo, String cuerpo) {
        // A null key sends a data map without KeyCroll, which the service logs (the "EX 0001-"
        // check); otherwise KeyCroll is the only entry.
        Map<String, String> datos = keyCroll == null ? Collections.singletonMap("otro", "x")
                : Collections.singletonMap("KeyCroll", keyCroll);
        // A new service is created for each message, so nothing carries over inside the service
        // between pushes.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("servidor", datos, titulo, cuerpo));
    }

    private List<String> rutsPedidos() {
        List<String> ruts = new ArrayList<>();
        // Yields e.g. "[44444444]" after one SINCRONIZAR_RUT push; SINCRONIZAR_VERSION calls are
        // left out.
        for (FaceIdServer.Llamada l : servidor.llamadas("sincroniza_ws")) {
            if (l.parametros.get("obj_FLAG_NOTI").equals("SINCRONIZAR_RUT")) {
                ruts.add(l.parametros.get("obj_RUT"));
            }
        }
        return ruts;
    }

    private String log() {
        return tools.readFromFileConfig(ctx, tools.getStringVar(R.string.ARCHIVO_LOG, ctx));
    }

    @Test
    public void rondaPublicaNotificacionQueAbreMainActivityYSinKeyCrollSeRegistra() {
        // A round posts a notification whose content intent opens MainActivity carrying the same
        // KeyCroll.
        push("RONDA¶7¶Ronda Norte");
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> avisos = shadowOf(nm).getAllNotifications();
        assertEquals(1, avisos.size());
        Intent abre = shadowOf(avisos.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), abre.getComponent().getClassName());
        assertEquals("RONDA¶7¶Ronda Norte", abre.getStringExtra("KeyCroll"));

        push("SINCRONIZAR_VERSION"); // only rounds post a notification
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        push(null);
        assertTrue(log(), log().contains("EX 0001-"));
    }

    @Test
    public void comandosPasanPorUpdateMyActivity() throws Exception {
        // The activity is running before linking, so the commands reach it through its update
        // path.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        vincular(ctx);

        servidor.datos.agregar("EMPLEADO|1001|44444444|Eva Paz|E|4321|PLANTILLA44|");
        push("SINCRONIZAR_RUT¶44444444¶E");
        // Exactly one RUT call, and the employee file is written with the template the server
        // holds.
        assertEquals("[44444444]", rutsPedidos().toString());
        assertEquals("E&44444444&Eva Paz&PLANTILLA44&4321¶", tools.readFromFileConfig(ctx, "44444444.croll"));

        // Collects the activity's sync-label texts; the last should report the finished sync.
        List<String> textos = SincronizacionTest.textos(activity);
        push("SINCRONIZAR_VERSION");
        assertTrue(textos.toString(), textos.get(textos.size() - 1).startsWith("Sincronizado "));
        assertEquals("L&22222222&Luis Soto&&5678¶", tools.readFromFileConfig(ctx, "22222222.croll"));
        // A version sync adds no SINCRONIZAR_RUT calls.
        assertEquals("[44444444]", rutsPedidos().toString());

        servidor.datos.clientes.get(CODCLI).put("NOMBRE", "Planta Sur");
        push("GET_CONFIG", null, null);   // data only, no notification
        assertEquals("Planta Sur", tools.READ_CONFIG(ctx).get("NOMBRE"));
    }

    @Test
    public void mainActivityConKeyCrollONotificacionesEjecutaLosComandos() throws Exception {
        vincular(ctx);
        SincronizacionTest.empleadoEnDispositivo(ctx, "33333333", "X", "Ex Empleado", "", "1111");
        tools.add_colaborador_archivo_principal(ctx, true, "33333333", "", "", "", "");
        // a notification the system shows for a push, its key in the text after KEY:
        String clave = Base64.encodeToString("SINCRONIZAR_RUT¶33333333¶X".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1, new Notification.Builder(ctx).setContentTitle("ControlRoll").setContentText("Aviso KEY:" + clave)
                .setSmallIcon(R.drawable.ic_launcher).build());

        Intent intent = new Intent(ctx, MainActivity.class).putExtra("KeyCroll", "SINCRONIZAR_RUT¶22222222¶L");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).create();
        // Order matters: the intent's RUT is requested first, then the one from the notification.
        assertEquals("[22222222, 33333333]", rutsPedidos().toString());
        assertEquals("L&22222222&Luis Soto&&5678¶", tools.readFromFileConfig(ctx, "22222222.croll"));
        assertEquals("", tools.readFromFileConfig(ctx, "33333333.croll"));
        // Handling the notification removes it.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        List<String> textos = SincronizacionTest.textos(c.get()); // the start's own sync ends too
        // Taking the activity to visible starts its own sync, which the wait on textos must see
        // finish.
        c.start().postCreate(null).resume().visible();
        SincronizacionTest.esperar(textos, "Sincronizado ");

        // a key without its RUN starts the activity all the same
        Robolectric.buildActivity(MainActivity.class, new Intent(ctx, MainActivity.class).putExtra("KeyCroll", "SINCRONIZAR_RUT")).create();
        // A key without its RUT starts the activity but requests nothing.
        assertEquals("[22222222, 33333333]", rutsPedidos().toString());
    }

    @Test
    public void tokenNuevoSeEnviaUnaVez() throws Exception {
        MyFirebaseInstanceIDService s = Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get();
        s.onTokenRefresh();
        s.onTokenRefresh();
        new tools().VERIFICA_TOKEN_PUSH(ctx);
        // Two refreshes and one verification send only one token.
        assertEquals(1, servidor.llamadas("ENVIA_TOKEN_PUSH").size());
        String token = servidor.tokens.get(tools.GET_IMEI(ctx));
        assertTrue(token.length() >= 50);

        // Storing a different token makes the next verification see a change.
        ctx.getSharedPreferences("com.google.firebase.iid.FirebaseInstanceId", Context.MODE_PRIVATE).edit()
                .putString("token", token.replace(':', '-') + "X").commit(); // the push service gave a new one
        new tools().VERIFICA_TOKEN_PUSH(ctx);
        new tools().VERIFICA_TOKEN_PUSH(ctx);
        s.onTokenRefresh();
        // Only one more send for the new token, despite two verifications and a refresh.
        assertEquals(2, servidor.llamadas("ENVIA_TOKEN_PUSH").size());
        assertEquals(token.replace(':', '-') + "X", servidor.tokens.get(tools.GET_IMEI(ctx)));
    }
}
