/*
 * Tests the screen that shows assigned staff, opened from the marking screen's btn_verasig after a
 * password prompt. The first test seeds two log entries and the EC and correlative files, and
 * answers the prompt with "1234". It then checks the shown settings, push token, key and log, and
 * that the delete and reset buttons empty those files. The second test checks that a wrong answer
 * and an empty server password both refuse entry and leave the button enabled.
 */
package com.evdetor.controlrollapp;

import static com.evdetor.controlrollapp.EnrolamientoTest.abierta;
import static com.evdetor.controlrollapp.EnrolamientoTest.abrio;
import static com.evdetor.controlrollapp.EnrolamientoTest.abrirMarca;
import static com.evdetor.controlrollapp.EnrolamientoTest.responder;
import static com.evdetor.controlrollapp.EnrolamientoTest.titulo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The assigned-staff screen (btn_verasig on the marking screen, then Ver_Asignados). */
public class VerAsignadosTest extends AppTestBase {

    @Test
    public void verAsignadosMuestraDatosYLogYVacia() throws Exception {
        vincular(ctx);
        tools.log_croll(ctx, "primero");
        tools.log_croll(ctx, "segundo");
        String archivoEc = tools.getStringVar(R.string.ARCHIVO_EC, ctx);
        String archivoCorrelativo = tools.getStringVar(R.string.ARCHIVO_CORRELATIVO, ctx);
        tools.writeToFileConfig("01-01-2026&11111111¶", ctx, archivoEc);
        tools.writeToFileConfig("7", ctx, archivoCorrelativo);
        MainActivity a = abrirMarca();

        a.findViewById(R.id.btn_verasig).performClick();
        idle();
        assertEquals("Ingrese Clave Para Ver Información", titulo());
        responder("1234");
        Intent abierta = abierta(a, Ver_Asignados.class);
        assertNotNull(abierta);
        Ver_Asignados v = Robolectric.buildActivity(Ver_Asignados.class, abierta).setup().get();

        String texto = ((TextView) v.findViewById(R.id.textView3)).getText().toString();
        assertTrue(texto, texto.contains("-TS_INACTIVIDAD_ENVIO_MARCA: 60 \n-TS_CONSULTA_SERVIDOR: 600\n"));
        // The stub token is 152 characters long, so only its first 50 are expected on screen.
        assertTrue(texto, texto.contains("-TOKEN PUSH: " + FirebaseInstanceId.getInstance().getToken().substring(0, 50) + "\n"));
        assertTrue(texto, texto.contains("-KEY: KEY-DE-PRU...-DE-PRUEBA\n"));
        assertTrue("newest first: " + texto, texto.indexOf("segundo") < texto.indexOf("primero"));

        v.findViewById(R.id.btn_del_log).performClick();
        assertEquals("", tools.readFromFileConfig(ctx, tools.getStringVar(R.string.ARCHIVO_LOG, ctx)));
        v.findViewById(R.id.btn_rest_ec).performClick();
        assertEquals("", tools.readFromFileConfig(ctx, archivoEc));
        assertEquals("", tools.readFromFileConfig(ctx, archivoCorrelativo));
        assertTrue(tools.readFromFileConfig(ctx, tools.getStringVar(R.string.ARCHIVO_LOG, ctx)).contains("Dato Archivo CORR: 7"));

        v.onBackPressed();
        assertTrue(abrio(v, MainActivity.class));

        // a push token shorter than 50 characters is shown whole, and the buttons still work
        ctx.getSharedPreferences("com.google.firebase.iid.FirebaseInstanceId", Context.MODE_PRIVATE).edit().putString("token", "corto").commit();
        // Rebuilding from the same intent makes the screen read the token again, which getToken
        // now takes from the stored preference "corto".
        v = Robolectric.buildActivity(Ver_Asignados.class, abierta).setup().get();
        assertTrue(((TextView) v.findViewById(R.id.textView3)).getText().toString().contains("-TOKEN PUSH: corto\n"));
        // A fresh entry gives the delete button something to clear on the rebuilt screen.
        tools.log_croll(ctx, "tercero");
        v.findViewById(R.id.btn_del_log).performClick();
        assertEquals("", tools.readFromFileConfig(ctx, tools.getStringVar(R.string.ARCHIVO_LOG, ctx)));
    }

    @Test
    public void verAsignadosClaveVaciaOErrada() throws Exception {
        vincular(ctx);
        MainActivity a = abrirMarca();
        a.findViewById(R.id.btn_verasig).performClick();
        idle();
        responder("9999");
        assertEquals("Clave no válida...", mensaje());

        // With the server's password set to empty and the config reloaded, an empty answer is
        // still refused.
        servidor.datos.clientes.get(CODCLI).put("PASS_CROLL", "");
        new tools().GET_CONFIG(CODCLI, ctx);
        a.findViewById(R.id.btn_verasig).performClick();
        idle();
        responder("");
        assertEquals("Clave no válida...", mensaje());
        assertFalse(abrio(a, Ver_Asignados.class));
        // After a refused password the marking screen's button must be enabled again.
        assertTrue("buttons unlocked", a.findViewById(R.id.btn_verasig).isEnabled());
    }
}
