/*
 * Drives MainActivity under Robolectric against the AppTestBase server to check the marking screen
 * and face marks. abrirMarca links the device, waits until both employees' PINs resolve locally,
 * and switches to the marking screen ("M"). abrirReconocimiento and teclearPin then move to
 * recognition ("R") and answer the PIN pad, mostrarCara supplies a face, and marcas reads back
 * what was stored. The tests read the static state that MainActivity and tools keep (cual_viendo,
 * TipoMarcacionHace, label_filtro), so each helper waits on that state before the next step.
 * Server config is set either before abrirMarca, so linking fetches it, or later through config,
 * which fetches it again.
 */
package com.evdetor.controlrollapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Timer;

/** The marking screen and face marks: from the main menu's marking button to the saved mark. */
public class MarcacionTest extends AppTestBase {

    /** Ana's tracker memory as the face library saves it: her face under her RUT. */
    static final String TEMPLATE_ANA = Base64.getEncoder().encodeToString(
            "FSDK-TRACKER-MEMORY\n1=11111111\n".getBytes(StandardCharsets.UTF_8));
    /**
     * Same dd-MM-yyyy form as the date field of a stored mark, so prefix checks can expect today's
     * date.
     */
    static final String HOY = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

    /**
     * Ana counts as enrolled because her empty template field after code A and PIN 1234 is filled;
     * Luis (5678) keeps none, and one activity at -33,45/-70,66 with tolerance 100 is added for
     * the distance test.
     */
    @Override
    String datos() {
        return DATOS.replace("|A|1234||", "|A|1234|" + TEMPLATE_ANA + "|")
                + "ACTIVIDAD|1001|501|7|1|1|Turno Día|Ronda perimetral|Ana|-33,45|-70,66|00:00|23:59|1|100\n"
                + "TAREA|1001|7|1|1|Revisar accesos\n";
    }

    /** Changes the client's config on the server and fetches it again. */
    void config(String clave, String valor) throws Exception {
        // Editing the server's map alone changes nothing on the device; the GET_CONFIG call is
        // what brings the new value over.
        servidor.datos.clientes.get(CODCLI).put(clave, valor);
        new tools().GET_CONFIG(CODCLI, ctx);
    }

    /** A linked device started, its employees synced, on the marking screen. */
    MainActivity abrirMarca() throws Exception {
        vincular(ctx);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sync runs in the background, so the test polls until both PINs map to their RUTs before
        // the marking button is used.
        esperar("empleados sincronizados", () -> tools.get_rut_empleado_por_pin(ctx, "1234").equals("11111111")
                && tools.get_rut_empleado_por_pin(ctx, "5678").equals("22222222"));
        MainActivity.button_faceid.performClick();
        // The click only posts work to the main looper; idling runs it so cual_viendo is already
        // "M" when checked.
        ShadowLooper.idleMainLooper();
        assertEquals("M", tools.cual_viendo);
        return activity;
    }

