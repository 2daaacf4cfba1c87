/*
 * Drives the service-control screen of MainActivity against the web-service replacement, whose
 * data adds a supervisor's activities, tasks, questions and cost centres. Most tests link the
 * device, log in as 11111111 (user 501), build the activity and press the control button; the
 * first opens the screen unlogged and the distance test first places the device. They then follow
 * the screen through tools.cual_viendo ("CS" list, "CS_T" tasks, "CS_P" questions) and
 * MainActivity.actividad_en_curso, which holds the running activity. iniciar stores the activity
 * in a field that abrirControl reuses, so it must run first, and places the device at LUGAR when
 * the location service gave nothing.
 */
package com.evdetor.controlrollapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** Control de servicio: the activities of the logged-in supervisor, their tasks and questions. */
public class ControlServicioTest extends AppTestBase {

    /**
     * The installation's latitude and longitude, spliced into every ACTIVIDAD row; iniciar places
     * the device here when it has no fix.
     */
    static final String LUGAR = "|-33.45|-70.66|";

    /**
     * User 502 gets no ACTIVIDAD rows. Activities 10 and 15 run all day, 11 crosses midnight
     * (22:00–06:00), 12 runs 07:00–21:00, 13 runs 20:00–01:00, and 14 is the type-4 one that asks
     * for a cost centre. The last field of an ACTIVIDAD row (100) and of a CECO row (50) is the
     * tolerance in metres the refusal messages quote. Activity 10 has two tasks, the first with
     * two questions; activity 15 has none.
     */
    @Override
    String datos() {
        return DATOS
                + "USUARIO|1001|22222222|Luis Soto|502\n"
                + "ACTIVIDAD|1001|501|7|10|1|Turno Día|Ronda perimetral|Ana" + LUGAR + "00:00|23:59|1|100\n"
                + "ACTIVIDAD|1001|501|7|11|1|Turno Noche|Revisión nocturna|Ana" + LUGAR + "22:00|06:00|1|100\n"
                + "ACTIVIDAD|1001|501|7|12|1|Turno Tarde|Cierre|Ana" + LUGAR + "07:00|21:00|1|100\n"
                + "ACTIVIDAD|1001|501|7|13|1|Turno Vespertino|Relevo|Ana" + LUGAR + "20:00|01:00|1|100\n"
                + "ACTIVIDAD|1001|501|7|14|4|Supervisión|Visita|Ana" + LUGAR + "00:00|23:59|1|100\n"
                + "ACTIVIDAD|1001|501|7|15|1|Turno Día|Guardia|Ana" + LUGAR + "00:00|23:59|1|100\n"
                + "TAREA|1001|7|10|1|Revisar accesos\n"
                + "TAREA|1001|7|10|2|Revisar luces\n"
                + "TAREA|1001|7|14|1|Revisar guardia\n"
                + "PREGUNTA|1001|7|10|1|1|¿Puertas cerradas?\n"
                + "PREGUNTA|1001|7|10|1|2|¿Alarma activa?\n"
                + "PREGUNTA|1001|7|10|2|3|¿Luces encendidas?\n"
                + "CECO|1001|501|3|5|9|Bodega|Sur|-33.46|-70.66|50\n"
                + "CECO|1001|501|3|5|8|Oficina|Centro|-33.4502|-70.66|50\n";
    }

