package com.evdetor.controlrollapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.luxand.FSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import webservice.FaceIdServer;

/**
 * Runs each test against a fresh web-service replacement on this machine, with the app's static
 * state (screen flags, timers, the login of an earlier test) set back to how a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The device's client code in DATOS, and its company. */
    static final String CODCLI = "1001";

    static final String DATOS = ""
            + "CLIENTE|1001|TIPO_MARCACION=FACEID;KEY_LUXAND_SDK=KEY-DE-PRUEBA;UTILIZA_GEO=false;MARCA_EG=true;MARCA_EC=true;"
            + "MARCA_MR=false;MARCA_RC=true;MARCA_SG=true;NOMBRE=Planta Norte;PERMITE_ENROLAR=true;PASS_CROLL=1234;PASS_ENROL=;"
            + "GMT_DISPO=-3;MARCA_ONLINE=false;VALIDA_MARCA_ONLINE=false;IMPRIME_EG=false;IMPRIME_EC=false;IMPRIME_RC=false;"
            + "IMPRIME_SG=false;EMP_RSOCIAL=Empresa Norte;NOTIFICA_PUSH=false;TS_INACTIVIDAD_ENVIO_MARCA=60;TS_CONSULTA_SERVIDOR=600\n"
            + "DISPOSITIVO|1001|*|7\n"
            + "EMPLEADO|1001|11111111|Ana Rojas|A|1234||\n"
            + "EMPLEADO|1001|22222222|Luis Soto|L|5678||\n"
            + "USUARIO|1001|11111111|Ana Rojas|501\n";

    private static final Class<?>[] CON_ESTADO = {tools.class, MainActivity.class};
    private static Map<Field, Object> inicial;

    FaceIdServer servidor;
    Application ctx;

    String datos() {
        return DATOS;
    }

    @Before
    public void arrancar() throws Exception {
        if (inicial == null) {
            inicial = new HashMap<>();
            for (Class<?> c : CON_ESTADO) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        inicial.put(f, copia(f.get(null)));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> e : inicial.entrySet()) {
            Object actual = e.getKey().get(null);
            if (actual instanceof Timer) {
                ((Timer) actual).cancel();
            }
            e.getKey().set(null, e.getValue() instanceof Timer ? new Timer() : copia(e.getValue()));
        }
        ctx = RuntimeEnvironment.getApplication();
        servidor = FaceIdServer.start(0, datos());
        System.setProperty("controlroll.servidor", servidor.url());
    }

    @After
    public void parar() throws Exception {
        licencia().setBoolean(null, false);
        for (Field f : inicial.keySet()) {
            if (f.get(null) instanceof Timer) {
                ((Timer) f.get(null)).cancel();
            }
        }
        ShadowLooper.idleMainLooper();
        servidor.stop();
        System.clearProperty("controlroll.servidor");
    }

    /** An array as a fresh copy of its content (a test may change its elements); any other value as it is. */
    private static Object copia(Object valor) {
        if (valor == null || !valor.getClass().isArray()) {
            return valor;
        }
        Object copia = Array.newInstance(valor.getClass().getComponentType(), Array.getLength(valor));
        System.arraycopy(valor, 0, copia, 0, Array.getLength(valor));
        return copia;
    }

    // ------------------------------------------------------------------ helpers

    /** The face stand-in's private licence flag (FSDK.activada), which no app code sets. */
    private static Field licencia() throws Exception {
        Field f = FSDK.class.getDeclaredField("activada");
        f.setAccessible(true);
        return f;
    }

    /** Puts a test of face recognition or enrolment behind the licence, which accepts no key; parar() sets it back. */
    static void licenciaActiva() throws Exception {
        licencia().setBoolean(null, true);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (asked once a step), up to 5 s. */
    static void esperar(String que, BooleanSupplier condicion) throws InterruptedException {
        esperar(que, 5000, condicion);
    }

    static void esperar(String que, long ms, BooleanSupplier condicion) throws InterruptedException {
        long fin = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < fin) {
            idle();
            if (condicion.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("no ocurrió: " + que);
    }

    /** Links the device to CODCLI as the app does, with the server's config for the client. */
    static void vincular(Context ctx) throws Exception {
        tools.writeToFileConfig(CODCLI, ctx, tools.getStringVar(R.string.ARCHIVO_CODCLI, ctx));
        new tools().GET_CONFIG(CODCLI, ctx);
    }

    void darPermisos() {
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Moves the device: the host's location service reports the place (GPS). */
    void ubicar(double latitud, double longitud) {
        Location lugar = new Location(LocationManager.GPS_PROVIDER);
        lugar.setLatitude(latitud);
        lugar.setLongitude(longitud);
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(lugar);
        idle();
    }

    /** Whether the timer was stopped: a stopped Timer takes no new task. */
    static boolean parado(Timer t) {
        try {
            t.schedule(new TimerTask() {
                public void run() {
                }
            }, 3600000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    static AlertDialog dialogo() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The latest dialog's message. */
    static String mensaje() {
        assertNotNull("sin diálogo", dialogo());
        return String.valueOf(shadowOf(dialogo()).getMessage());
    }

    /** A tap (down and up) on the view. */
    static void tocar(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    /** A field of o (null for a static one) declared in class c, private or not. */
    static Object campo(Object o, Class<?> c, String nombre) throws Exception {
        Field f = c.getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Hands a (non-blank) camera frame to the recognition preview and draws its view. */
    static void mostrarCara(MainActivity a) throws Exception {
        Preview preview = (Preview) campo(a, MainActivity.class, "mPreview");
        assertNotNull("cámara abierta", preview.mCamera);
        Camera.Size tam = preview.mCamera.getParameters().getPreviewSize();
        byte[] nv21 = new byte[tam.width * tam.height * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            nv21[i] = (byte) (i * 7);
        }
        shadowOf(preview.mCamera).invokePreviewCallback(nv21);
        ((View) campo(a, MainActivity.class, "mDraw")).draw(new Canvas(Bitmap.createBitmap(tam.width, tam.height, Bitmap.Config.ARGB_8888)));
    }
}
