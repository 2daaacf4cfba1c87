/*
 * Tests that drive the marking screen of MainActivity and EnrolarActivity under Robolectric,
 * against the test server and sample data that AppTestBase provides. They cover the enrol button
 * up to the licence check, the enrolment flow behind that check, reconfiguration and the padlock.
 * The helpers work together: abrirMarca opens the marking screen, a button is clicked, and then
 * responder, ok, titulo and mensaje read or answer the dialog that results. State is shared
 * through static fields of tools (cual_viendo, bajando_colaboradores, CANDADO_ABIERTO) and through
 * the server's client map. A change to that map only reaches the app after GET_CONFIG or a
 * reconfigure.
 */
package com.evdetor.controlrollapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Enrolment (up to the licence check from the marking screen, and behind it in EnrolarActivity),
 * reconfiguration and the padlock of the marking screen.
 */
public class EnrolamientoTest extends AppTestBase {

    @Override
    String datos() {
        // Adds one COLABORADOR row for 11111111. Its values "Empresa Norte" and "CC1" reappear in
        // the assertions of enrolarColaboradorAsignado.
        return DATOS + "COLABORADOR|1001|*|11111111|11111111|Empresa Norte|CC1\n";
    }

    /** The main menu, then its marking button. */
    static MainActivity abrirMarca() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main looper is idled after setup and after every click in this class, so that the
        // dialogs and screen changes queued by each action exist before the assertions read them.
        idle();
        a.findViewById(R.id.btasist).performClick();
        idle();
        // cual_viendo equal to "M" is the check that the marking screen is the one shown, and
        // every caller relies on it.
        assertEquals("M", tools.cual_viendo);
        return a;
    }

    static String titulo() {
        // The title is read through the shadow, because AlertDialog offers no public getter for
        // it.
        return String.valueOf(shadowOf(dialogo()).getTitle());
    }

    /** Types into the latest dialog's text box and presses its OK. */
    static void responder(String texto) {
        AlertDialog d = dialogo();
        ((EditText) shadowOf(d).getView()).setText(texto);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The intent by which the activity started one of that class (permission requests aside), or null. */
    static Intent abierta(android.app.Activity a, Class<?> clase) {
        // getNextStartedActivity removes each intent it returns. Intents of other classes are
        // therefore dropped too, and a later call only sees activities started after this one.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(clase.getName())) {
                return i;
            }
        }
        return null;
    }

    static boolean abrio(android.app.Activity a, Class<?> clase) {
        return abierta(a, clase) != null;
    }

    static void ok() {
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    void ponerConfig(String clave, String valor) throws Exception {
        // The edit goes to the server's copy of the client config. The GET_CONFIG call that
        // follows pulls it into the device's local config, and without that call the app keeps the
        // old value.
        servidor.datos.clientes.get(CODCLI).put(clave, valor);
        new tools().GET_CONFIG(CODCLI, ctx);
    }

    void sinInternet() {
        // With no active network info the app finds no connection. Nothing restores the network,
        // so callers use this as their last step.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Tests match this text with startsWith, so the real message may carry more text after it.
     */
    static final String KEY_OK = "Key no configurada. Clic en OK para reconfigurar dispositivo.";
    static final String RECONFIGURADO = "FaceID Reconfigurado correctamente.";

    // ------------------------------------------------------------------ enrol button

    @Test
    public void enrolarSeDetieneEnLaLicenciaYSuOkReconfigura() throws Exception {
        vincular(ctx);
        MainActivity a = abrirMarca();
        servidor.datos.clientes.get(CODCLI).put("NOMBRE", "Planta Sur");

        a.findViewById(R.id.btn_enrolar).performClick();
        idle();
        assertTrue(mensaje(), mensaje().startsWith(KEY_OK));
        assertFalse("no enrolment screen", abrio(a, EnrolarActivity.class));

        ok();
        assertEquals(RECONFIGURADO, mensaje());
        assertEquals("Planta Sur", tools.READ_CONFIG(ctx).get("NOMBRE"));
    }

    @Test
    public void enrolarSinVinculoSinKeyYConClave() throws Exception {
        vincular(ctx);
        MainActivity a = abrirMarca();
        String archivoCodcli = tools.getStringVar(R.string.ARCHIVO_CODCLI, ctx);
        tools.writeToFileConfig("ERROR", ctx, archivoCodcli);
        a.findViewById(R.id.btn_enrolar).performClick();
        idle();
        assertEquals("Dispositivo no vinculado.", mensaje());

        tools.writeToFileConfig(CODCLI, ctx, archivoCodcli);
        ponerConfig("KEY_LUXAND_SDK", "");
        a.findViewById(R.id.btn_enrolar).performClick();
        idle();
        assertEquals("Key no configurada.(Cod. 005181184078)", mensaje());

        ponerConfig("KEY_LUXAND_SDK", "KEY-DE-PRUEBA");
        ponerConfig("PASS_ENROL", "9876");
        a.findViewById(R.id.btn_enrolar).performClick();
        idle();
        assertEquals("Ingrese Clave Para Enrolar", titulo());
        responder("1111");
        assertEquals("Clave no válida...", mensaje());
        assertTrue("buttons unlocked", a.findViewById(R.id.btn_enrolar).isEnabled());

        a.findViewById(R.id.btn_enrolar).performClick();
        idle();
        responder("9876");
        // Even with the right password the flow stops at the licence message, because this test
        // never activates the licence.
        assertTrue(mensaje(), mensaje().startsWith(KEY_OK));
        assertFalse(abrio(a, EnrolarActivity.class));
    }

    // ------------------------------------------------------------------ behind the licence check

    /** Feeds a non-blank frame to the enrolment preview, draws it and touches the face found. */
    static void tocarCara(EnrolarActivity e) {
        ViewGroup contenido = e.findViewById(android.R.id.content);
        Preview_enrol preview = (Preview_enrol) contenido.getChildAt(0);
        ProcessImageAndDrawResults_enrol draw = (ProcessImageAndDrawResults_enrol) contenido.getChildAt(1);
        // 640 × 480 × 3 / 2 = 460800 bytes, the size of an NV21 frame: a full-size Y plane plus
        // interleaved chroma at half the size.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            nv21[i] = (byte) (i * 7);
        }
        shadowOf(preview.mCamera).invokePreviewCallback(nv21);
        // The face rectangles are read only after this draw onto a 480 × 640 bitmap.
        draw.draw(new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)));
        FaceRectangle r = draw.mFacePositions[0];
        assertTrue("a face is found", r.x2 > r.x1);
        long t = SystemClock.uptimeMillis();
        // The touch lands at the centre of the first rectangle; for example, x1 = 100 and x2 = 300
        // give x = 200.
        draw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (r.x1 + r.x2) / 2f, (r.y1 + r.y2) / 2f, 0));
        idle();
        assertTrue(mensaje(), mensaje().startsWith("Ingrese su RUN"));
    }

    @Test
    public void enrolarColaboradorAsignado() throws Exception {
        licenciaActiva();
        vincular(ctx);
        // Writes the assignment file for 11111111. Its value 1234 is expected unchanged in
        // empleado[4] after enrolment.
        tools.writeToFileConfig("A&11111111&Ana Rojas&&1234¶", ctx, "11111111.croll");
        EnrolarActivity e = Robolectric.buildActivity(EnrolarActivity.class).setup().get();
        idle();

        tocarCara(e);
        // The nine digits are RUN 11111111 followed by its check digit 1, and the records are then
        // looked up by the eight-digit RUN.
        responder("111111111");

        assertTrue("back to MainActivity", abrio(e, MainActivity.class));
        Object[] empleado = tools.get_empleado_archivo_rut(ctx, "11111111");
        String tracker = empleado[3].toString();
        assertFalse("tracker memory saved", tracker.trim().isEmpty());
        assertEquals("1234", empleado[4]);
        String enrolados = tools.readFromFileConfig(ctx, tools.getStringVar(R.string.ARCHIVO_ENROLADOS, ctx));
        String[] registro = enrolados.split("¶")[0].split("&", -1);
        assertEquals("11111111", registro[0]);
        assertEquals(tracker, registro[2]);
        assertEquals("CC1", registro[3]);
        assertFalse("photo", registro[4].isEmpty());
        Object[] principal = (Object[]) tools.get_empleado_archivo(ctx, "11111111")[0];
        assertEquals("Empresa Norte", principal[2]);
        assertEquals("CC1", principal[3]);

        assertTrue(new tools().enviaTodoAlServidor(ctx));
        assertEquals(1, servidor.enrolamientos.size());
        assertEquals(tracker, servidor.enrolamientos.get(0).tracker);
        assertEquals("", tools.readFromFileConfig(ctx, tools.getStringVar(R.string.ARCHIVO_ENROLADOS, ctx)));
    }

    @Test
    public void enrolarRunVacioYNoAsignado() throws Exception {
        licenciaActiva();
        vincular(ctx);
        EnrolarActivity e = Robolectric.buildActivity(EnrolarActivity.class).setup().get();
        idle();

        tocarCara(e);
        responder("");
        assertEquals("RUN no válido", mensaje());
        ok();

        tocarCara(e);
        responder("222222222");
        assertEquals("Colaborador no asignado al dispositivo.", mensaje());
        ok();
        // An unassigned RUN closes the activity after its OK. Nothing is written to the enrolled
        // file and MainActivity is not started.
        assertTrue(e.isFinishing());
        assertEquals("", tools.readFromFileConfig(ctx, tools.getStringVar(R.string.ARCHIVO_ENROLADOS, ctx)));
        assertFalse(abrio(e, MainActivity.class));
    }

    // ------------------------------------------------------------------ reconfigure

    @Test
    public void reconfigurarRehaceLaPantallaDeMarca() throws Exception {
        vincular(ctx);
        MainActivity a = abrirMarca();
        servidor.datos.clientes.get(CODCLI).put("NOMBRE", "Planta Sur");

        a.findViewById(R.id.btn_reconfig).performClick();
        idle();
        assertEquals(RECONFIGURADO, mensaje());
        assertEquals(View.VISIBLE, dialogo().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        ok();
        assertEquals("M", tools.cual_viendo);
        assertEquals("Planta Sur", ((TextView) a.findViewById(R.id.lbl_marcacion)).getText().toString());
    }

    @Test
    public void reconfigurarSusReglasYDesdeUnPush() throws Exception {
        MainActivity a = abrirMarca();
        a.findViewById(R.id.btn_reconfig).performClick();
        idle();
        assertEquals("Dispositivo no vinculado.", mensaje());

        vincular(ctx);
        tools.bajando_colaboradores = true;
        a.findViewById(R.id.btn_reconfig).performClick();
        idle();
        assertEquals("En proceso de obtención de colaboradores espere para reconfigurar.", mensaje());
        tools.bajando_colaboradores = false;

        ponerConfig("PASS_ENROL", "9876");
        a.findViewById(R.id.btn_reconfig).performClick();
        idle();
        assertEquals("Ingrese Clave Para Configurar", titulo());
        responder("1111");
        assertEquals("Clave no válida...", mensaje());
        a.findViewById(R.id.btn_reconfig).performClick();
        idle();
        // The name changes after the prompt has opened but before the password is given. The new
        // value proves that the config is fetched only once the password is accepted.
        servidor.datos.clientes.get(CODCLI).put("NOMBRE", "Planta Sur");
        responder("9876");
        assertEquals(RECONFIGURADO, mensaje());
        assertEquals("Planta Sur", tools.READ_CONFIG(ctx).get("NOMBRE"));

        // from a push, with the screen open: the message has no OK
        ponerConfig("PASS_ENROL", "");
        servidor.datos.clientes.get(CODCLI).put("NOMBRE", "Planta Este");
        // A reconfigure with origin "PUSH" and the screen open shows the message without an OK
        // button and still updates the config.
        new tools().reconfig_app(a, a, "PUSH");
        idle();
        assertEquals(RECONFIGURADO, mensaje());
        assertEquals(View.GONE, dialogo().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals("Planta Este", tools.READ_CONFIG(ctx).get("NOMBRE"));
        // from a push without a screen: the config only
        servidor.datos.clientes.get(CODCLI).put("NOMBRE", "Planta Oeste");
        // With only a context and "GET_CONFIG", the config is refreshed; the test checks no dialog
        // here.
        MainActivity.updateMyActivity(ctx, "GET_CONFIG");
        assertEquals("Planta Oeste", tools.READ_CONFIG(ctx).get("NOMBRE"));

        sinInternet();
        a.findViewById(R.id.btn_reconfig).performClick();
        idle();
        assertEquals(ctx.getString(R.string.mensaje_sin_internet), mensaje());
    }

    // ------------------------------------------------------------------ padlock

    @Test
    public void candadoSeAbreConClaveYEnrolarLaOmite() throws Exception {
        vincular(ctx);
        ponerConfig("PASS_ENROL", "9876");
        MainActivity a = abrirMarca();
        ImageView candado = a.findViewById(R.id.icon_candado);

        candado.performClick();
        idle();
        assertEquals("Ingrese Clave Para Abrir Candado", titulo());
        responder("1111");
        assertEquals("Clave no válida...", mensaje());
        // CANDADO_ABIERTO is a static field, so the padlock state outlives the activity until
        // something resets it.
        assertFalse(tools.CANDADO_ABIERTO);

        candado.performClick();
        idle();
        responder("9876");
        assertTrue(tools.CANDADO_ABIERTO);
        assertEquals(R.drawable.candado_verde, shadowOf(candado.getDrawable()).getCreatedFromResId());

        a.findViewById(R.id.btn_enrolar).performClick();
        idle();
        // With the padlock open, the enrol button skips its password prompt and goes straight to
        // the licence check.
        assertTrue("no password asked: " + mensaje(), mensaje().startsWith(KEY_OK));

        // A tap on an open padlock closes it without a prompt and sets the white icon back.
        candado.performClick();
        idle();
        assertFalse(tools.CANDADO_ABIERTO);
        assertEquals(R.drawable.candado_blanco, shadowOf(candado.getDrawable()).getCreatedFromResId());
    }
}
