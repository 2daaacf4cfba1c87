package com.evdetor.controlrollapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Timer;

/** The main menu's jobs: start, linking, login, restart, update, portal, back/pause and the "unique_name" broadcast. */
public class MenuPrincipalTest extends AppTestBase {

    /** Tracker memory (stand-in format) naming Ana Rojas's face by her RUT, as enrolment saves it. */
    static final String TEMPLATE_ANA = java.util.Base64.getEncoder().encodeToString(
            "FSDK-TRACKER-MEMORY\n1=11111111\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));

    @Override
    String datos() {
        return DATOS.replace("|A|1234||", "|A|1234|" + TEMPLATE_ANA + "|");
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity abrir() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    /** Types code into the client-code prompt and presses OK. */
    private static void responderCodigo(String code) {
        AlertDialog d = dialogo();
        assertEquals("Código de Cliente", String.valueOf(shadowOf(d).getTitle()));
        ((EditText) shadowOf(d).getView()).setText(code);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String codcli() {
        return tools.GET_CODCLI(ctx);
    }

    private void sinInternet() {
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    // ------------------------------------------------------------------ jobs

    /** Start: a stored login shows its name, code and close icon; a linked device opens no prompt. */
    @Test
    public void inicioMuestraLoginGuardado() throws Exception {
        vincular(ctx);
        tools.writeToFileConfig("true¶Ana Rojas ¶ABCDEFGHIJKLMNOPQRST", ctx, tools.getStringVar(R.string.ARCHIVO_LOGIN, ctx));
        MainActivity a = abrir();

        assertEquals("Ana Rojas(ABCDEFGHIJKLMNO...)", ((TextView) a.findViewById(R.id.txt_login)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_login_close).getVisibility());
        assertNull("no client-code prompt on a linked device", ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Link the device from the prompt: before the first config the defaults hold; a code the server
     * knows links it, fetches the config and sets up the face library, sync and send timers; an unknown
     * code is refused and the previous one kept; a server error, no internet and pending data that
     * cannot be sent each show their message.
     */
    @Test
    public void vincularDispositivo() throws Exception {
        servidor.datos.clientes.get(CODCLI).put("TS_INACTIVIDAD_ENVIO_MARCA", "1");
        MainActivity a = abrir();
        assertEquals("", tools.READ_CONFIG(ctx).get("KEY_LUXAND_SDK"));
        assertEquals("false", tools.READ_CONFIG(ctx).get("UTILIZA_GEO"));
        Timer antes = MainActivity.TimerSincroniza;
        MainActivity.sincronizando = true;   // a sync running: the new timer's first run waits 2 s

        responderCodigo(CODCLI);
        assertEquals("Dispositivo vinculado correctamente.", mensaje());
        assertEquals(CODCLI, codcli());
        assertEquals("Planta Norte", tools.READ_CONFIG(ctx).get("NOMBRE"));
        assertEquals("KEY-DE-PRUEBA", tools.READ_CONFIG(ctx).get("KEY_LUXAND_SDK"));
        assertNotSame(antes, MainActivity.TimerSincroniza);
        // linking again replaces the sync timer and stops the first one
        Timer primero = MainActivity.TimerSincroniza;
        a.findViewById(R.id.btn_reconfig).performClick();
        idle();
        responderCodigo(CODCLI);
        assertEquals("Dispositivo vinculado correctamente.", mensaje());
        assertTrue(parado(primero));
        assertNotNull("face library set up", campo(a, MainActivity.class, "mPreview"));
        // the send timer follows the config the link fetched: a pending enrolment goes once idle
        tools.writeToFileConfig("11111111&01-01-2024 08:00:00&T&CC1&F&¶", ctx, tools.getStringVar(R.string.ARCHIVO_ENROLADOS, ctx));
        esperar("enrolamiento enviado", () -> servidor.enrolamientos.size() == 1);

        // a code the server refuses for this device
        a.findViewById(R.id.btn_reconfig).performClick();
        idle();
        responderCodigo("9999");
        assertEquals("Dispositivo IMEI: " + tools.GET_IMEI(ctx) + ", no configurado en su versión EvdeTor.", mensaje());
        assertEquals(CODCLI, codcli());

        // pending marks the server refuses
        tools.writeToFileConfig("99999999¶EG¶01-01-2024 08:00:00¶0¶0¶¶X§", ctx, tools.getStringVar(R.string.ARCHIVO_MARCACIONES, ctx));
        a.findViewById(R.id.btn_reconfig).performClick();
        idle();
        responderCodigo(CODCLI);
        assertEquals("Error al enviar información al servidor, no puede reconfigurar. (Cod. ES232496814)", mensaje());
        tools.writeToFileConfig("", ctx, tools.getStringVar(R.string.ARCHIVO_MARCACIONES, ctx));

        // the server does not answer
        System.setProperty("controlroll.servidor", "http://127.0.0.1:1");
        a.findViewById(R.id.btn_reconfig).performClick();
        idle();
        responderCodigo(CODCLI);
        assertEquals("Error de servidor. (Cod. ES7895491484)", mensaje());
        assertEquals(CODCLI, codcli());

        // no internet
        sinInternet();
        a.findViewById(R.id.btn_reconfig).performClick();
        idle();
        assertEquals(a.getString(R.string.mensaje_sin_internet), mensaje());
    }

    /**
     * Log in and out: the service-control button needs a login; the login icon opens recognition
     * (LOGIN), the PIN of an enrolled employee and then her face log her in through LOGIN_USU_WS
     * and the menu shows her; the close icon's "SI" ends the session.
     */
    @Test
    public void iniciarYCerrarSesion() throws Exception {
        licenciaActiva();
        vincular(ctx);
        tools.writeToFileConfig("A&11111111&Ana Rojas&" + TEMPLATE_ANA + "&1234¶", ctx, "11111111.croll");
        tools.add_colaborador_archivo_principal(ctx, false, "11111111", "letra", "1234", "A", "");
        MainActivity a = abrir();

        a.findViewById(R.id.btcserv).performClick();
        idle();
        assertEquals("Debe iniciar sesión para abrir el control de servicio.", mensaje());

        a.findViewById(R.id.img_login).performClick();
        idle();
        assertEquals("LOGIN", tools.TipoMarcacionHace);
        assertEquals("R", tools.cual_viendo);
        for (View b : new View[]{a.btn1, a.btn2, a.btn3, a.btn4}) {
            tocar(b);
        }
        esperar("esperando a Ana", 10000, () -> MainActivity.label_filtro.getText().toString().equals("Esperando a: Ana Rojas"));
        mostrarCara(a);
        idle();

        assertEquals("true¶Ana Rojas¶501", tools.readFromFileConfig(ctx, tools.getStringVar(R.string.ARCHIVO_LOGIN, ctx)));
        TextView txt = a.findViewById(R.id.txt_login);
        assertNotNull("back on the menu", txt);
        assertEquals("Ana Rojas(501)", txt.getText().toString());

        a.findViewById(R.id.btcserv).performClick();
        idle();
        assertEquals("CS", tools.cual_viendo);

        // back to the menu and log out
        a.onBackPressed();
        idle();
        a.findViewById(R.id.img_login_close).performClick();
        idle();
        AlertDialog d = dialogo();
        assertEquals("¿Confirma cerrar sesión?", mensaje());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", tools.readFromFileConfig(ctx, tools.getStringVar(R.string.ARCHIVO_LOGIN, ctx)));
        assertEquals(a.getString(R.string.string_login), ((TextView) a.findViewById(R.id.txt_login)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.img_login_close).getVisibility());
    }

    /** Restart: syncs the employees (a new one arrives), clears the view flags and keeps the menu. */
    @Test
    public void reiniciarSincronizaYLimpiaVistas() throws Exception {
        vincular(ctx);
        MainActivity a = abrir();
        TextView sinc = a.findViewById(R.id.txt_sicronizando);
        esperar("sincronizado", 10000, () -> sinc.getText().toString().startsWith("Sincronizado "));
        servidor.datos.agregar("EMPLEADO|1001|33333333|Eva Paz|E|9012||");

        a.findViewById(R.id.btn_restar_app).performClick();
        idle();
        assertEquals("E&33333333&Eva Paz&&9012¶", tools.readFromFileConfig(ctx, "33333333.croll"));
        assertEquals("", tools.cual_viendo);
        assertFalse(tools.muestra_marca || tools.muestra_inicio || tools.muestra_reconocimiento);
        assertNotNull(a.findViewById(R.id.btn_restar_app));
    }

    /** Update: without internet the no-internet message; with it the password prompt, which refuses any password. */
    @Test
    public void actualizarPideClave() throws Exception {
        vincular(ctx);
        MainActivity a = abrir();

        a.findViewById(R.id.btn_update).performClick();
        idle();
        AlertDialog d = dialogo();
        assertEquals("Ingrese Clave ", String.valueOf(shadowOf(d).getTitle()));
        ((EditText) shadowOf(d).getView()).setText("1234");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Clave no válida...", mensaje());

        sinInternet();
        a.findViewById(R.id.btn_update).performClick();
        idle();
        assertEquals(a.getString(R.string.mensaje_sin_internet), mensaje());
    }

    /** Portal: the store page when the portal app is missing, the app itself once installed. */
    @Test
    public void portalAbreAppOTienda() throws Exception {
        vincular(ctx);
        MainActivity a = abrir();
        String pkg = "com.portaldelcolaborador.portaldelcolaborador";

        a.findViewById(R.id.btn_portal).performClick();
        idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=" + pkg, i.getDataString());

        ComponentName cn = new ComponentName(pkg, pkg + ".Inicio");
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        pm.addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(cn, f);
        a.findViewById(R.id.btn_portal).performClick();
        idle();
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(cn, i.getComponent());
    }

    /**
     * Back and pause: the first menu and the marking screen survive a pause into the next
     * MainActivity; on the menu the linking prompt blocks the buttons until Cancel or a tap outside;
     * back goes from marking to the menu and from recognition to the marking screen.
     */
    @Test
    public void volverYPausaRestauranPantalla() throws Exception {
        vincular(ctx);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        c.recreate();
        MainActivity a = c.get();
        idle();
        View faceid = a.findViewById(R.id.btasist);
        for (boolean cancelar : new boolean[]{true, false}) {
            a.findViewById(R.id.btn_reconfig).performClick();
            idle();
            assertFalse(faceid.isEnabled());
            AlertDialog d = dialogo();
            if (cancelar) {
                d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            } else {
                d.cancel();
            }
            idle();
            assertTrue(faceid.isEnabled());
        }

        a.findViewById(R.id.btasist).performClick();
        idle();
        assertEquals("M", tools.cual_viendo);

        c.pause().stop();
        MainActivity b = abrir();
        assertNotNull("marking screen again", b.findViewById(R.id.btn_entrada));

        b.onBackPressed();
        idle();
        assertEquals("I", tools.cual_viendo);
        b.findViewById(R.id.img_login).performClick();
        idle();
        assertEquals("R", tools.cual_viendo);
        b.onBackPressed();
        idle();
        assertEquals("M", tools.cual_viendo);
        assertNotNull(b.findViewById(R.id.btn_entrada));
    }

    /**
     * The "unique_name" broadcast: OPEN_MARCA rebuilds the screen its sender flagged, GET_CONFIG
     * refetches the config (no OK on its message), SINCRONIZAR_RUT brings one employee and
     * SINCRONIZAR_VERSION all of them.
     */
    @Test
    public void avisoUniqueName() throws Exception {
        vincular(ctx);
        MainActivity a = abrir();
        TextView sinc = a.findViewById(R.id.txt_sicronizando);
        esperar("sincronizado", 10000, () -> sinc.getText().toString().startsWith("Sincronizado "));

        servidor.datos.clientes.get(CODCLI).put("NOMBRE", "Planta Sur");
        enviar("GET_CONFIG");
        assertEquals("Planta Sur", tools.READ_CONFIG(ctx).get("NOMBRE"));
        AlertDialog d = dialogo();
        assertEquals("FaceID Reconfigurado correctamente.", mensaje());
        assertEquals("no OK from a push", View.GONE, d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        // SINCRONIZAR_VERSION (which also stops the start-up sync timer) brings every new employee
        servidor.datos.agregar("EMPLEADO|1001|44444444|Raul Diaz|R|3456||");
        enviar("SINCRONIZAR_VERSION");
        assertEquals("R&44444444&Raul Diaz&&3456¶", tools.readFromFileConfig(ctx, "44444444.croll"));
        // SINCRONIZAR_RUT only the one named
        servidor.datos.agregar("EMPLEADO|1001|33333333|Eva Paz|E|9012||");
        servidor.datos.agregar("EMPLEADO|1001|55555555|Pia Lara|P|7890||");
        enviar("SINCRONIZAR_RUT¶33333333¶E");
        assertEquals("E&33333333&Eva Paz&&9012¶", tools.readFromFileConfig(ctx, "33333333.croll"));
        assertEquals("", tools.readFromFileConfig(ctx, "55555555.croll"));

        tools.muestra_marca = true; // as SaveMarcacion leaves it before it sends OPEN_MARCA
        enviar("OPEN_MARCA");
        assertEquals("M", tools.cual_viendo);
        assertNotNull(a.findViewById(R.id.btn_entrada));
    }

    private void enviar(String keycroll) {
        Intent i = new Intent("unique_name");
        i.putExtra("keycroll", keycroll);
        ctx.sendBroadcast(i);
        idle();
    }
}