    /** Whether a dialog with that message was shown after the first 'desde' dialogs. */
    static boolean mostrado(int desde, String mensaje) {
        // Dialogs shown before index 'desde' are skipped, so earlier alerts with the same text
        // can't satisfy the check; a null message becomes "null" and never matches.
        for (Dialog d : ShadowDialog.getShownDialogs().subList(desde, ShadowDialog.getShownDialogs().size())) {
            if (d instanceof AlertDialog && mensaje.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    /** Taps a face button and waits for the recognition screen with its PIN pad. */
    static void abrirReconocimiento(MainActivity activity, View boton) throws InterruptedException {
        boton.performClick();
        // cual_viendo turns "R" before the pad is ready, so the wait also requires the label to
        // exist and show the PIN prompt.
        esperar("pantalla de reconocimiento", () -> tools.cual_viendo.equals("R") && MainActivity.label_filtro != null
                && MainActivity.label_filtro.getText().toString().equals("Ingrese su PIN"));
    }

    /** Types a PIN on the pad (Borrar first) and waits for its answer in the label. */
    static String teclearPin(MainActivity a, String pin) throws InterruptedException {
        // Indexed by digit: for '7', c - '0' is 7 and picks btn7.
        Button[] teclas = {a.btn0, a.btn1, a.btn2, a.btn3, a.btn4, a.btn5, a.btn6, a.btn7, a.btn8, a.btn9};
        // The leading 'B' presses btn_del first, so digits left from an earlier attempt don't join
        // the new PIN.
        for (char c : ("B" + pin).toCharArray()) {
            long t = SystemClock.uptimeMillis();
            (c == 'B' ? a.btn_del : teclas[c - '0']).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        // btn_del enabled again marks the end of the PIN check, and the label then holds its
        // answer, e.g. "Esperando a: Ana Rojas" for 1234.
        esperar("respuesta al PIN", () -> a.btn_del.isEnabled());
        return MainActivity.label_filtro.getText().toString();
    }

    String marcas() {
        // Marks are joined by § and their fields by ¶, as the tests split them; an empty string
        // means nothing is stored.
        return tools.readFromFileConfig(ctx, tools.getStringVar(R.string.ARCHIVO_MARCACIONES, ctx));
    }

    @Test
    public void pantallaDeMarcacionMuestraDispositivoYBotonesSegunConfig() throws Exception {
        MainActivity a = abrirMarca();

        assertEquals(tools.GET_IMEI(ctx), ((TextView) a.findViewById(R.id.lbl_IMEI)).getText().toString());
        assertEquals("Planta Norte", ((TextView) a.findViewById(R.id.lbl_marcacion)).getText().toString());
        // The version label shows " | " followed by the client code.
        assertEquals(" | " + CODCLI, ((TextView) a.findViewById(R.id.lbl_version_cr)).getText().toString());
        // MARCA_MR=false: its buttons off and its row hidden; the others on
        assertFalse(MainActivity.btn_merienda.isEnabled());
        assertFalse(MainActivity.qr_mr.isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.tr_btn_merienda).getVisibility());
        for (View v : new View[]{MainActivity.btn_entrada, MainActivity.qr_eg, MainActivity.btn_entrada_colacion,
                MainActivity.qr_ec, MainActivity.btn_regreso_cola, MainActivity.qr_rc, MainActivity.btn_salida, MainActivity.qr_sg}) {
            assertTrue(v.isEnabled());
        }
        TextView ultimo = a.findViewById(R.id.lbl_ult_envio);
        // The label is refreshed by a timer, so the test waits for it rather than reading it at
        // once.
        esperar("etiqueta de último envío", () -> ultimo.getText().toString().equals(tools.GET_ULTIMO_ENVIO(ctx)));
        // the activity made again: the old one's label timer stops
        Timer etiqueta = (Timer) campo(a, MainActivity.class, "timer_ult_envio");
        a.recreate();
        idle();
        assertTrue(parado(etiqueta));
    }

    @Test
    public void marcaConRostroDesdeElPinYLaCamaraUnaColacionAlDia() throws Exception {
        // Without an active licence the face doesn't produce a mark, as sinLicenciaElRostroNoMarca
        // shows.
        licenciaActiva();
        MainActivity a = abrirMarca();
        abrirReconocimiento(a, MainActivity.btn_entrada_colacion);
        assertEquals("EC", tools.TipoMarcacionHace);

        // Three PINs in turn: one no employee has, Luis's without a template, and Ana's, which
        // leads to face recognition.
        assertEquals("PIN ingresado no coincide...", teclearPin(a, "9999"));
        assertEquals("Luis Soto... Sin Enrolamiento", teclearPin(a, "5678"));
        assertEquals("Esperando a: Ana Rojas", teclearPin(a, "1234"));

        mostrarCara(a);
        // The -1 limit keeps trailing empty fields, so index 6 exists even when the code is empty.
        String[] marca = marcas().split("§")[0].split("¶", -1); // rut¶tipo¶fecha¶lat¶lon¶foto¶codigo
        // 22 characters cover the RUT (8), ¶, EC, ¶ and the 10-character date: 8+1+2+1+10.
        assertEquals("11111111¶EC¶" + HOY, marcas().substring(0, 22));
        assertTrue(marca[5].length() > 100); // the photo of the frame
        assertEquals("A", marca[6]); // the employee code
        assertEquals("¡MARCACIÓN VÁLIDA!", mensaje());
        assertEquals("Sr(a) ANA ROJAS", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // Runs the pending return, after which the marking screen is shown again.
        ShadowLooper.idleMainLooper();
        assertEquals("M", tools.cual_viendo);
        assertTrue(servidor.marcas.isEmpty()); // MARCA_ONLINE=false: kept on the device

        // a second EC the same day is refused (not validated online)
        abrirReconocimiento(a, MainActivity.btn_entrada_colacion);
        assertEquals("Esperando a: Ana Rojas", teclearPin(a, "1234"));
        // Counted before the second face so mostrado only checks dialogs from this attempt.
        int antes = ShadowDialog.getShownDialogs().size();
        mostrarCara(a);
        // Still one record: the refused EC added nothing.
        assertEquals(1, marcas().split("§").length);
        assertTrue(mostrado(antes, "Ya realizó marcación de entrada colación hoy."));
    }

    @Test
    public void sinLicenciaElRostroNoMarca() throws Exception {
        MainActivity a = abrirMarca();
        abrirReconocimiento(a, MainActivity.btn_entrada_colacion);
        assertEquals("Esperando a: Ana Rojas", teclearPin(a, "1234"));
        mostrarCara(a);
        assertEquals("", marcas());
    }

    @Test
    public void antesDelReconocimientoHoraVinculoColaboradoresKeyYUbicacion() throws Exception {
        // No vincular call, so the device starts unlinked and the client-code prompt appears.
        Robolectric.buildActivity(MainActivity.class).setup(); // not linked
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // the client-code prompt
        MainActivity.button_faceid.performClick();
        ShadowLooper.idleMainLooper();
        View salida = MainActivity.btn_salida;

        salida.performClick();
        // Each following step removes only the condition just reported, so the next click stops at
        // the next check in order: link, employees, key, location, clock, internet.
        esperar("no vinculado", () -> "Dispositivo no vinculado.".equals(mensaje()));
        assertFalse("loading dialog closed", ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));

        vincular(ctx);
        salida.performClick();
        esperar("sin colaboradores", () -> mensaje().startsWith("Sin Colaboradores asignados"));

        tools.add_colaborador_archivo_principal(ctx, false, "11111111", "letra", "1234", "A", "");
        config("KEY_LUXAND_SDK", "");
        salida.performClick();
        esperar("sin key", () -> mensaje().startsWith("Key no configurada."));

        config("KEY_LUXAND_SDK", "KEY-DE-PRUEBA");
        config("UTILIZA_GEO", "true");
        salida.performClick();
        esperar("sin ubicación", () -> "Estamos obteniendo su ubicación.".equals(mensaje()));
        assertEquals("M", tools.cual_viendo);

        // the device's clock an hour off the server's: -1
        servidor.hora = new Date(System.currentTimeMillis() + 3600 * 1000);
        salida.performClick();
        String hora = tools.FORMATO_HORA.format(servidor.hora);
        // The device's hh:mm is matched by pattern, while the server's hour is formatted exactly.
        assertTrue(mensaje(), mensaje().matches("La hora de su dispositivo \\d\\d:\\d\\d no coincide con la hora del servidor " + hora + "\\."));
        // After the refusal the button works again, so the next click is accepted.
        assertTrue(salida.isEnabled());

        // no internet: -2
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        salida.performClick();
        assertEquals("Sin acceso a internet. No podemos validar el horario de su dispositivo.", mensaje());
        assertEquals("M", tools.cual_viendo);
    }

    @Test
    public void marcaEnLineaValidadaPorElServidorYEnvioFallido() throws Exception {
        licenciaActiva();
        // Set before abrirMarca so the config fetched while linking already asks for online
        // sending with server validation.
        servidor.datos.clientes.get(CODCLI).put("MARCA_ONLINE", "true");
        servidor.datos.clientes.get(CODCLI).put("VALIDA_MARCA_ONLINE", "true");
        MainActivity a = abrirMarca();

        // validated by the server and sent at once
        abrirReconocimiento(a, MainActivity.btn_entrada_colacion);
        teclearPin(a, "1234");
        mostrarCara(a);
        assertEquals("¡MARCACIÓN VÁLIDA!", mensaje());
        assertEquals(1, servidor.marcas.size());
        // 16 characters cover "FACE:" (5), the RUT (8), ¶ and EC.
        assertEquals("FACE:11111111¶EC", servidor.marcas.get(0).toString().substring(0, 16));
        // A mark accepted online leaves nothing in the local file.
        assertEquals("", marcas());
        assertTrue(tools.GET_ULTIMO_ENVIO(ctx).startsWith("Último envío: " + HOY));

        // a second EC the same day: the server's refusal is shown, nothing is kept
        ShadowLooper.idleMainLooper();
        abrirReconocimiento(a, MainActivity.btn_entrada_colacion);
        teclearPin(a, "1234");
        mostrarCara(a);
        assertEquals("Ya realizó marcación de entrada colación hoy.", mensaje());
        assertEquals("", marcas());
        assertEquals(1, servidor.marcas.size());

        // not validated; the server refuses the send: the mark stays on the device
        config("VALIDA_MARCA_ONLINE", "false");
        // With Ana gone from the server, the online send is refused.
        servidor.datos.empleados.remove(servidor.datos.empleado(CODCLI, "11111111"));
        ShadowLooper.idleMainLooper();
        abrirReconocimiento(a, MainActivity.btn_salida);
        teclearPin(a, "1234");
        int antes = ShadowDialog.getShownDialogs().size();
        mostrarCara(a);
        // 12 characters: the RUT, ¶, SG and ¶, so the refused mark stays on the device.
        assertEquals("11111111¶SG¶", marcas().substring(0, 12));
        assertEquals(1, servidor.marcas.size());
        assertTrue(mostrado(antes, "No se ha podido ingresar marcación en línea, envío se hará en próxima actualización."));
    }

    @Test
    public void marcaGuardadaLaEnviaElTimerAlQuedarInactivo() throws Exception {
        licenciaActiva();
        // Two seconds of inactivity before a stored mark is sent; the later check expects at least
        // 2000 ms.
        servidor.datos.clientes.get(CODCLI).put("TS_INACTIVIDAD_ENVIO_MARCA", "2");
        MainActivity a = abrirMarca();
        TextView ultimo = a.findViewById(R.id.lbl_ult_envio);
        // "-" is shown before any send has happened.
        esperar("etiqueta sin envíos", () -> ultimo.getText().toString().equals("Último envío: -"));

        abrirReconocimiento(a, MainActivity.btn_entrada);
        teclearPin(a, "1234");
        long marcada = System.currentTimeMillis();
        mostrarCara(a);
        assertTrue(marcas().startsWith("11111111¶EG¶"));

        // The timer sends only after the idle delay, so this wait allows up to 10000 ms.
        esperar("marca enviada", 10000, () -> servidor.marcas.size() == 1 && marcas().isEmpty());
        assertTrue(System.currentTimeMillis() - marcada >= 2000); // only once idle for TS_INACTIVIDAD_ENVIO_MARCA
        assertEquals("FACE:11111111¶EG", servidor.marcas.get(0).toString().substring(0, 16));
        ShadowLooper.idleMainLooper();
        // Looked up again because the return to the marking screen inflates new views.
        TextView etiqueta = a.findViewById(R.id.lbl_ult_envio); // the marking screen again
        esperar("etiqueta con el envío", () -> etiqueta.getText().toString().startsWith("Último envío: " + HOY));
    }

    @Test
    public void distanciaALaInstalacionAlIniciarUnaActividad() throws Exception {
        vincular(ctx);
        // A stored login lets the service-control button open without signing in.
        tools.writeToFileConfig("true¶Ana Rojas¶501", ctx, tools.getStringVar(R.string.ARCHIVO_LOGIN, ctx));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.button_control_service.performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup actividades = a.findViewById(R.id.cont_menu_control_service);
        // One entry, the ACTIVIDAD row added in datos.
        assertEquals(1, actividades.getChildCount());

        // 0.01 degrees of latitude south of the installation: 1112 m, tolerance 100 m
        ubicar(-33.46, -70.66);
        actividades.getChildAt(0).performClick();
        assertEquals("No puede iniciar la actividad ya que se encuentra a 1112mt de la instalación, "
                + "la tolerancia máxima permitida es de 100mt.", mensaje());
        assertEquals("CS", tools.cual_viendo);

        // 0.0005 degrees of latitude is about 56 m, inside the 100 m tolerance, so the activity
        // starts.
        ubicar(-33.4505, -70.66); // 56 m
        actividades.getChildAt(0).performClick();
        // "CS_T" is the task view, whose container becomes visible.
        assertEquals("CS_T", tools.cual_viendo);
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_tareas).getVisibility());
    }
}
