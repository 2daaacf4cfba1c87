/*
 * Exercises employee synchronization in MainActivity against the fake server, started either by
 * the activity's startup timer or by the restart button. textos records every text the sync label
 * takes, and esperar idles until a given label appears. tools.largo_array_sincroniza sets how many
 * device employees go into each sincroniza_ws call, which the tests check through the len_dispo
 * parameter. The tests also check the RUT.croll and main employee files the sync rewrites, and how
 * a new sync token or a missing network stops it.
 */
package com.evdetor.controlrollapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import webservice.FaceIdServer;

/** Employee sync (SINCRONIZAR_VERSION) from its timer and from the restart button. */
public class SincronizacionTest extends AppTestBase {

    @Override
    String datos() {
        // The server knows only the base data plus employee 44444444, with PIN 4321.
        return DATOS + "EMPLEADO|1001|44444444|Eva Paz|E|4321|PLANTILLA44|\n";
    }

    /** The device's employee in the main file and its RUT.croll, as the sync writes them. */
    static void empleadoEnDispositivo(Context ctx, String rut, String letra, String nombre, String plantilla, String pin) {
        // This writes the same letter&RUT&name&template&PIN¶ .croll format that the assertions
        // read back.
        tools.writeToFileConfig(letra + "&" + rut + "&" + nombre + "&" + plantilla + "&" + pin + "¶", ctx, rut + ".croll");
        tools.add_colaborador_archivo_principal(ctx, false, rut, "letra", pin, letra, "");
    }

    /** Every text the label takes from now on. */
    static List<String> textos(MainActivity activity) {
        // The listener only catches texts set after it is added, so it has to be attached before
        // the sync starts.
        final List<String> textos = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.txt_sicronizando)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(Editable s) {
                textos.add(s.toString());
            }
        });
        return textos;
    }

    /** Idles the main looper until the label's last text starts with fin (up to 10 s). */
    static void esperar(List<String> textos, String fin) throws InterruptedException {
        // The wait is done when the newest recorded text starts with fin. A text seen earlier does
        // not count.
        esperar("etiqueta " + fin, 10000, () -> !textos.isEmpty() && textos.get(textos.size() - 1).startsWith(fin));
    }

    static int listasRecibidas(FaceIdServer servidor) {
        int n = 0;
        for (FaceIdServer.Llamada l : servidor.llamadas("sincroniza_ws")) {
            // Only calls that sent a non-empty device list are counted.
            n += l.parametros.get("len_dispo").isEmpty() ? 0 : 1;
        }
        return n;
    }

    @Test
    public void sincronizaAlIniciarPorSuTimer() throws Exception {
        vincular(ctx);
        empleadoEnDispositivo(ctx, "11111111", "A", "Ana Rojas", "PLANTILLA11", "9999"); // PIN changed on the server
        empleadoEnDispositivo(ctx, "22222222", "L", "Luis Soto", "", "5678");            // unchanged
        empleadoEnDispositivo(ctx, "33333333", "X", "Ex Empleado", "", "1111");          // removed on the server
        // With 3 device employees and a batch size of 2, the list goes out in two calls: 2
        // employees, then 1.
        tools.largo_array_sincroniza = 2;

        // The listener is hooked between create and start, so the labels of the startup sync are
        // recorded.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        List<String> textos = textos(c.get());
        c.start().postCreate(null).resume().visible();
        esperar(textos, "Sincronizado ");

        assertEquals("[Verificando 2/3, Verificando 3/3, Obteniendo 1/1]", textos.subList(0, 3).toString());
        assertTrue(textos.get(3).matches("Sincronizado \\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        List<FaceIdServer.Llamada> llamadas = servidor.llamadas("sincroniza_ws");
        // Each employee is sent as RUT|letter||PIN, and entries are joined with ¶.
        assertEquals("11111111|A||9999¶22222222|L||5678", llamadas.get(0).parametros.get("len_dispo"));
        assertEquals("33333333|X||1111", llamadas.get(1).parametros.get("len_dispo"));
        assertEquals(2, listasRecibidas(servidor));

        // The server's PIN 1234 replaces 9999. 44444444 gets a file from the server's record, and
        // 33333333's file is emptied.
        assertEquals("A&11111111&Ana Rojas&PLANTILLA11&1234¶", tools.readFromFileConfig(ctx, "11111111.croll"));
        assertEquals("E&44444444&Eva Paz&PLANTILLA44&4321¶", tools.readFromFileConfig(ctx, "44444444.croll"));
        assertEquals("", tools.readFromFileConfig(ctx, "33333333.croll"));
        StringBuilder ruts = new StringBuilder();
        for (Object r : tools.get_empleados_archivo(ctx)) {
            ruts.append(((Object[]) r)[0]).append(' ');
        }
        // The main file lists the unchanged employee first, then the updated one, then the new
        // one.
        assertEquals("22222222 11111111 44444444 ", ruts.toString());
    }

    @Test
    public void reinicioSincronizaYSeDetieneConTokenNuevoOSinInternet() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        vincular(ctx);
        for (String rut : new String[]{"11111111", "22222222", "33333333"}) {
            empleadoEnDispositivo(ctx, rut, "A", "Nombre", "", "0000");
        }
        // With a batch size of 1, three calls would be needed, so stopping after the first call
        // shows up in the call count.
        tools.largo_array_sincroniza = 1;

        // another sync starting (a new token) while the first batch is on its way stops this one
        List<String> textos = textos(activity);
        ((TextView) activity.findViewById(R.id.txt_sicronizando)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            // Renewing the token when the first label appears makes the running sync stop after
            // its single call.
            public void afterTextChanged(Editable s) {
                if (s.toString().equals("Verificando 1/3")) {
                    tools.set_token_sincro(ctx);
                }
            }
        });
        activity.findViewById(R.id.btn_restar_app).performClick();
        idle();
        assertEquals("[Verificando 1/3, Sinc. Detenida..., Sinc. Detenida...]", textos.toString());
        assertEquals(1, servidor.llamadas("sincroniza_ws").size());

        // without internet, nothing is asked and the label says so
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        textos = textos(activity);
        activity.findViewById(R.id.btn_restar_app).performClick();
        idle();
        assertEquals("[Dispositivo no pudo sincronizarse a ExampleSync]", textos.toString());
        assertEquals(1, servidor.llamadas("sincroniza_ws").size());
        assertFalse(tools.readFromFileConfig(ctx, "11111111.croll").isEmpty());
    }

    @Test
    public void sinRespuestaDelServidorTerminaConError() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        vincular(ctx);
        // The system property points the server address at a port with no listener, so the label
        // gets only the error text.
        System.setProperty("controlroll.servidor", "http://127.0.0.1:1");   // nothing answers there
        List<String> textos = textos(activity);
        activity.findViewById(R.id.btn_restar_app).performClick();
        idle();
        assertEquals("[Error de Sincronización (Cod. 00044)]", textos.toString());
    }
}
