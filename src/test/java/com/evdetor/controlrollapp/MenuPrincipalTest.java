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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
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

    private static void tocar(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static Object campo(Object o, String nombre) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Feeds one non-blank camera frame to the recognition screen and draws it. */
    private static void mostrarCara(MainActivity a) throws Exception {
        Preview preview = (Preview) campo(a, "mPreview");
        ProcessImageAndDrawResults draw = (ProcessImageAndDrawResults) campo(a, "mDraw");
        assertNotNull("camera open", preview.mCamera);
        Camera.Size t = preview.mCamera.getParameters().getPreviewSize();
        byte[] nv21 = new byte[t.width * t.height * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            nv21[i] = (byte) (i * 7);
        }
        shadowOf(preview.mCamera).invokePreviewCallback(nv21);
        draw.draw(new Canvas(Bitmap.createBitmap(t.width, t.height, Bitmap.Config.ARGB_8888)));
        idle();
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

    /**
     * Log in and out: the service-control button needs a login; the login icon opens recognition
     * (LOGIN), the PIN of an enrolled employee and then her face log her in through LOGIN_USU_WS
     * and the menu shows her; the close icon's "SI" ends the session.
     */
    @Test
    public void iniciarYCerrarSesion() throws Exception {
        vincularArchivos();
        tools.writeToFileConfig("A&11111111&Ana Rojas&" + TEMPLATE_ANA + "&1234¶", ctx, "11111111.croll");
        tools.add_colaborador_archivo_principal(ctx, false, "11111111", "letra", "1234", "A", "");
        MainActivity a = abrir();

        a.findViewById(R.id.btcserv).performClick();
        idle();
        assertEquals("Debe iniciar sesión para abrir el control de servicio.", mensaje(dialogo()));

        a.findViewById(R.id.img_login).performClick();
        idle();
        assertEquals("LOGIN", tools.TipoMarcacionHace);
        assertEquals("R", tools.cual_viendo);
        for (View b : new View[]{a.btn1, a.btn2, a.btn3, a.btn4}) {
            tocar(b);
        }
        esperar(() -> MainActivity.label_filtro.getText().toString().equals("Esperando a: Ana Rojas"));
        mostrarCara(a);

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
        assertEquals("¿Confirma cerrar sesión?", mensaje(d));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", tools.readFromFileConfig(ctx, tools.getStringVar(R.string.ARCHIVO_LOGIN, ctx)));
        assertEquals(a.getString(R.string.string_login), ((TextView) a.findViewById(R.id.txt_login)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.img_login_close).getVisibility());
    }
}
