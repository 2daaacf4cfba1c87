/*
 * Drives the app's rounds feature end to end under Robolectric, against the fake server whose
 * records come from datos(). Each test first calls abrirMenu, which links the device, enrolls two
 * employees and opens the rounds menu. loginCara, escanear and fotografiar then stand in for the
 * PIN pad with the camera face, the QR scanner activity and the camera app. escanear rebuilds
 * MainActivity from the intent the scanner sends back, so control and main change after every scan
 * and must be read again. Assertions read widgets by id, the app's config files through archivo,
 * and the sends recorded in servidor.rondas.
 */
package com.evdetor.controlrollapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import webservice.FaceIdServer;

/**
 * Rounds: the rounds menu, a scheduled round and an unscheduled one, from the main menu's rounds
 * button, with the face login (PIN and a camera frame) and the QR scanner as a user runs them.
 * Company 7: round 10 "Ronda norte" in CC01 (now, 30 minutes either side, and again in 3 hours)
 * with points 1 Portón and 2 Bodega; round 20 "Ronda sur" in CC02 in 4 hours. Luis may start the
 * company's rounds, Ana may not.
 */
public class RondasTest extends AppTestBase {

    /**
     * These times are taken from the clock once, when the class loads, and formatted as HH:mm by
     * hm. The round schedules below are therefore placed around the moment the tests run, and
     * AHORA is the current minute.
     */
    static final String AHORA = hm(0);
    static final String EN_2H = hm(120);
    static final String EN_3H = hm(180);
    /**
     * These RUT strings identify the two employees. In datos only LUIS gets a PERMISO_RONDA
     * record, so only LUIS can start rounds.
     */
    static final String LUIS = "22222222";
    static final String ANA = "11111111";

    /**
     * escanear replaces both fields, because the scan flow returns through a newly built
     * MainActivity.
     */
    ActivityController<MainActivity> control;
    MainActivity main;