    /**
     * Grants the phone, network, storage, camera and fine-location permissions before every test.
     */
    @Before
    public void preparar() {
        darPermisos();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void abreControlDeServicioConLoDelServidor() throws Exception {
        // Linked but not logged in, so the control button only answers with a dialog.
        vincular(ctx);
        MainActivity a = iniciar();
        a.findViewById(R.id.btcserv).performClick();
        idle();
        assertEquals("Debe iniciar sesión para abrir el control de servicio.", mensaje());

        new tools().LOGIN_USU_WS(ctx, "11111111");
        a = abrirControl();
        assertEquals("CS", tools.cual_viendo);
        // One button per ACTIVIDAD row of user 501.
        assertEquals(6, botones(a).size());
        // The label is type name, description plus person, then the time window.
        assertEquals("Turno Día\nRonda perimetral Ana\n00:00 - 23:59", boton(a, "Ronda perimetral").getText().toString());
        // Stored rows keep the fields after the client code (and after the supervisor for cost
        // centres), joined with ¶.
        assertTrue(leer(R.string.ARCHIVO_TAREAS).contains("7¶14¶1¶Revisar guardia"));
        assertTrue(leer(R.string.ARCHIVO_PREGUNTAS).contains("7¶10¶2¶3¶¿Luces encendidas?"));
        assertTrue(leer(R.string.ARCHIVO_CECOS_SUP).contains("3¶5¶8¶Oficina¶Centro¶-33.4502¶-70.66¶50"));

        a.onBackPressed();
        idle();
        // The login file is emptied before user 502 logs in; with no activities the list stays
        // empty and a message is shown.
        tools.writeToFileConfig("", ctx, tools.getStringVar(R.string.ARCHIVO_LOGIN, ctx));
        new tools().LOGIN_USU_WS(ctx, "22222222");
        a.findViewById(R.id.btcserv).performClick();
        idle();
        assertEquals("No registra actividades configuradas. Contacte a su superior directo.", mensaje());
        assertEquals(0, botones(a).size());
    }

    @Test
    public void iniciarActividadMuestraTareasYCuentaSusMinutos() throws Exception {
        MainActivity a = conSesion();
        boton(a, "Ronda perimetral").performClick();
        idle();
        assertEquals("CS_T", tools.cual_viendo);
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_tareas).getVisibility());
        LinearLayout tareas = a.findViewById(R.id.cont_tareas);
        assertEquals(2, tareas.getChildCount());
        assertEquals("Revisar accesos", ((Button) tareas.getChildAt(0)).getText().toString());
        Button fin = a.findViewById(R.id.btn_fin_act);
        // Finishing is refused until the activity's countdown ends.
        assertFalse(fin.isEnabled());
        esperarYaPuede(a);
        assertTrue(fin.isEnabled());

