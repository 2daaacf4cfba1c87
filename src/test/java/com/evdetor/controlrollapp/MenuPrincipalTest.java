package com.evdetor.controlrollapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Timer;
import java.util.function.BooleanSupplier;

/** The main menu's jobs: start, linking, login, restart, update, portal, back/pause and the "unique_name" broadcast. */
public class MenuPrincipalTest extends AppTestBase {

    // ------------------------------------------------------------------ helpers

    private MainActivity abrir() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until cond holds (up to 5 s). */
    private static void esperar(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(cond.getAsBoolean());
    }

    /** Links the device to CODCLI as the app stores it. */
    private void vincularArchivos() throws InterruptedException {
        tools.writeToFileConfig(CODCLI, ctx, tools.getStringVar(R.string.ARCHIVO_CODCLI, ctx));
        new tools().GET_CONFIG(CODCLI, ctx);
    }

    private static AlertDialog dialogo() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String mensaje(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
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
        vincularArchivos();
        tools.writeToFileConfig("true¶Ana Rojas ¶ABCDEFGHIJKLMNOPQRST", ctx, tools.getStringVar(R.string.ARCHIVO_LOGIN, ctx));
        MainActivity a = abrir();

        assertEquals("Ana Rojas(ABCDEFGHIJKLMNO...)", ((TextView) a.findViewById(R.id.txt_login)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_login_close).getVisibility());
        assertNull("no client-code prompt on a linked device", ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Link the device from the prompt: before the first config the defaults hold; a code the server
     * knows links it, fetches the config and sets up the face library and sync timer; an unknown
     * code is refused and the previous one kept; a server error, no internet and pending data that
     * cannot be sent each show their message.
     */
    @Test
    public void vincularDispositivo() throws Exception {
        MainActivity a = abrir();
        assertEquals("", tools.READ_CONFIG(ctx).get("KEY_LUXAND_SDK"));
        assertEquals("false", tools.READ_CONFIG(ctx).get("UTILIZA_GEO"));
        Timer antes = MainActivity.TimerSincroniza;

        responderCodigo(CODCLI);
        assertEquals("Dispositivo vinculado correctamente.", mensaje(dialogo()));
        assertEquals(CODCLI, codcli());
        assertEquals("Planta Norte", tools.READ_CONFIG(ctx).get("NOMBRE"));
        assertEquals("KEY-DE-PRUEBA", tools.READ_CONFIG(ctx).get("KEY_LUXAND_SDK"));
        assertNotSame(antes, MainActivity.TimerSincroniza);
        java.lang.reflect.Field preview = MainActivity.class.getDeclaredField("mPreview");
        preview.setAccessible(true);
        assertNotNull("face library set up", preview.get(a));

        // a code the server refuses for this device
        a.findViewById(R.id.btn_reconfig).performClick();
        idle();
        responderCodigo("9999");
        assertEquals("Dispositivo IMEI: " + tools.GET_IMEI(ctx) + ", no configurado en su versión EvdeTor.", mensaje(dialogo()));
        assertEquals(CODCLI, codcli());

        // pending marks the server refuses
        tools.writeToFileConfig("99999999¶EG¶01-01-2024 08:00:00¶0¶0¶¶X§", ctx, tools.getStringVar(R.string.ARCHIVO_MARCACIONES, ctx));
        a.findViewById(R.id.btn_reconfig).performClick();
        idle();
        responderCodigo(CODCLI);
        assertEquals("Error al enviar información al servidor, no puede reconfigurar. (Cod. ES232496814)", mensaje(dialogo()));
        tools.writeToFileConfig("", ctx, tools.getStringVar(R.string.ARCHIVO_MARCACIONES, ctx));

        // the server does not answer
        System.setProperty("controlroll.servidor", "http://127.0.0.1:1");
        a.findViewById(R.id.btn_reconfig).performClick();
        idle();
        responderCodigo(CODCLI);
        assertEquals("Error de servidor. (Cod. ES7895491484)", mensaje(dialogo()));
        assertEquals(CODCLI, codcli());

        // no internet
        sinInternet();
        a.findViewById(R.id.btn_reconfig).performClick();
        idle();
        assertEquals(a.getString(R.string.mensaje_sin_internet), mensaje(dialogo()));
    }
}
