package com.evdetor.controlrollapp;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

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
                        inicial.put(f, f.get(null));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> e : inicial.entrySet()) {
            Object actual = e.getKey().get(null);
            if (actual instanceof Timer) {
                ((Timer) actual).cancel();
            }
            e.getKey().set(null, e.getValue() instanceof Timer ? new Timer() : e.getValue());
        }
        ctx = RuntimeEnvironment.getApplication();
        servidor = FaceIdServer.start(0, datos());
        System.setProperty("controlroll.servidor", servidor.url());
    }

    @After
    public void parar() throws Exception {
        for (Field f : inicial.keySet()) {
            if (f.get(null) instanceof Timer) {
                ((Timer) f.get(null)).cancel();
            }
        }
        ShadowLooper.idleMainLooper();
        servidor.stop();
        System.clearProperty("controlroll.servidor");
    }
}
