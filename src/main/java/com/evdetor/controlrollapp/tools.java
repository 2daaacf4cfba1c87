package com.evdetor.controlrollapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Estado compartido por las pantallas, archivos del dispositivo, configuración, colaboradores y las
 * llamadas al servicio web. Las llamadas SOAP responden una lista de textos: [0] "true"/"false"
 * (aceptado), [1] mensaje, y desde [2] los datos (el detalle de cada una está sobre su método).
 */
public class tools {

    /* ------------------------------ Estado de las pantallas ------------------------------ */

    /** Pantalla a la vista: "I" (el menú, la primera), "M", "R", "CS", "CS_T", "CS_P", "CR" o "" al reiniciar. */
    public static String cual_viendo = "I";
    public static boolean muestra_inicio = false;
    public static boolean muestra_marca = false;
    public static boolean muestra_reconocimiento = false;
    public static boolean muestra_control_service = false;
    public static boolean muestra_control_de_ronda = false;
    public static boolean APP_ABIERTA = false;
    /** "EG", "EC", "MR", "RC", "SG", "LOGIN", "LOGIN_RONDA" o "". */
    public static String TipoMarcacionHace = "";
    public static String LETRA_FILTRO_VIENDO = "";
    public static boolean CANDADO_ABIERTO = false;
    public static int id_ronda_a_iniciar = 0;
    public static String emp_ronda_a_iniciar = "";
    public static String fecha_y_hora_ronda_a_iniciar = "";
    public static boolean login_ronda_ok = false;
    public static double geo_latitud_actual = 0;
    public static double geo_longitud_actual = 0;
    public static LocationManager locationManager = null;
    public static Context contexto_app = null;
    public static Timer TimerPmin = new Timer();
    /** Colaboradores por envío en la sincronización. */
    public static int largo_array_sincroniza = 50;
    /** Verdadero mientras una sincronización de colaboradores pedida sin pantalla está en curso. */
    public static boolean bajando_colaboradores = false;
    /** Último token push aceptado por el servidor. */
    public static String TOKEN_PUSH_DISPOSITIVO = "";
    /** "rut&nombre" de la última marcación válida. */
    public static String MARCACION_OK = "";
    public static final SimpleDateFormat FORMATO_HORA = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat FORMATO_FECHA_HORA = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    /* Archivos que sólo usa esta clase. */
    private static final String ARCHIVO_EMPLEADOS = "empleados.croll";
    private static final String ARCHIVO_FERIADOS = "feriados.croll";
    private static final String ARCHIVO_TOKEN_SINCRO = "token_sincro.croll";
    private static final String ARCHIVO_ULTIMO_ENVIO = "ultimo_envio.croll";
    private static final String ARCHIVO_CONTROL_SS_PENDIENTES = "control_ss_pendientes.croll";

    private static ProgressDialog dialogo_carga = null;
    private static Timer TimerEnvio = null;
    private static Timer TimerConsulta = null;
    private static volatile long ULTIMA_ACTIVIDAD = System.currentTimeMillis();

    /* ------------------------------------ Archivos ------------------------------------ */

    public static String getStringVar(int id, Context ctx) {
        return ctx.getString(id);
    }

    public static File getStorageDir(Context ctx, String nombre) {
        File dir = new File(ctx.getFilesDir(), nombre);
        dir.mkdirs();
        return dir;
    }