        // back: the list shows it running; another one asks before replacing it
        a.onBackPressed();
        idle();
        // Leaving the tasks keeps the activity running, and its button gains this suffix.
        assertTrue(boton(a, "Ronda perimetral").getText().toString().endsWith("\n(En Curso)"));
        boton(a, "Guardia").performClick();
        idle();
        AlertDialog confirma = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirma).getMessage().toString().startsWith("Ya existe otra actividad en curso"));
        confirma.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("CS_T", tools.cual_viendo);
        // Confirming replaces the running activity with 15, which has no TAREA rows, so the task
        // list is empty.
        assertTrue(MainActivity.actividad_en_curso[0].toString().startsWith("7¶15¶"));
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.cont_tareas)).getChildCount());
    }

    @Test
    public void tareasYPreguntasGuardanRespuestasDentroDelPerimetro() throws Exception {
        MainActivity a = conSesion();
        boton(a, "Ronda perimetral").performClick();
        idle();
        ((LinearLayout) a.findViewById(R.id.cont_tareas)).getChildAt(0).performClick();
        idle();
        assertEquals("CS_P", tools.cual_viendo);
        LinearLayout preguntas = a.findViewById(R.id.cont_preguntas);
        // Rows alternate question and comment, so child 1 is the first question's comment and
        // child 2 the second question.
        assertEquals(4, preguntas.getChildCount());   // two questions, each with its comment row
        CheckBox alarma = (CheckBox) ((LinearLayout) preguntas.getChildAt(2)).getChildAt(0);
        assertEquals("¿Alarma activa?", alarma.getText().toString());

        alarma.setChecked(true);
        EditText comentario = (EditText) ((LinearLayout) preguntas.getChildAt(1)).getChildAt(0);
        comentario.setText("Sin novedad");
        // Answers are written on change, one entry per question: activity, task, question, text,
        // checked, position, comment. The untouched question 3 of task 2 is already present.
        String datos = MainActivity.actividad_en_curso[2].toString();
        assertTrue(datos, datos.contains("7¶10¶1¶2¶¿Alarma activa?¶true¶-33.45¶-70.66¶"));
        assertTrue(datos, datos.contains("7¶10¶1¶1¶¿Puertas cerradas?¶false¶-33.45¶-70.66¶Sin novedad"));
        assertTrue(datos, datos.contains("7¶10¶2¶3¶"));
        // the task opened again shows its saved comment
        a.onBackPressed();
        idle();
        ((LinearLayout) a.findViewById(R.id.cont_tareas)).getChildAt(0).performClick();
        idle();
        // Reopening the task rebuilds the rows from the saved answers.
        assertEquals("Sin novedad", ((EditText) ((LinearLayout) preguntas.getChildAt(1)).getChildAt(0)).getText().toString());

        // 0.01° of latitude is about 1.1 km, well past the 100 m tolerance, so the next change is
        // refused and the saved answers stay as they were.
        ubicar(-33.46, -70.66);   // 1.1 km away
        alarma.setChecked(false);
        idle();
        assertEquals("Ha salido del perímetro autorizado, favor vuelva a la instalación para continuar y finalizar su actividad.", mensaje());
        assertEquals(datos, MainActivity.actividad_en_curso[2].toString());

        // Back steps one level at a time: questions to tasks, then tasks to the list.
        a.onBackPressed();
        idle();
        assertEquals("CS_T", tools.cual_viendo);
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_tareas).getVisibility());
        a.onBackPressed();
        idle();
        assertEquals("CS", tools.cual_viendo);
        assertEquals(6, botones(a).size());
    }

    @Test
    public void finalizarEnviaOGuardaParaLaProxima() throws Exception {
        MainActivity a = conSesion();
        boton(a, "Guardia").performClick();
        idle();
        esperarYaPuede(a);
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo red = cm.getActiveNetworkInfo();
        // A null active network makes the app store the finished activity instead of sending it.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.btn_fin_act).performClick();
        idle();
        assertTrue(mensaje().endsWith("Ups! Ahora no tienes internet, la actividad se guardó y se enviará cuando realices una nueva."));
        assertEquals(0, servidor.actividades.size());
        assertEquals("CS", tools.cual_viendo);
        // The stored activity leaves "(En Curso)" but is not marked done.
        assertFalse(boton(a, "Guardia").getText().toString().contains("("));

        shadowOf(cm).setActiveNetworkInfo(red);
        boton(a, "Ronda perimetral").performClick();
        idle();
        esperarYaPuede(a);
        a.findViewById(R.id.btn_fin_act).performClick();
        idle();
        assertEquals("Estimado(a) Ana Rojas. La actividad se ha enviado correctamente.", mensaje());
        // With the network back, finishing sends the new activity and the stored one: 10 arrives
        // first, then 15.
        assertEquals(2, servidor.actividades.size());
        assertTrue(servidor.actividades.get(0).texto.startsWith("7¶10¶"));
        assertTrue(servidor.actividades.get(1).texto.startsWith("7¶15¶"));
        assertEquals("CS", tools.cual_viendo);
        assertEquals(null, MainActivity.actividad_en_curso[0]);
        assertTrue(boton(a, "Ronda perimetral").getText().toString().endsWith("\n(Realizada)"));
    }

    // ------------------------------------------------------------------ rules

    /** At 02:30 local time: a window crossing midnight is open, others closed; done is refused. */
    @Test
    public void horarioYRealizada() throws Exception {
        TimeZone antes = TimeZone.getDefault();
        try {
            // Minutes since midnight UTC, 0–1439.
            long ahora = System.currentTimeMillis() / 60000 % 1440;
            // Offset that makes local time 02:30 (150 minutes). Example: at 10:00 UTC, ahora =
            // 600, (150 − 600) % 1440 = −450, +1440 → 990, so GMT+16:30, and 600 + 990 = 1590 ≡
            // 150.
            long desfase = ((150 - ahora) % 1440 + 1440) % 1440;
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", desfase / 60, desfase % 60)));
            vincular(ctx);
            new tools().LOGIN_USU_WS(ctx, "11111111");
            // Sends activity 10 as done before the list is built, so it comes back marked
            // "(Realizada)".
            new tools().ENVIA_CONTROL_SS_ONLINE_WS(ctx, new Object[]{"7¶10¶1"});
            iniciar();
            MainActivity a = abrirControl();

            // At 02:30 Cierre (07:00–21:00) has not opened and Relevo (20:00–01:00) has already
            // closed.
            for (String nombre : new String[]{"Cierre", "Relevo"}) {
                boton(a, nombre).performClick();
                idle();
                assertEquals(nombre, "Aun no puede comenzar la actividad según configuración.", mensaje());
            }
            Button hecha = boton(a, "Ronda perimetral");
            assertTrue(hecha.getText().toString().endsWith("\n(Realizada)"));
            hecha.performClick();
            idle();
            assertEquals("Actividad ya realizada.", mensaje());
            assertEquals(null, MainActivity.actividad_en_curso[0]);

            // Revisión nocturna's window crosses midnight, so 02:30 falls inside it and the
            // activity starts.
            boton(a, "Revisión nocturna").performClick();
            idle();
            assertEquals("CS_T", tools.cual_viendo);
            assertTrue(MainActivity.actividad_en_curso[0].toString().startsWith("7¶11¶"));
        } finally {
            // The default zone is static and would leak into later tests.
            TimeZone.setDefault(antes);
        }
    }

    /** The device's place (as the location service gives it) against the activity's and the cost centre's tolerance. */
    @Test
    public void distanciaALaInstalacionYAlCecos() throws Exception {
        // Set before the activity starts, so geo_latitud_actual is non-zero and iniciar does not
        // move the device to LUGAR.
        Location lejos = new Location(LocationManager.GPS_PROVIDER);
        lejos.setLatitude(-33.452);   // 222 m from the activity
        lejos.setLongitude(-70.66);
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, lejos);
        MainActivity a = conSesion();
        boton(a, "Ronda perimetral").performClick();
        idle();
        assertEquals("No puede iniciar la actividad ya que se encuentra a 222mt de la instalación, la tolerancia máxima permitida es de 100mt.", mensaje());
        assertEquals(null, MainActivity.actividad_en_curso[0]);

        // 0.0005° of latitude is about 55 m, within the activity's 100 m but outside both
        // cost-centre checks except Oficina's 50 m.
        ubicar(-33.4505, -70.66);   // 55 m: inside the activity's, 33 m from Oficina, 1055 m from Bodega
        elegirCecos(a, 0);
        // Item 0 is Bodega, about 1 km south, beyond its 50 m tolerance.
        assertEquals("No puede iniciar la actividad ya que se encuentra a 1056mt de la instalación, la tolerancia máxima permitida es de 50mt.", mensaje());
        assertEquals(null, MainActivity.actividad_en_curso[0]);

        elegirCecos(a, 1);
        assertEquals("CS_T", tools.cual_viendo);
        assertEquals("Revisar guardia", ((Button) ((LinearLayout) a.findViewById(R.id.cont_tareas)).getChildAt(0)).getText().toString());
        // Slot 6 keeps the chosen cost centre's code, 8 for Oficina.
        assertEquals(8, MainActivity.actividad_en_curso[6]);
        a.onBackPressed();
        idle();
        // A cost-centre activity's label shows the centre's name and area in place of the
        // description.
        assertEquals("Supervisión\nOficina Centro\n00:00 - 23:59\n(En Curso)", boton(a, "Oficina").getText().toString());
    }

    // ------------------------------------------------------------------ helpers

    private void elegirCecos(MainActivity a, int cual) {
        boton(a, "Visita").performClick();
        idle();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Seleccione CECOS", shadowOf(dialogo).getTitle().toString());
        assertEquals("Oficina Centro", shadowOf(dialogo).getItems()[1].toString());
        shadowOf(dialogo).clickOnItem(cual);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Set by iniciar and read by abrirControl.
     */
    private MainActivity actividad;

    private MainActivity iniciar() {
        // setup() runs the activity through its full start-up lifecycle.
        actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Zero latitude means no location has been reported.
        if (tools.geo_latitud_actual == 0) {   // no place from the location service: at the installation
            ubicar(-33.45, -70.66);
        }
        return actividad;
    }

    private MainActivity abrirControl() {
        actividad.findViewById(R.id.btcserv).performClick();
        idle();
        return actividad;
    }

    /**
     * Linking comes first so the client's config is stored before the login and the activity
     * start.
     */
    private MainActivity conSesion() throws Exception {
        vincular(ctx);
        new tools().LOGIN_USU_WS(ctx, "11111111");
        iniciar();
        return abrirControl();
    }

    private String leer(int archivo) {
        return tools.readFromFileConfig(ctx, tools.getStringVar(archivo, ctx));
    }

    private static List<Button> botones(MainActivity a) {
        List<Button> lista = new ArrayList<>();
        LinearLayout caja = a.findViewById(R.id.cont_menu_control_service);
        // A missing container yields an empty list, as when user 502 has no activities.
        for (int i = 0; caja != null && i < caja.getChildCount(); i++) {
            lista.add((Button) caja.getChildAt(i));
        }
        return lista;
    }

    /**
     * Matches on a substring, so any part of the label (description, person or cost centre) finds
     * the button; the first match wins.
     */
    private static Button boton(MainActivity a, String texto) {
        for (Button b : botones(a)) {
            if (b.getText().toString().contains(texto)) {
                return b;
            }
        }
        throw new AssertionError("no activity " + texto);
    }

    /** Ends the countdown (its next tick goes past zero) and waits for the finish button. */
    private static void esperarYaPuede(MainActivity a) throws InterruptedException {
        // The static interval is restored before the next test, since AppTestBase resets
        // MainActivity's static fields.
        MainActivity.interval = 0;
        TextView txt = a.findViewById(R.id.txt_timer_pmin);
        esperar("Ya puede...", () -> "Ya puede...".contentEquals(txt.getText()));
    }
}