    /**
     * The method adds minutos × 60000 ms to the current time and keeps only hour and minute. The
     * long literal keeps the product in long arithmetic. For example, hm(120) at 09:15 gives
     * "11:15".
     */
    static String hm(int minutos) {
        return new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + minutos * 60000L));
    }

    /**
     * The method builds a face-memory text: a fixed header line followed by the entry "1=" plus
     * the RUT. It encodes the text as Base64 with NO_WRAP, so the field contains no newline, '|',
     * '&' or '¶' and fits both the pipe-separated records and the '&'-separated .croll files.
     */
    static String memoria(String rut) {
        return Base64.encodeToString(("FSDK-TRACKER-MEMORY\n1=" + rut + "\n").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** RONDA line: 7 days, times for each weekday, holiday times and a time to skip. */
    static String ronda(String id, String cc, String nombre, String etiqueta, String horas, int antes, int despues,
                        String feriado, String omitir) {
        // Each of the seven day flags is true, and porDia repeats the same ';'-separated time list
        // once per day.
        String dias = "true|true|true|true|true|true|true";
        String porDia = horas + "|" + horas + "|" + horas + "|" + horas + "|" + horas + "|" + horas + "|" + horas;
        // After company 7, the fields are: id, cost center, name, two empty fields, the day flags,
        // "08:00", "Planta", two empty fields and the label, which the spinner shows as "Planta "
        // + label. Then come the point list, the minutes before and after, the per-day times, the
        // holiday times and the time to skip.
        return "RONDA|1001|7|" + id + "|" + cc + "|" + nombre + "|||" + dias + "|08:00|Planta|||" + etiqueta
                + "|1;Portón;1&2;Bodega;2|" + antes + "|" + despues + "|" + porDia + "|" + feriado + "|" + omitir + "\n";
    }

    @Override
    String datos() {
        // Round 10 gets PUNTO records and round 20 gets none. menuDeRondas relies on this when it
        // expects an empty points file for CC02.
        return DATOS
                + "EMPLEADO|1001|" + ANA + "|Ana Rojas|A|1234|" + memoria(ANA) + "|\n"
                + "EMPLEADO|1001|" + LUIS + "|Luis Soto|L|5678|" + memoria(LUIS) + "|\n"
                + "PERMISO_RONDA|1001|" + LUIS + "|7|*\n"
                + ronda("10", "CC01", "Ronda norte", "Norte", AHORA + ";" + EN_3H, 30, 30, "-", "-")
                + ronda("20", "CC02", "Ronda sur", "Sur", hm(240), 5, 5, "-", "-")
                + "PUNTO|1001|7|CC01|10|1|1|Portón\n"
                + "PUNTO|1001|7|CC01|10|2|2|Bodega\n";
    }

    @Test
    public void menuDeRondas() throws Exception {
        abrirMenu();
        // The last-update label holds a dd-MM-yyyy HH:mm:ss timestamp.
        assertTrue(texto(R.id.lbl_ult_actualiza_ronda).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        Spinner instalaciones = main.findViewById(R.id.s_find_ins_ronda);
        // There is one spinner entry per round's cost center, in the order of the data.
        assertEquals(2, instalaciones.getCount());
        assertEquals("Planta Norte", instalaciones.getItemAtPosition(0));
        assertEquals("Planta Sur", instalaciones.getItemAtPosition(1));
        // the first installation is chosen: its points, its next round and the one after
        assertEquals("Planta Norte", texto(R.id.lbl_ins_sel));
        // Point id 2 is resolved from the points loaded for CC01, the installation chosen by
        // default.
        assertEquals("Bodega", main.get_nombre_punto(2, main));
        assertEquals("Ronda norte", texto(R.id.lbl_prox_ronda_nombre));
        // The button text is "HOY " plus round 10's first time. The button is enabled because now
        // falls inside that round's 30 minutes either side.
        assertEquals("HOY " + AHORA, texto(R.id.btn_prox_ronda));
        assertTrue(main.findViewById(R.id.btn_prox_ronda).isEnabled());
        // The following round is round 10's second time, 3 hours ahead.
        assertTrue(texto(R.id.lbl_sig_ronda).endsWith(" " + EN_3H));
        // counters: 3 rounds today (two times of round 10, one of round 20), none done
        assertEquals("3", texto(R.id.lbl_total_rondas));
        assertEquals("0", texto(R.id.lbl_rondas_realizada));
        // Pending equals total minus done: 3 − 0 = 3.
        assertEquals("3", texto(R.id.lbl_rondas_pendientes));

        instalaciones.setSelection(1);
        idle();
        assertEquals("Planta Sur", texto(R.id.lbl_ins_sel));
        assertEquals("Ronda sur", texto(R.id.lbl_prox_ronda_nombre));
        assertFalse("4 hours ahead, outside its window", main.findViewById(R.id.btn_prox_ronda).isEnabled());
        // CC02 has no PUNTO records, so choosing it leaves the selected-installation points file
        // empty instead of keeping CC01's points.
        assertEquals("", archivo(R.string.ARCHIVO_PUNTOS_CC_SEL));
        // the round menu keeps the installation chosen: leave it and come back
        main.onBackPressed();
        idle();
        main.findViewById(R.id.btnrondas).performClick();
        idle();
        assertEquals("Planta Sur", ((Spinner) main.findViewById(R.id.s_find_ins_ronda)).getSelectedItem());
        assertEquals("Ronda sur", texto(R.id.lbl_prox_ronda_nombre));
    }

    @Test
    public void ventanaDeLaRonda() throws Exception {
        // A FERIADO record with today's date in dd-MM-yyyy makes today a holiday, so round 30's
        // holiday times apply.
        servidor.datos.agregar("FERIADO|1001|" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
        // CC03: a holiday, so its holiday time (now, window now..+30) replaces the weekday one
        servidor.datos.agregar(ronda("30", "CC03", "Ronda feriado", "Feriado", EN_3H, 0, 30, AHORA, "-").trim());
        // CC04: now is skipped, so the next is in 2 hours, 5 minutes either side
        servidor.datos.agregar(ronda("40", "CC04", "Ronda omitida", "Omitida", AHORA + ";" + EN_2H, 5, 5,
                AHORA + ";" + EN_2H, AHORA).trim());
        // CC05: X digits become digits
        servidor.datos.agregar(ronda("50", "CC05", "Ronda azar", "Azar", "0X:X5", 0, 0, "0X:X5", "-").trim());
        // CC06: only on tomorrow's weekday, now
        Calendar manana = Calendar.getInstance();
        // Tomorrow's weekday decides which single day flag round 60 gets.
        manana.add(Calendar.DATE, 1);
        String[] dias = "false|false|false|false|false|false|false".split("\\|");
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). The expression (d + 5) % 7 maps Monday
        // to 0 and Sunday to 6, so the flags start on Monday. For example, Wednesday (4) gives 9 %
        // 7 = 2.
        dias[(manana.get(Calendar.DAY_OF_WEEK) + 5) % 7] = "true";
        // The all-true day flags in the built line are swapped for the single-day mask.
        servidor.datos.agregar(ronda("60", "CC06", "Ronda mañana", "Mañana", AHORA, 30, 30, "-", "-").trim()
                .replace("true|true|true|true|true|true|true", String.join("|", dias)));
        abrirMenu();
        Spinner instalaciones = main.findViewById(R.id.s_find_ins_ronda);
        Button boton = main.findViewById(R.id.btn_prox_ronda);

        // The spinner lists CC01 to CC06 as indices 0 to 5, so index 3 is CC04.
        instalaciones.setSelection(3);
        idle();
        assertEquals("Ronda omitida", texto(R.id.lbl_prox_ronda_nombre));
        // The skipped AHORA time is passed over, so the button shows the 2-hour time. That time is
        // outside its 5-minute window, so the button is disabled.
        assertTrue(boton.getText().toString(), boton.getText().toString().endsWith(" " + EN_2H));
        assertFalse(boton.isEnabled());

        instalaciones.setSelection(4);
        idle();
        assertEquals("Ronda azar", texto(R.id.lbl_prox_ronda_nombre));
        // The pattern accepts a three-letter day prefix and any digits in place of the X
        // positions. The minute's tens digit is limited to 0–5.
        assertTrue(boton.getText().toString(), boton.getText().toString().matches("[A-Z]{3} 0\\d:[0-5]5"));

        // Index 2 is CC03. Its holiday time is AHORA, with 0 minutes before and 30 after.
        instalaciones.setSelection(2);
        idle();
        assertEquals("Ronda feriado", texto(R.id.lbl_prox_ronda_nombre));
        assertEquals("HOY " + AHORA, boton.getText().toString());
        // inside the window the choice keeps the button as it was; its timer turns it on
        assertFalse(boton.isEnabled());
        // The check polls for up to 15 s until the app's timer enables the button.
        esperar("botón habilitado", 15000, boton::isEnabled);

        // CC06, only tomorrow: its window falls tomorrow, not today
        instalaciones.setSelection(5);
        idle();
        assertFalse(boton.isEnabled());
        // The tag holds the computed schedule text. Finding "¶", tomorrow's date and a space in it
        // shows that the window was placed on tomorrow.
        assertTrue(boton.getTag().toString(), boton.getTag().toString().contains("¶" + new SimpleDateFormat("dd-MM-yyyy").format(manana.getTime()) + " "));
    }

    @Test
    public void rondaProgramada() throws Exception {
        licenciaActiva();
        abrirMenu();
        main.findViewById(R.id.btn_prox_ronda).performClick();
        idle();
        // PIN 1234 belongs to ANA, who has no round permission, so the access message appears.
        loginCara("1234");
        assertEquals("Usted no tiene acceso para iniciar ronda.", mensaje());
        // "Borrar" clears the typed digits, so the next PIN starts from an empty entry.
        tocar(boton("Borrar"));
        loginCara("5678");

        // the points, only the first pending one enabled; Finalizar refuses pending points
        assertEquals("Portón", ((Button) main.findViewById(0)).getText().toString());
        assertTrue(main.findViewById(0).isEnabled());
        assertFalse(main.findViewById(1).isEnabled());
        main.findViewById(R.id.btn_fin_ronda).performClick();
        idle();
        assertEquals("No puede finalizar la ronda, hay puntos pendientes.", mensaje());

        // a photo for the first point shows under it
        fotografiar(3000);
        LinearLayout fotos = main.findViewById(5000);
        assertEquals(View.VISIBLE, fotos.getVisibility());
        assertEquals(1, fotos.getChildCount());
        // a photo that could not be read is kept with an empty image, and the screen still loads
        tools.AppendToFileConfig("7¶10¶2¶2¶&", ctx, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG, ctx));

        // another point's QR is refused, its own marks it OK
        main.findViewById(0).performClick();
        escanear(qr(7, 2), "Código QR no válido para esta ronda.");
        // The scan rebuilt MainActivity, and the refused QR left point 0 pending.
        assertEquals("PDTE", estado(0));
        main.findViewById(0).performClick();
        escanear(qr(7, 1), null);
        assertEquals("OK", estado(0));
        // After the rebuild, point 0's photo strip still holds exactly the one photo taken
        // earlier.
        assertEquals(1, ((LinearLayout) main.findViewById(5000)).getChildCount());
        // Marking point 0 OK enables the next point.
        assertTrue(main.findViewById(1).isEnabled());

        // omitting the second after "SI" marks it OM; Finalizar then asks for a comment
        main.findViewById(1001).performClick();
        idle();
        AlertDialog pregunta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Confirma omitir este punto de la ronda?", shadowOf(pregunta).getMessage().toString());
        pregunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("OM", estado(1));
        main.findViewById(R.id.btn_fin_ronda).performClick();
        idle();
        assertEquals("Debe indicar un comentario ya que omitió puntos.", mensaje());
        // No send is made while the comment check fails.
        assertTrue(servidor.rondas.isEmpty());

        ((EditText) main.findViewById(R.id.i_obs_ronda)).setText("Bodega cerrada");
        main.findViewById(R.id.btn_fin_ronda).performClick();
        idle();
        assertEquals("Estimado(a) Luis Soto. La ronda se ha enviado correctamente.", mensaje());
        assertEquals(1, servidor.rondas.size());
        FaceIdServer.Envio enviada = servidor.rondas.get(0);
        // The sent text starts with company and round id. It carries one entry per point, marked
        // QR or OM, then the comment and the RUT. The extra field starts with point 1's photo
        // record.
        assertTrue(enviada.texto, enviada.texto.startsWith("7¶10¶"));
        assertTrue(enviada.texto, enviada.texto.contains("QR;7;10;1;") && enviada.texto.contains("OM;7;10;2;"));
        assertTrue(enviada.texto, enviada.texto.contains("¶Bodega cerrada¶" + LUIS + "¶"));
        assertTrue(enviada.extra.startsWith("7¶10¶1¶1¶"));
        // back in the menu, which reads its session record again
        assertEquals(View.VISIBLE, main.findViewById(R.id.cont_menu_ronda).getVisibility());
        assertEquals(2, ((Spinner) main.findViewById(R.id.s_find_ins_ronda)).getCount());
        // Finishing empties the round login session file.
        assertEquals("", archivo(R.string.ARCHIVO_LOGIN_RONDA));
    }

    @Test
    public void rondaSinInternetSeEnviaConLaSiguienteYCancelarLaDescarta() throws Exception {
        licenciaActiva();
        abrirMenu();
        // The round is finished with the network removed, so it is kept locally instead of sent.
        omitirTodoYFinalizar(false);
        assertEquals("Estimado(a) Luis Soto. Ups! Ahora no tienes internet, la ronda se guardó y se enviará cuando realices una nueva.", mensaje());
        assertTrue(servidor.rondas.isEmpty());
        // The unsent round waits in the finished-rounds file.
        assertTrue(archivo(R.string.ARCHIVO_RONDA_REALIZADAS).startsWith("7¶10¶"));

        main.findViewById(R.id.btn_prox_ronda).performClick();
        idle();
        loginCara("5678");
        // Cancelling a newly started round discards the in-progress file. It sends nothing,
        // including the stored round.
        main.findViewById(R.id.btn_cancelar_ronda).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.cont_menu_ronda).getVisibility());
        assertEquals("", archivo(R.string.ARCHIVO_RONDA_EN_PROCESO));
        assertTrue(servidor.rondas.isEmpty());

        // Finishing online sends the new round and the stored one, 2 sends in all, and empties the
        // finished-rounds file.
        omitirTodoYFinalizar(true);
        assertEquals(2, servidor.rondas.size());
        assertEquals("", archivo(R.string.ARCHIVO_RONDA_REALIZADAS));
    }

    @Test
    public void rondaNoProgramada() throws Exception {
        licenciaActiva();
        abrirMenu();
        main.findViewById(R.id.btn_ronda_no_prog).performClick();
        idle();
        loginCara("5678");

        // The unscheduled screen has no fixed point list, so its button is found by its text.
        Button marcar = boton("Marcar Punto");
        marcar.performClick();
        // Point 9 has no PUNTO record for CC01 and is refused.
        escanear(qr(7, 9), "Código QR no válido para este CECOS.");
        boton("Marcar Punto").performClick();
        escanear(qr(7, 2), null);
        // The scanned point's name sits at id 2001 and its time at id 20001.
        assertEquals("Bodega", texto(2001));
        assertTrue(texto(20001).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        fotografiar(3001);
        assertEquals(1, ((LinearLayout) main.findViewById(5001)).getChildCount());

        main.findViewById(R.id.btn_fin_ronda).performClick();
        idle();
        assertEquals("Estimado(a) Luis Soto. La ronda se ha enviado correctamente.", mensaje());
        FaceIdServer.Envio enviada = servidor.rondas.get(0);
        // Round id -1 marks an unscheduled round. The sent text places CC01 after the RUT.
        assertTrue(enviada.texto, enviada.texto.startsWith("7¶-1¶") && enviada.texto.contains("QR;7;-1;2;"));
        assertTrue(enviada.texto, enviada.texto.contains("¶" + LUIS + "¶CC01¶"));
        assertTrue(enviada.extra.startsWith("7¶-1¶2¶1¶"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.cont_menu_ronda).getVisibility());

        // A second unscheduled round is started and cancelled, so the send count stays at 1.
        main.findViewById(R.id.btn_ronda_no_prog).performClick();
        idle();
        loginCara("5678");
        assertNotNull(boton("Marcar Punto"));
        main.findViewById(R.id.btn_cancelar_ronda).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.cont_menu_ronda).getVisibility());
        assertEquals("", archivo(R.string.ARCHIVO_RONDA_EN_PROCESO));
        assertEquals(1, servidor.rondas.size());
    }

    /** A linked device with Ana and Luis enrolled; the app started and its rounds button clicked. */
    void abrirMenu() throws Exception {
        // Each row holds RUT, letter, name and PIN. It is written both to the main employee file
        // and to RUT.croll as letter&RUT&name&memory&PIN¶.
        vincular(ctx);
        for (String[] e : new String[][]{{ANA, "A", "Ana Rojas", "1234"}, {LUIS, "L", "Luis Soto", "5678"}}) {
            tools.add_colaborador_archivo_principal(ctx, false, e[0], e[1], e[3], "", "");
            tools.writeToFileConfig(e[1] + "&" + e[0] + "&" + e[2] + "&" + memoria(e[0]) + "&" + e[3] + "¶", ctx, e[0] + ".croll");
        }
        darPermisos();
        // setup() runs the activity through create, start, post-create, resume and visible.
        control = Robolectric.buildActivity(MainActivity.class).setup();
        main = control.get();
        idle();
        main.findViewById(R.id.btnrondas).performClick();
        idle();
    }

    /** Starts round 10, omits both points, writes a comment and finishes, online or not. */
    void omitirTodoYFinalizar(boolean conInternet) throws Exception {
        main.findViewById(R.id.btn_prox_ronda).performClick();
        idle();
        loginCara("5678");
        // Each point is omitted through its 1000+index control, and the latest confirmation dialog
        // is accepted.
        for (int punto = 0; punto < 2; punto++) {
            main.findViewById(1000 + punto).performClick();
            idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        ((EditText) main.findViewById(R.id.i_obs_ronda)).setText("Sin acceso");
        // The active network is saved and set to null only for the offline case. It is restored
        // after the finish click, so later steps are online again.
        ConnectivityManager red = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo activa = red.getActiveNetworkInfo();
        if (!conInternet) {
            shadowOf(red).setActiveNetworkInfo(null);
        }
        main.findViewById(R.id.btn_fin_ronda).performClick();
        idle();
        shadowOf(red).setActiveNetworkInfo(activa);
    }

    /** Types the PIN on the face screen and shows the camera a face. */
    void loginCara(String pin) throws Exception {
        // The static flag is reset, so the wait below sees the value set by this login and not by
        // an earlier one.
        MainActivity.iniciar_reconocimiento = 0;
        for (char d : pin.toCharArray()) {
            tocar(boton(String.valueOf(d)));
        }
        esperar("reconocimiento iniciado", () -> MainActivity.iniciar_reconocimiento == 1);
        mostrarCara(main);
        idle();
    }

    /** The scanner the last click started reads contenido; an error is shown and closed. */
    void escanear(String contenido, String error) throws Exception {
        ShadowActivity sombra = shadowOf(main);
        Intent[] abierto = new Intent[1];
        // The lambda needs an effectively final variable, so a one-element array carries the
        // intent out of it while the check polls for the scanner start.
        esperar("escáner abierto", () -> (abierto[0] = sombra.getNextStartedActivity()) != null);
        // MainActivity is paused and stopped, as it would be behind the scanner.
        control.pause().stop();
        scan_qr escaner = Robolectric.buildActivity(scan_qr.class, abierto[0]).setup().get();
        MarcacionQrTest.mostrarQr(escaner, contenido);
        idle();
        if (error != null) {
            AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(error, shadowOf(dialogo).getMessage().toString());
            dialogo.cancel();
            idle();
        }
        // Even after a cancelled error dialog, the scanner must start MainActivity again with tipo
        // "RONDA".
        Intent vuelta = shadowOf(escaner).getNextStartedActivity();
        assertEquals("RONDA", vuelta.getStringExtra("tipo"));
        // The returning MainActivity replaces control and main for the rest of the test.
        control = Robolectric.buildActivity(MainActivity.class, vuelta).setup();
        main = control.get();
        idle();
    }

    /** A point's photo button: the camera app answers with a picture. */
    void fotografiar(int idBoton) throws Exception {
        // Registering an activity that answers ACTION_IMAGE_CAPTURE lets the app find a camera to
        // start.
        ComponentName camara = new ComponentName("com.ejemplo.camara", "com.ejemplo.camara.Captura");
        IntentFilter filtro = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(camara);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(camara, filtro);
        // FileProvider keeps the storage roots of the first test that used it
        ((java.util.Map<?, ?>) campo(null, android.support.v4.content.FileProvider.class, "sCache")).clear();
        // Earlier started intents are dropped, so the capture request is the next one.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(idBoton).performClick();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 200×150 JPEG is written to the path the app stored in pictureFilePath, as a camera
        // would, before RESULT_OK is delivered.
        Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try (FileOutputStream salida = new FileOutputStream((String) campo(main, MainActivity.class, "pictureFilePath"))) {
            salida.write(jpeg.toByteArray());
        }
        ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        assertNull("one tap opens the camera once", shadowOf(main).getNextStartedActivityForResult());
        shadowOf(main).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent());
        shadowOf(main).clearNextStartedActivities();
        idle();
    }

    /**
     * The content is Base64 of "QR_RONDA&emp&punto". For example, qr(7, 1) encodes "QR_RONDA&7&1".
     */
    static String qr(int emp, int punto) {
        return Base64.encodeToString(("QR_RONDA&" + emp + "&" + punto).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    String archivo(int id) {
        return tools.readFromFileConfig(ctx, tools.getStringVar(id, ctx));
    }

    /**
     * The tag of view 2000 + index holds the point state: PDTE, OK or OM.
     */
    String estado(int punto) {
        return main.findViewById(2000 + punto).getTag().toString();
    }

    String texto(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    Button boton(String texto) {
        return buscar(main.getWindow().getDecorView(), texto);
    }

    /**
     * The search walks the view tree depth-first, children in index order. It returns the first
     * Button whose text matches exactly, or null if none does.
     */
    static Button buscar(View v, String texto) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(texto)) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = buscar(((ViewGroup) v).getChildAt(i), texto);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