    /** Texto del archivo en el almacenamiento de la app; "" si no existe. */
    public static synchronized String readFromFileConfig(Context ctx, String nombre) {
        File archivo = new File(ctx.getFilesDir(), nombre);
        if (!archivo.exists()) {
            return "";
        }
        try (FileInputStream entrada = new FileInputStream(archivo)) {
            ByteArrayOutputStream contenido = new ByteArrayOutputStream();
            byte[] bloque = new byte[8192];
            int leidos;
            while ((leidos = entrada.read(bloque)) > 0) {
                contenido.write(bloque, 0, leidos);
            }
            return new String(contenido.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void writeToFileConfig(String texto, Context ctx, String nombre) {
        escribir(texto, ctx, nombre, false);
    }

    public static void AppendToFileConfig(String texto, Context ctx, String nombre) {
        escribir(texto, ctx, nombre, true);
    }

    private static synchronized void escribir(String texto, Context ctx, String nombre, boolean agregar) {
        try (FileOutputStream salida = new FileOutputStream(new File(ctx.getFilesDir(), nombre), agregar)) {
            salida.write(texto.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Agrega "fecha texto♦" al log; Ver_Asignados lo separa en '♦'. */
    public static void log_croll(Context ctx, String texto) {
        String fecha = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        AppendToFileConfig(fecha + " " + texto + "♦", ctx, getStringVar(R.string.ARCHIVO_LOG, ctx));
    }

    /* ------------------------------ Dispositivo y configuración ------------------------------ */

    /** Código de cliente guardado: "" sin vincular, "ERROR" si la vinculación falló. */
    public static String GET_CODCLI(Context ctx) {
        return readFromFileConfig(ctx, getStringVar(R.string.ARCHIVO_CODCLI, ctx));
    }

    /** Identificador del dispositivo (ANDROID_ID; sin él, un valor fijo). */
    public static String GET_IMEI(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return (id == null || id.isEmpty()) ? "000000000000000" : id;
    }

    /**
     * Configuración del dispositivo: ARCHIVO_CONFIG guarda "CLAVE=valor" separados por '¶'; las
     * claves que falten quedan con su valor por defecto.
     */
    public static Hashtable<String, Object> READ_CONFIG(Context ctx) {
        Hashtable<String, Object> config = new Hashtable<>();
        for (String clave : new String[]{"UTILIZA_GEO", "MARCA_EG", "MARCA_EC", "MARCA_MR", "MARCA_RC", "MARCA_SG",
                "PERMITE_ENROLAR", "MARCA_ONLINE", "VALIDA_MARCA_ONLINE", "IMPRIME_EG", "IMPRIME_EC", "IMPRIME_RC",
                "IMPRIME_SG", "NOTIFICA_PUSH"}) {
            config.put(clave, "false");
        }
        for (String clave : new String[]{"TIPO_MARCACION", "KEY_LUXAND_SDK", "NOMBRE", "PASS_CROLL", "PASS_ENROL", "EMP_RSOCIAL"}) {
            config.put(clave, "");
        }
        for (String clave : new String[]{"GMT_DISPO", "TS_INACTIVIDAD_ENVIO_MARCA", "TS_CONSULTA_SERVIDOR"}) {
            config.put(clave, "0");
        }
        for (String linea : readFromFileConfig(ctx, getStringVar(R.string.ARCHIVO_CONFIG, ctx)).split("¶")) {
            int igual = linea.indexOf('=');
            if (igual > 0) {
                config.put(linea.substring(0, igual), linea.substring(igual + 1));
            }
        }
        return config;
    }

    /**
     * GET_CONFIG: obj_cod_cli, obj_imei -> [0] aceptado, [1] mensaje, [2] "CLAVE=valor¶..." (ARCHIVO_CONFIG),
     * [3] colaboradores asignados "run&run_asignado&empresa&centro¶..." (ARCHIVO_COLABORADORES).
     * Rechazado o sin respuesta, los archivos quedan como estaban.
     */
    public void GET_CONFIG(String cod_cli, Context ctx) throws InterruptedException {
        Object[] respuesta = llamar_ws(ctx, "GET_CONFIG", "obj_cod_cli", cod_cli, "obj_imei", GET_IMEI(ctx));
        if (aceptado(respuesta)) {
            writeToFileConfig(respuesta[2].toString(), ctx, getStringVar(R.string.ARCHIVO_CONFIG, ctx));
            writeToFileConfig(respuesta[3].toString(), ctx, getStringVar(R.string.ARCHIVO_COLABORADORES, ctx));
            SET_TIMERS(ctx, true);
        } else if (respuesta != null) {
            log_croll(ctx, "GET_CONFIG: " + respuesta[1]);
        }
    }

    /**
     * SET_VINCULACION: obj_cod_cli (el código ingresado), obj_imei -> [0] "true" si este dispositivo
     * está vinculado a ese cliente, [1] mensaje. Guarda el código si fue aceptado, "" si no, y
     * "ERROR" si el servidor no respondió.
     */
    public void SET_VINCULACION(String cod_cli, Context ctx) throws InterruptedException {
        Object[] respuesta = llamar_ws(ctx, "SET_VINCULACION", "obj_cod_cli", cod_cli, "obj_imei", GET_IMEI(ctx));
        String guardar;
        if (respuesta == null) {
            guardar = "ERROR";
        } else if (aceptado(respuesta)) {
            guardar = cod_cli;
        } else {
            guardar = "";
        }
        writeToFileConfig(guardar, ctx, getStringVar(R.string.ARCHIVO_CODCLI, ctx));
    }

    /** Sin vinculación vigente ("" o "ERROR"), vacía el código y la configuración del cliente anterior. */
    public void limpiar_archivo_vinculacion(Context ctx) {
        String cod_cli = GET_CODCLI(ctx);
        if (cod_cli.isEmpty() || cod_cli.equals("ERROR")) {
            writeToFileConfig("", ctx, getStringVar(R.string.ARCHIVO_CODCLI, ctx));
            writeToFileConfig("", ctx, getStringVar(R.string.ARCHIVO_CONFIG, ctx));
        }
    }

    /**
     * Con la pantalla principal la reconfiguración la hace MainActivity.reconfig_app; sin ella
     * (un push) sólo se vuelve a obtener la configuración.
     */
    public void reconfig_app(Context ctx, Activity activity, String origen) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).reconfig_app(ctx, origen);
            return;
        }
        String cod_cli = GET_CODCLI(ctx);
        if (!cod_cli.isEmpty() && !cod_cli.equals("ERROR") && tieneInternet(ctx, activity)) {
            try {
                GET_CONFIG(cod_cli, ctx);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void set_token_sincro(Context ctx) {
        writeToFileConfig(UUID.randomUUID().toString(), ctx, ARCHIVO_TOKEN_SINCRO);
    }

    public static String get_token_sincro(Context ctx) {
        return readFromFileConfig(ctx, ARCHIVO_TOKEN_SINCRO);
    }

    public static boolean tieneInternet(Context ctx, Activity activity) {
        ConnectivityManager conexiones = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = conexiones == null ? null : conexiones.getActiveNetworkInfo();
        return red != null && red.isConnected();
    }

    /* ---------------------------------- Colaboradores ---------------------------------- */
    /*
     * Archivo principal (ARCHIVO_EMPLEADOS): registros "RUT&dato1&dato2&dato3&dato4¶" tal como
     * llegan a add_colaborador_archivo_principal (la sincronización escribe "letra", PIN, código,
     * adicional).
     * RUT.croll: "CODIGO&RUT&NOMBRE&TEMPLATE&PIN¶"; el PIN del teclado se busca ahí, el mismo campo
     * que compara el reconocimiento.
     */

    /** Todos los registros del archivo principal, cada uno sus campos '&'. */
    public static Object[] get_empleados_archivo(Context ctx) {
        List<Object> registros = new ArrayList<>();
        for (String linea : readFromFileConfig(ctx, ARCHIVO_EMPLEADOS).split("¶")) {
            if (!linea.isEmpty()) {
                registros.add(linea.split("&", -1));
            }
        }
        return registros.toArray();
    }

    /** Los registros del archivo principal de ese RUT (vacío si no está). */
    public static Object[] get_empleado_archivo(Context ctx, String rut) {
        List<Object> registros = new ArrayList<>();
        for (Object registro : get_empleados_archivo(ctx)) {
            if (((Object[]) registro)[0].equals(rut)) {
                registros.add(registro);
            }
        }
        return registros.toArray();
    }

    /** Campos '&' del registro de RUT.croll: [0] código, [2] nombre, [3] template Base64, [4] PIN. */
    public static Object[] get_empleado_archivo_rut(Context ctx, String rut) {
        return readFromFileConfig(ctx, rut + ".croll").split("¶")[0].split("&", -1);
    }

    /** RUT del colaborador con ese PIN, "" si no hay. */
    public static String get_rut_empleado_por_pin(Context ctx, String pin) {
        for (Object registro : get_empleados_archivo(ctx)) {
            String rut = ((Object[]) registro)[0].toString();
            Object[] empleado = get_empleado_archivo_rut(ctx, rut);
            if (empleado.length > 4 && empleado[4].toString().equals(pin)) {
                return rut;
            }
        }
        return "";
    }

    /** Reemplaza (o con borrar, quita) el registro del RUT en el archivo principal. */
    public static synchronized void add_colaborador_archivo_principal(Context ctx, boolean borrar, String rut, String dato1, String dato2, String dato3, String dato4) {
        StringBuilder contenido = new StringBuilder();
        for (String linea : readFromFileConfig(ctx, ARCHIVO_EMPLEADOS).split("¶")) {
            if (!linea.isEmpty() && !linea.split("&", -1)[0].equals(rut)) {
                contenido.append(linea).append("¶");
            }
        }
        if (!borrar) {
            contenido.append(rut).append("&").append(dato1).append("&").append(dato2).append("&").append(dato3).append("&").append(dato4).append("¶");
        }
        writeToFileConfig(contenido.toString(), ctx, ARCHIVO_EMPLEADOS);
    }

    /* ------------------------------------- Login ------------------------------------- */

    /** ARCHIVO_LOGIN "logueado¶nombre¶código" en campos, null sin sesión. */
    public static Object[] get_datos_usu_login(Context ctx) {
        String datos = readFromFileConfig(ctx, getStringVar(R.string.ARCHIVO_LOGIN, ctx));
        return datos.isEmpty() ? null : datos.split("¶");
    }

    /** ARCHIVO_LOGIN_RONDA "logueado¶rut¶nombre" en campos, null sin sesión. */
    public static Object[] get_datos_usu_login_ronda(Context ctx) {
        String datos = readFromFileConfig(ctx, getStringVar(R.string.ARCHIVO_LOGIN_RONDA, ctx));
        return datos.isEmpty() ? null : datos.split("¶");
    }

    /**
     * LOGIN_USU_WS: obj_cod_cli, obj_imei, obj_rut -> [0] "true" si es usuario del cliente, [1] mensaje,
     * [2] nombre, [3] código. Aceptado, ARCHIVO_LOGIN = "true¶nombre¶código".
     */
    public boolean LOGIN_USU_WS(Context ctx, String rut) throws InterruptedException {
        Object[] respuesta = llamar_ws(ctx, "LOGIN_USU_WS", "obj_cod_cli", GET_CODCLI(ctx), "obj_imei", GET_IMEI(ctx), "obj_rut", rut);
        if (aceptado(respuesta)) {
            writeToFileConfig("true¶" + respuesta[2] + "¶" + respuesta[3], ctx, getStringVar(R.string.ARCHIVO_LOGIN, ctx));
            return true;
        }
        if (respuesta != null) {
            log_croll(ctx, "LOGIN_USU_WS: " + respuesta[1]);
        }
        return false;
    }

    /**
     * LOGIN_COL_WS: obj_cod_cli, obj_imei, obj_rut, obj_emp, obj_id_ronda (-1 no programada) -> [0] "true"
     * si puede iniciar esa ronda, [1] mensaje, [2] nombre. Aceptado, ARCHIVO_LOGIN_RONDA = "true¶rut¶nombre".
     */
    public boolean LOGIN_COL_WS(Context ctx, String rut, String emp) throws InterruptedException {
        Object[] respuesta = llamar_ws(ctx, "LOGIN_COL_WS", "obj_cod_cli", GET_CODCLI(ctx), "obj_imei", GET_IMEI(ctx),
                "obj_rut", rut, "obj_emp", emp, "obj_id_ronda", String.valueOf(id_ronda_a_iniciar));
        if (aceptado(respuesta)) {
            writeToFileConfig("true¶" + rut + "¶" + respuesta[2], ctx, getStringVar(R.string.ARCHIVO_LOGIN_RONDA, ctx));
            return true;
        }
        return false;
    }

    /* ------------------------------------ Marcación ------------------------------------ */

    /**
     * HORA_DISPO_VALIDA: obj_cod_cli, obj_imei -> [0] "true", [1] "", [2] hora del servidor
     * dd-MM-yyyy HH:mm:ss, [3] la misma en milisegundos. Devuelve {1, hora}; {-1, hora} si el
     * dispositivo difiere más de 5 minutos; {-2, ""} sin internet o sin respuesta.
     */
    public static Object[] hora_dispo_valida(Context ctx) {
        if (!tieneInternet(ctx, null)) {
            return new Object[]{-2, ""};
        }
        Object[] respuesta;
        try {
            respuesta = llamar_ws(ctx, "HORA_DISPO_VALIDA", "obj_cod_cli", GET_CODCLI(ctx), "obj_imei", GET_IMEI(ctx));
        } catch (InterruptedException e) {
            respuesta = null;
        }
        if (!aceptado(respuesta)) {
            return new Object[]{-2, ""};
        }
        long diferencia = Math.abs(System.currentTimeMillis() - Long.parseLong(respuesta[3].toString()));
        if (diferencia > 5 * 60 * 1000) {
            return new Object[]{-1, respuesta[2].toString()};
        }
        return new Object[]{1, respuesta[2].toString()};
    }

    /**
     * Una entrada colación al día por RUT: ARCHIVO_EC guarda "fecha&rut¶" del día y
     * ARCHIVO_CORRELATIVO cuenta las colaciones entregadas. Si puede, la deja registrada.
     */
    public boolean PUEDE_MARCAR_EC(Context ctx, String rut) {
        String hoy = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        String archivo_ec = getStringVar(R.string.ARCHIVO_EC, ctx);
        StringBuilder colaciones_hoy = new StringBuilder();
        for (String registro : readFromFileConfig(ctx, archivo_ec).split("¶")) {
            if (registro.equals(hoy + "&" + rut)) {
                return false;
            }
            if (registro.startsWith(hoy + "&")) {
                colaciones_hoy.append(registro).append("¶");
            }
        }
        writeToFileConfig(colaciones_hoy + hoy + "&" + rut + "¶", ctx, archivo_ec);
        String archivo_correlativo = getStringVar(R.string.ARCHIVO_CORRELATIVO, ctx);
        String correlativo = readFromFileConfig(ctx, archivo_correlativo).trim();
        writeToFileConfig(String.valueOf((correlativo.isEmpty() ? 0 : Integer.parseInt(correlativo)) + 1), ctx, archivo_correlativo);
        return true;
    }

    /**
     * VERIFICA_MARCA_ONLINE: obj_cod_cli, obj_imei, obj_codemp, obj_rut, obj_tipo, obj_fecha, obj_geolat,
     * obj_geolon -> [0] "true" si puede marcar, [1] mensaje de rechazo. Devuelve {[0], [1]}.
     */
    public Object[] verifica_marca_online(Context ctx, String codemp, String rut, String tipo, String fecha, String latitud, String longitud) throws InterruptedException {
        Object[] respuesta = llamar_ws(ctx, "VERIFICA_MARCA_ONLINE", "obj_cod_cli", GET_CODCLI(ctx), "obj_imei", GET_IMEI(ctx),
                "obj_codemp", codemp, "obj_rut", rut, "obj_tipo", tipo, "obj_fecha", fecha, "obj_geolat", latitud, "obj_geolon", longitud);
        if (respuesta == null) {
            return new Object[]{"false", "Error al validar marcación en línea, intente nuevamente."};
        }
        return new Object[]{respuesta[0], respuesta[1]};
    }

    /**
     * ENVIA_TODO_AL_SERVIDOR: obj_cod_cli, obj_imei, obj_marcaciones (ARCHIVO_MARCACIONES), obj_enrolados
     * (ARCHIVO_ENROLADOS) -> [0] "true" guardado, [1] mensaje. Aceptado, quita de los archivos lo enviado.
     * Verdadero también cuando no hay nada pendiente.
     */
    public boolean enviaTodoAlServidor(Context ctx) {
        String archivo_marcas = getStringVar(R.string.ARCHIVO_MARCACIONES, ctx);
        String archivo_enrolados = getStringVar(R.string.ARCHIVO_ENROLADOS, ctx);
        String marcaciones = readFromFileConfig(ctx, archivo_marcas);
        String enrolados = readFromFileConfig(ctx, archivo_enrolados);
        if (marcaciones.isEmpty() && enrolados.isEmpty()) {
            return true;
        }
        if (!tieneInternet(ctx, null)) {
            return false;
        }
        Object[] respuesta;
        try {
            respuesta = llamar_ws(ctx, "ENVIA_TODO_AL_SERVIDOR", "obj_cod_cli", GET_CODCLI(ctx), "obj_imei", GET_IMEI(ctx),
                    "obj_marcaciones", marcaciones, "obj_enrolados", enrolados);
        } catch (InterruptedException e) {
            return false;
        }
        if (!aceptado(respuesta)) {
            if (respuesta != null) {
                log_croll(ctx, "ENVIA_TODO_AL_SERVIDOR: " + respuesta[1]);
            }
            return false;
        }
        quitar_enviado(ctx, archivo_marcas, marcaciones);
        quitar_enviado(ctx, archivo_enrolados, enrolados);
        SET_ULTIMA_ACTIVIDAD(ctx, true);
        return true;
    }

    /** Deja en el archivo sólo lo agregado después de 'enviado'. */
    private static synchronized void quitar_enviado(Context ctx, String archivo, String enviado) {
        String actual = readFromFileConfig(ctx, archivo);
        writeToFileConfig(actual.startsWith(enviado) ? actual.substring(enviado.length()) : actual, ctx, archivo);
    }

    /** Marca ahora como última actividad; con enviado, también como último envío. */
    public static void SET_ULTIMA_ACTIVIDAD(Context ctx, boolean enviado) {
        ULTIMA_ACTIVIDAD = System.currentTimeMillis();
        if (enviado) {
            writeToFileConfig(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()), ctx, ARCHIVO_ULTIMO_ENVIO);
        }
    }

    /** Texto de la etiqueta del último envío. */
    public static String GET_ULTIMO_ENVIO(Context ctx) {
        String ultimo = readFromFileConfig(ctx, ARCHIVO_ULTIMO_ENVIO);
        return "Último envío: " + (ultimo.isEmpty() ? "-" : ultimo);
    }

    /**
     * Timers: lo pendiente se envía cuando el dispositivo lleva TS_INACTIVIDAD_ENVIO_MARCA segundos sin
     * actividad, y la configuración se pide cada TS_CONSULTA_SERVIDOR segundos (0 = no). Sin reiniciar
     * sólo los inicia si no están corriendo; con reiniciar los vuelve a crear con la configuración actual.
     */
    public void SET_TIMERS(Context ctx, boolean reiniciar) {
        synchronized (tools.class) {
            if (TimerEnvio != null && !reiniciar) {
                return;
            }
            if (TimerEnvio != null) {
                TimerEnvio.cancel();
            }
            if (TimerConsulta != null) {
                TimerConsulta.cancel();
            }
            final Context app = ctx.getApplicationContext();
            Hashtable<String, Object> config = READ_CONFIG(app);
            final long inactividad = Long.parseLong(config.get("TS_INACTIVIDAD_ENVIO_MARCA").toString()) * 1000;
            long consulta = Long.parseLong(config.get("TS_CONSULTA_SERVIDOR").toString()) * 1000;
            TimerEnvio = new Timer(true);
            TimerConsulta = new Timer(true);
            if (inactividad > 0) {
                TimerEnvio.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        boolean pendiente = !readFromFileConfig(app, getStringVar(R.string.ARCHIVO_MARCACIONES, app)).isEmpty()
                                || !readFromFileConfig(app, getStringVar(R.string.ARCHIVO_ENROLADOS, app)).isEmpty();
                        if (pendiente && System.currentTimeMillis() - ULTIMA_ACTIVIDAD >= inactividad) {
                            // el siguiente intento espera otro periodo sin actividad
                            ULTIMA_ACTIVIDAD = System.currentTimeMillis();
                            new tools().enviaTodoAlServidor(app);
                        }
                    }
                }, 1000, 1000);
            }
            if (consulta > 0) {
                TimerConsulta.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        String cod_cli = GET_CODCLI(app);
                        if (!cod_cli.isEmpty() && !cod_cli.equals("ERROR") && tieneInternet(app, null)) {
                            try {
                                new tools().GET_CONFIG(cod_cli, app);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, consulta, consulta);
            }
        }
    }

    /** Distancia en metros (haversine). */
    public static int DistanciaEntreDosPuntos(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (int) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    /** Mantiene geo_* en la ubicación actual del GPS o la red. */
    private static final LocationListener ESCUCHA_UBICACION = new LocationListener() {
        public void onLocationChanged(Location ubicacion) {
            geo_latitud_actual = ubicacion.getLatitude();
            geo_longitud_actual = ubicacion.getLongitude();
        }

        public void onStatusChanged(String proveedor, int estado, Bundle extras) {
        }

        public void onProviderEnabled(String proveedor) {
        }

        public void onProviderDisabled(String proveedor) {
        }
    };

    /**
     * Ubicación desde la última conocida del LocationManager (sin ella geo_* quedan igual), que luego
     * se mantiene al día con sus actualizaciones en el hilo principal.
     */
    public void GetGeolocalizacion(Activity activity) {
        if (locationManager == null) {
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        }
        try {
            Location ubicacion = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (ubicacion == null) {
                ubicacion = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (ubicacion != null) {
                ESCUCHA_UBICACION.onLocationChanged(ubicacion);
            }
            for (String proveedor : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.getAllProviders().contains(proveedor)) {
                    locationManager.requestLocationUpdates(proveedor, 0, 0, ESCUCHA_UBICACION, Looper.getMainLooper());
                }
            }
        } catch (SecurityException | IllegalArgumentException ex) {
            log_croll(activity, "GetGeolocalizacion: " + ex.getMessage());
        }
    }

    /* ------------------------------- Sincronización y push ------------------------------- */

    /** La MainActivity en curso: el contexto dado, o la del menú de inicio. */
    private static MainActivity actividad_principal(Context ctx) {
        if (ctx instanceof MainActivity) {
            return (MainActivity) ctx;
        }
        if (MainActivity.button_faceid != null && MainActivity.button_faceid.getContext() instanceof MainActivity) {
            return (MainActivity) MainActivity.button_faceid.getContext();
        }
        return null;
    }

    /** MainActivity.SINCRONIZAR_WS para quien sólo tiene un Context. */
    public boolean SINCRONIZAR_WS(String flag_noti, int rut, String key_sinc, Object[] dat_en_dispo, Context ctx, String fecha_ini_sinc) throws InterruptedException {
        MainActivity actividad = actividad_principal(ctx);
        if (actividad == null) {
            log_croll(ctx, "SINCRONIZAR_WS: sin pantalla principal abierta.");
            return false;
        }
        return actividad.SINCRONIZAR_WS(flag_noti, rut, key_sinc, dat_en_dispo, fecha_ini_sinc, "");
    }

    /** MainActivity.SINCRONIZAR_VERSION para quien sólo tiene un Context. */
    public void SINCRONIZAR_VERSION(Context ctx) {
        MainActivity actividad = actividad_principal(ctx);
        if (actividad == null) {
            log_croll(ctx, "SINCRONIZAR_VERSION: sin pantalla principal abierta.");
            return;
        }
        bajando_colaboradores = true;
        try {
            actividad.SINCRONIZAR_VERSION();
        } finally {
            bajando_colaboradores = false;
        }
    }

    /** Envía el token push actual si el servidor aún no lo tiene (ver ENVIA_TOKEN_PUSH). */
    public void VERIFICA_TOKEN_PUSH(Context ctx) {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null && !token.equals(TOKEN_PUSH_DISPOSITIVO) && tieneInternet(ctx, null)) {
            try {
                ENVIA_TOKEN_PUSH(ctx, token);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ENVIA_TOKEN_PUSH: obj_cod_cli, obj_imei, obj_token -> [0] "true" guardado. Aceptado, queda en
     * TOKEN_PUSH_DISPOSITIVO.
     */
    public void ENVIA_TOKEN_PUSH(Context ctx, String token) throws InterruptedException {
        Object[] respuesta = llamar_ws(ctx, "ENVIA_TOKEN_PUSH", "obj_cod_cli", GET_CODCLI(ctx), "obj_imei", GET_IMEI(ctx), "obj_token", token);
        if (aceptado(respuesta)) {
            TOKEN_PUSH_DISPOSITIVO = token;
        }
    }

    /** ENVIA_NOTIFICACION_PUSH: obj_cod_cli, obj_imei, obj_titulo, obj_mensaje, obj_datos -> [0] "true" guardada. */
    public void ENVIA_NOTIFICACION_PUSH(Context ctx, String titulo, String mensaje, String datos) {
        try {
            Object[] respuesta = llamar_ws(ctx, "ENVIA_NOTIFICACION_PUSH", "obj_cod_cli", GET_CODCLI(ctx), "obj_imei", GET_IMEI(ctx),
                    "obj_titulo", titulo, "obj_mensaje", mensaje, "obj_datos", datos);
            if (respuesta != null && !aceptado(respuesta)) {
                log_croll(ctx, "ENVIA_NOTIFICACION_PUSH: " + respuesta[1]);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /* ------------------------------------- Rondas ------------------------------------- */

    /**
     * SINCRONIZAR_RONDAS_WS: obj_cod_cli, obj_imei -> [0] aceptado, [1] mensaje, [2] rondas (ARCHIVO_RONDAS),
     * [3] contadores "total¶realizadas¶omitidas¶pendientes¶no_prog" (ARCHIVO_RONDA_CONTADORES),
     * [4] feriados "dd-MM-yyyy¶...". Aceptado, también guarda la fecha de actualización.
     */
    public void SINCRONIZAR_RONDAS_WS(Context ctx) throws InterruptedException {
        Object[] respuesta = llamar_ws(ctx, "SINCRONIZAR_RONDAS_WS", "obj_cod_cli", GET_CODCLI(ctx), "obj_imei", GET_IMEI(ctx));
        if (aceptado(respuesta)) {
            writeToFileConfig(respuesta[2].toString(), ctx, getStringVar(R.string.ARCHIVO_RONDAS, ctx));
            writeToFileConfig(respuesta[3].toString(), ctx, getStringVar(R.string.ARCHIVO_RONDA_CONTADORES, ctx));
            writeToFileConfig(respuesta[4].toString(), ctx, ARCHIVO_FERIADOS);
            writeToFileConfig(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()), ctx, getStringVar(R.string.ARCHIVO_ULTIMO_ACTUALIZACION_RONDA, ctx));
        }
    }

    /** fecha dd-MM-yyyy está entre los feriados de la última sincronización de rondas. */
    public static boolean es_feriado(String fecha, Context ctx) {
        return Arrays.asList(readFromFileConfig(ctx, ARCHIVO_FERIADOS).split("¶")).contains(fecha);
    }

    /**
     * GET_PUNTOS_CECOS: obj_cod_cli, obj_imei, obj_emp, obj_cecos -> [0] aceptado, [1] mensaje,
     * [2] puntos "emp¶cecos¶ronda¶orden¶id_punto¶nombre§..." (ARCHIVO_PUNTOS_CC_SEL).
     */
    public void GET_PUNTOS_CECOS(Context ctx, String cecos, String emp) throws InterruptedException {
        Object[] respuesta = llamar_ws(ctx, "GET_PUNTOS_CECOS", "obj_cod_cli", GET_CODCLI(ctx), "obj_imei", GET_IMEI(ctx),
                "obj_emp", emp, "obj_cecos", cecos);
        if (aceptado(respuesta)) {
            writeToFileConfig(respuesta[2].toString(), ctx, getStringVar(R.string.ARCHIVO_PUNTOS_CC_SEL, ctx));
        }
    }

    /**
     * ENVIA_RONDA_ONLINE_WS: obj_cod_cli, obj_imei, obj_ronda (registro de la ronda), obj_imagenes
     * ("emp¶ronda¶punto¶orden¶base64&...") -> [0] "true" guardada, [1] mensaje.
     */
    public boolean ENVIA_RONDA_ONLINE_WS(Context ctx, String ronda, String imagenes) throws InterruptedException {
        Object[] respuesta = llamar_ws(ctx, "ENVIA_RONDA_ONLINE_WS", "obj_cod_cli", GET_CODCLI(ctx), "obj_imei", GET_IMEI(ctx),
                "obj_ronda", ronda, "obj_imagenes", imagenes);
        return aceptado(respuesta);
    }

    /** Envía con ENVIA_RONDA_ONLINE_WS cada ronda guardada ("ronda[imagenes§") y deja las no aceptadas. */
    public void ENVIA_RONDA_PENDIENTES_WS(Context ctx) throws InterruptedException {
        String archivo = getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS, ctx);
        StringBuilder quedan = new StringBuilder();
        for (String entrada : readFromFileConfig(ctx, archivo).split("§")) {
            if (entrada.isEmpty()) {
                continue;
            }
            int corte = entrada.lastIndexOf('[');
            String ronda = corte < 0 ? entrada : entrada.substring(0, corte);
            String imagenes = corte < 0 ? "" : entrada.substring(corte + 1);
            if (!ENVIA_RONDA_ONLINE_WS(ctx, ronda, imagenes)) {
                quedan.append(entrada).append("§");
            }
        }
        writeToFileConfig(quedan.toString(), ctx, archivo);
    }

    /* ------------------------------- Control de servicio ------------------------------- */

    private static String codigo_usuario_login(Context ctx) {
        Object[] login = get_datos_usu_login(ctx);
        return (login != null && login.length > 2) ? login[2].toString() : "";
    }

    /**
     * SINCRONIZAR_CONTROL_SS_WS: obj_cod_cli, obj_imei, obj_codigo_usu -> [0] aceptado, [1] mensaje,
     * [2] actividades (ARCHIVO_ACTIVIDADES), [3] tareas (ARCHIVO_TAREAS), [4] preguntas (ARCHIVO_PREGUNTAS),
     * registros separados por '↓'.
     */
    public void SINCRONIZAR_CONTROL_SS_WS(Context ctx) throws InterruptedException {
        Object[] respuesta = llamar_ws(ctx, "SINCRONIZAR_CONTROL_SS_WS", "obj_cod_cli", GET_CODCLI(ctx), "obj_imei", GET_IMEI(ctx),
                "obj_codigo_usu", codigo_usuario_login(ctx));
        if (aceptado(respuesta)) {
            writeToFileConfig(respuesta[2].toString(), ctx, getStringVar(R.string.ARCHIVO_ACTIVIDADES, ctx));
            writeToFileConfig(respuesta[3].toString(), ctx, getStringVar(R.string.ARCHIVO_TAREAS, ctx));
            writeToFileConfig(respuesta[4].toString(), ctx, getStringVar(R.string.ARCHIVO_PREGUNTAS, ctx));
        }
    }

    /**
     * GET_CECOS_SUPERVISOR_WS: obj_cod_cli, obj_imei, obj_codigo_usu -> [0] aceptado, [1] mensaje,
     * [2] "cli¶sec¶ins¶nombre¶nombre¶lat¶lon¶tolerancia↓..." (ARCHIVO_CECOS_SUP).
     */
    public void GET_CECOS_SUPERVISOR_WS(Context ctx) throws InterruptedException {
        Object[] respuesta = llamar_ws(ctx, "GET_CECOS_SUPERVISOR_WS", "obj_cod_cli", GET_CODCLI(ctx), "obj_imei", GET_IMEI(ctx),
                "obj_codigo_usu", codigo_usuario_login(ctx));
        if (aceptado(respuesta)) {
            writeToFileConfig(respuesta[2].toString(), ctx, getStringVar(R.string.ARCHIVO_CECOS_SUP, ctx));
        }
    }

    /**
     * ENVIA_CONTROL_SS_ONLINE_WS: obj_cod_cli, obj_imei, obj_actividad (casillas 0-7 de la actividad, fecha de
     * término y código del usuario, separadas por '§') -> [0] "true" guardada. Sin internet o no aceptada
     * queda guardada y devuelve false; aceptada, envía también las guardadas.
     */
    public boolean ENVIA_CONTROL_SS_ONLINE_WS(Context ctx, Object[] actividad) throws InterruptedException {
        StringBuilder datos = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            datos.append(i < actividad.length && actividad[i] != null ? actividad[i].toString() : "").append("§");
        }
        datos.append(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date())).append("§").append(codigo_usuario_login(ctx));
        if (!tieneInternet(ctx, null) || !envia_control_ss(ctx, datos.toString())) {
            AppendToFileConfig(datos + "♦", ctx, ARCHIVO_CONTROL_SS_PENDIENTES);
            return false;
        }
        StringBuilder quedan = new StringBuilder();
        for (String pendiente : readFromFileConfig(ctx, ARCHIVO_CONTROL_SS_PENDIENTES).split("♦")) {
            if (!pendiente.isEmpty() && !envia_control_ss(ctx, pendiente)) {
                quedan.append(pendiente).append("♦");
            }
        }
        writeToFileConfig(quedan.toString(), ctx, ARCHIVO_CONTROL_SS_PENDIENTES);
        return true;
    }

    private static boolean envia_control_ss(Context ctx, String datos) throws InterruptedException {
        return aceptado(llamar_ws(ctx, "ENVIA_CONTROL_SS_ONLINE_WS", "obj_cod_cli", GET_CODCLI(ctx), "obj_imei", GET_IMEI(ctx),
                "obj_actividad", datos));
    }

    /* ------------------------------------ Servicio web ------------------------------------ */

    /**
     * La URL con esquema, host y puerto de la propiedad controlroll.servidor (si está definida),
     * manteniendo ruta y consulta.
     */
    public static String url_servidor(String url) {
        String servidor = System.getProperty("controlroll.servidor");
        if (servidor == null || servidor.isEmpty()) {
            return url;
        }
        try {
            URL destino = new URL(servidor);
            return destino.getProtocol() + "://" + destino.getAuthority() + new URL(url).getFile();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /**
     * Llama METODO del servicio SOAP en un hilo propio y espera su fin (varios llamadores están en
     * el hilo de la pantalla). parametros: nombre, valor, nombre, valor... Devuelve la respuesta, o
     * null si la llamada falló (queda en el log).
     */
    private static Object[] llamar_ws(final Context ctx, final String metodo, final String... parametros) throws InterruptedException {
        final Object[][] respuesta = {null};
        Thread t = new Thread() {
            public void run() {
                SoapObject request = new SoapObject("http://tempuri.org/", metodo);
                for (int i = 0; i + 1 < parametros.length; i += 2) {
                    request.addProperty(parametros[i], parametros[i + 1]);
                }
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE transporte = new HttpTransportSE(url_servidor("https://www.service.example/services/FaceId.asmx"));
                try {
                    transporte.call("http://tempuri.org/" + metodo, envelope);
                    respuesta[0] = ReadSoapObject((SoapObject) envelope.getResponse());
                } catch (Exception ex) {
                    log_croll(ctx, "EX-WS:" + metodo + " - Error: " + ex.getMessage());
                }
            }
        };
        t.start();
        t.join();
        return respuesta[0];
    }

    private static boolean aceptado(Object[] respuesta) {
        return respuesta != null && respuesta.length > 0 && Boolean.parseBoolean(respuesta[0].toString());
    }

    /** Los valores de la respuesta, en orden, como textos. */
    public static Object[] ReadSoapObject(SoapObject objeto) {
        Object[] valores = new Object[objeto.getPropertyCount()];
        for (int i = 0; i < valores.length; i++) {
            Object valor = objeto.getProperty(i);
            valores[i] = valor == null ? "" : valor.toString();
        }
        return valores;
    }

    /* -------------------------------------- Ayudas -------------------------------------- */

    public static Date stringDateToDate(String texto, SimpleDateFormat formato) {
        try {
            return formato.parse(texto);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Texto Base64 decodificado; "" si no es Base64 (p. ej. un QR de otro tipo). */
    public static String Base64Decode(String texto) {
        try {
            return new String(Base64.decode(texto, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public static byte[] convertStringBase64ToByteArray(String texto) {
        return Base64.decode(texto, Base64.DEFAULT);
    }

    public static String convertByteArrayToString(byte[] datos) {
        return Base64.encodeToString(datos, Base64.NO_WRAP);
    }

    /** La imagen del archivo reducida en potencias de 2 hasta cerca de ancho x alto; null si no se puede leer. */
    public static Bitmap decodeSampledBitmapFromResource(String ruta, int ancho, int alto) {
        BitmapFactory.Options opciones = new BitmapFactory.Options();
        opciones.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(ruta, opciones);
        int escala = 1;
        while (opciones.outHeight / (escala * 2) >= alto && opciones.outWidth / (escala * 2) >= ancho) {
            escala *= 2;
        }
        opciones.inSampleSize = escala;
        opciones.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(ruta, opciones);
    }

    /* ------------------------------------- Diálogos ------------------------------------- */

    public static void showAlert(String titulo, String mensaje, Context ctx) {
        new AlertDialog.Builder(ctx)
                .setTitle(titulo)
                .setMessage(mensaje)
                .setPositiveButton("OK", null)
                .show();
    }

    /** showAlert desde cualquier hilo, cerrando antes el diálogo de carga. */
    public static void showAlertInThread(final String titulo, final String mensaje, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                hide_loading();
                showAlert(titulo, mensaje, activity);
            }
        });
    }

    /** Como showAlertInThread, con un OK que realiza la acción ("KEY_SDK": reconfigura el dispositivo). */
    public static void showAlertInThreadWithOK(final String titulo, final String mensaje, final Activity activity, final String accion) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(titulo)
                        .setMessage(mensaje)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (accion.equals("KEY_SDK")) {
                                    new tools().reconfig_app(activity, activity, accion);
                                }
                            }
                        })
                        .show();
            }
        });
    }

    public static void showAlertMarcaOKAutoClose(String titulo, String mensaje, Activity activity) {
        alerta_autoclose(titulo, mensaje, activity, android.R.drawable.ic_dialog_info);
    }

    public static void showAlertMarcaNOOKAutoClose(String titulo, String mensaje, Activity activity) {
        alerta_autoclose(titulo, mensaje, activity, android.R.drawable.ic_dialog_alert);
    }

    /** Muestra el mensaje y lo cierra solo a los 3 segundos. */
    private static void alerta_autoclose(String titulo, String mensaje, Activity activity, int icono) {
        final AlertDialog dialogo = new AlertDialog.Builder(activity)
                .setIcon(icono)
                .setTitle(titulo)
                .setMessage(mensaje)
                .create();
        dialogo.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (dialogo.isShowing()) {
                    dialogo.dismiss();
                }
            }
        }, 3000);
    }

    public static void show_loading(Context ctx, String titulo, String mensaje) {
        hide_loading();
        dialogo_carga = ProgressDialog.show(ctx, titulo, mensaje, true);
    }

    public static void hide_loading() {
        if (dialogo_carga != null) {
            try {
                dialogo_carga.dismiss();
            } catch (Exception ex) {
                // la pantalla que lo mostró ya no está
            }
            dialogo_carga = null;
        }
    }
}
