// Replacement for the company's web service (the SOAP service /services/FaceId.asmx and the form
// endpoint /ServiceUrlFaceId.aspx), which is not part of this project: a small working HTTP server
// on the JDK's com.sun.net.httpserver that answers every call the app makes from data it is given.
//
// Start: java webservice.FaceIdServer PORT DATA_FILE   (prints the URL, e.g. http://127.0.0.1:8089)
// Point the app at it with the system property controlroll.servidor=http://127.0.0.1:8089.
// From a test: FaceIdServer s = FaceIdServer.start(0, datosText); s.url(); ...; s.stop().
//
// DATA FORMAT (plain text, UTF-8): one record per line, fields split on '|'; blank lines and lines
// starting with '#' are skipped. The last field of a record takes the rest of the line. Field 1 of
// every record is the client code (codcli). A test may add records with datos.agregar(line).
//
//   CLIENTE|codcli|KEY=value;KEY=value...
//       a client and its configuration, sent by GET_CONFIG (the keys tools.READ_CONFIG reads:
//       TIPO_MARCACION, KEY_LUXAND_SDK, UTILIZA_GEO, MARCA_EG ... TS_CONSULTA_SERVIDOR).
//   DISPOSITIVO|codcli|imei|emp
//       a device linked to the client (imei "*": any device), with its company code emp.
//   EMPLEADO|codcli|rut|nombre|letra|pin|template|adicional
//       an employee; the sync record LETRA¶RUT¶NOMBRE¶IMAGEN¶OBJCOD¶ADICIONAL carries
//       letra (employee code), rut, nombre, template (Base64 tracker memory, "" = not enrolled),
//       pin (4 digits), adicional.
//   TARJETA|codcli|key|rut                   a card: its 20-character key and whose it is.
//   CASINO|codcli|emp|codigo|rut             a casino QR (QR_CASINO&emp&...&codigo) and whose it is.
//   COLABORADOR|codcli|imei|run|run_asignado|empresa|centro
//       a collaborator assigned to a device (imei "*": any) for enrolment (GET_CONFIG [3]).
//   USUARIO|codcli|rut|nombre|codigo         a login user (LOGIN_USU_WS).
//   PERMISO_RONDA|codcli|rut|emp|id_ronda    who may start which round (id_ronda "*": any of emp).
//   FERIADO|codcli|dd-MM-yyyy                a holiday.
//   RONDA|codcli|f1|...|f30                  a round: the 31 fields of an ARCHIVO_RONDAS record
//       (1 company, 2 round id, 3 cost centre, 4 name, 7..13 Mon..Sun true/false, 14 HH:mm,
//       15 and 18 installation label, 19 points id;nombre;orden&..., 20/21 minutes before/after,
//       22..28 times Mon..Sun HH:mm;..., 29 holiday times, 30 a time to skip: give one, or "-"
//       for none, as the app's split drops an empty last field and then fails on field 30).
//   PUNTO|codcli|emp|cecos|id_ronda|orden|id_punto|nombre   a point of a cost centre.
//   ACTIVIDAD|codcli|codigo_usu|emp|act|tipo|horario|nombre|ejecutor|lat|lon|desde|hasta|minutos|tolerancia
//       a service-control activity of a login user (codigo_usu as in USUARIO).
//   TAREA|codcli|emp|act|tarea|nombre                        a task of an activity.
//   PREGUNTA|codcli|emp|act|tarea|pregunta|texto             a question of a task.
//   CECO|codcli|codigo_usu|cli|sec|ins|nombre|nombre2|lat|lon|tolerancia
//       a cost centre of a supervisor (login user codigo_usu).
//
// WHAT IT RECEIVES is kept in memory and answered from (public lists below: llamadas, marcas,
// enrolamientos, rondas, actividades, notificaciones, tokens). Its clock (HORA_DISPO_VALIDA,
// "today") is the real one unless a test sets the field hora.
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FaceIdServer {

    static final String TEMPURI = "http://tempuri.org/";
    static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** Employees sent per answer of the employee sync (form method=sincroniza_ws). */
    public static int POR_RESPUESTA = 20;

    // ---------------------------------------------------------------- data given

    /** The data the server answers from; a test may change it. */
    public final Datos datos;

    /** Server time (HORA_DISPO_VALIDA, "today"); null means the real clock. */
    public volatile Date hora;

    // ---------------------------------------------------------------- data received

    /** Every call received, in order: the method and its parameters. */
    public final List<Llamada> llamadas = Collections.synchronizedList(new ArrayList<Llamada>());
    /** Marks stored (face marks from ENVIA_TODO_AL_SERVIDOR, card marks, casino QR marks). */
    public final List<Marca> marcas = Collections.synchronizedList(new ArrayList<Marca>());
    /** Enrolments stored (ENVIA_TODO_AL_SERVIDOR). */
    public final List<Enrolamiento> enrolamientos = Collections.synchronizedList(new ArrayList<Enrolamiento>());
    /** Rounds stored (ENVIA_RONDA_ONLINE_WS): texto = obj_ronda, extra = obj_imagenes. */
    public final List<Envio> rondas = Collections.synchronizedList(new ArrayList<Envio>());
    /** Service-control activities stored (ENVIA_CONTROL_SS_ONLINE_WS): texto = obj_actividad. */
    public final List<Envio> actividades = Collections.synchronizedList(new ArrayList<Envio>());
    /** Push notifications stored (ENVIA_NOTIFICACION_PUSH): texto = title, extra = message¶data. */
    public final List<Envio> notificaciones = Collections.synchronizedList(new ArrayList<Envio>());
    /** Push token per device (ENVIA_TOKEN_PUSH): imei -> token. */
    public final Map<String, String> tokens = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    // ---------------------------------------------------------------- sync state

    /** imei -> rut -> what the device holds: template version (0: the data file's) | name. */
    final Map<String, Map<String, String>> entregado = new HashMap<>();
    /** imei|start date of a sync run -> its state. */
    final Map<String, Sincronizacion> sincronizaciones = new HashMap<>();

    private final HttpServer http;
    private final ExecutorService hilos;

    private FaceIdServer(HttpServer http, Datos datos) {
        this.http = http;
        this.datos = datos;
        this.hilos = Executors.newCachedThreadPool();
        http.createContext("/", this::atender);
        http.setExecutor(hilos);
    }

    /** Starts a server on 127.0.0.1 (port 0: any free port) answering from datosText. */
    public static FaceIdServer start(int port, String datosText) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        FaceIdServer s = new FaceIdServer(http, Datos.leer(datosText));
        http.start();
        return s;
    }

    /** "http://127.0.0.1:PORT" */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        hilos.shutdownNow();
    }

    /** The server's clock: hora when set, else now. */
    public Date ahora() {
        Date h = hora;
        return h != null ? h : new Date();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("uso: java webservice.FaceIdServer PUERTO ARCHIVO_DE_DATOS");
            System.exit(2);
        }
        String texto = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        FaceIdServer s = start(Integer.parseInt(args[0]), texto);
        System.out.println(s.url());
    }

    // ---------------------------------------------------------------- received records

    /** One call: its method (SOAP method or form "method") and its parameters. */
    public static class Llamada {
        public final String metodo;
        public final Map<String, String> parametros;

        Llamada(String metodo, Map<String, String> parametros) {
            this.metodo = metodo;
            this.parametros = parametros;
        }

        @Override
        public String toString() {
            return metodo + parametros;
        }
    }

    /** A mark. origen: "FACE" (ENVIA_TODO_AL_SERVIDOR), "TARJETA" (save_qr) or "QR_CASINO". */
    public static class Marca {
        public final String origen, codcli, imei, rut, tipo, fecha, lat, lon, foto, codigo;

        Marca(String origen, String codcli, String imei, String rut, String tipo, String fecha,
              String lat, String lon, String foto, String codigo) {
            this.origen = origen;
            this.codcli = codcli;
            this.imei = imei;
            this.rut = rut;
            this.tipo = tipo;
            this.fecha = fecha;
            this.lat = lat;
            this.lon = lon;
            this.foto = foto;
            this.codigo = codigo;
        }

        @Override
        public String toString() {
            return origen + ":" + rut + "¶" + tipo + "¶" + fecha + "¶" + lat + "¶" + lon + "¶" + codigo;
        }
    }

    /** An enrolment: the fields of run&fecha&tracker&centro&foto&tracker_anterior. */
    public static class Enrolamiento {
        public final String codcli, imei, run, fecha, tracker, centro, foto, trackerAnterior;

        Enrolamiento(String codcli, String imei, String[] f) {
            this.codcli = codcli;
            this.imei = imei;
            this.run = f[0];
            this.fecha = f.length > 1 ? f[1] : "";
            this.tracker = f.length > 2 ? f[2] : "";
            this.centro = f.length > 3 ? f[3] : "";
            this.foto = f.length > 4 ? f[4] : "";
            this.trackerAnterior = f.length > 5 ? f[5] : "";
        }

        @Override
        public String toString() {
            return run + "&" + fecha + "&" + centro;
        }
    }

    /** Something a device sent (a round, an activity, a notification). */
    public static class Envio {
        public final String codcli, imei, texto, extra;

        Envio(String codcli, String imei, String texto, String extra) {
            this.codcli = codcli;
            this.imei = imei;
            this.texto = texto;
            this.extra = extra;
        }

        @Override
        public String toString() {
            return texto + (extra.isEmpty() ? "" : "[" + extra);
        }
    }

    /** The calls of one method received so far. */
    public List<Llamada> llamadas(String metodo) {
        List<Llamada> r = new ArrayList<>();
        synchronized (llamadas) {
            for (Llamada l : llamadas) {
                if (l.metodo.equals(metodo)) {
                    r.add(l);
                }
            }
        }
        return r;
    }

    // ---------------------------------------------------------------- HTTP

    private void atender(HttpExchange ex) throws IOException {
        try {
            String ruta = ex.getRequestURI().getPath();
            byte[] cuerpo = leerTodo(ex.getRequestBody());
            boolean post = "POST".equals(ex.getRequestMethod());
            if (post && ruta.endsWith("/FaceId.asmx")) {
                atenderSoap(ex, cuerpo);
            } else if (post && ruta.endsWith("/ServiceUrlFaceId.aspx")) {
                Map<String, String> p = leerFormulario(new String(cuerpo, StandardCharsets.UTF_8));
                String metodo = n(p.get("method"));
                llamadas.add(new Llamada(metodo, p));
                String respuesta;
                synchronized (this) {
                    respuesta = formulario(metodo, p);
                }
                responder(ex, HttpURLConnection.HTTP_OK, "text/plain; charset=utf-8", respuesta);
            } else {
                responder(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain; charset=utf-8", "No encontrado");
            }
        } catch (Exception e) {
            System.err.println("FaceIdServer: " + e);
            responder(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void atenderSoap(HttpExchange ex, byte[] cuerpo) throws IOException {
        String metodo;
        Map<String, String> p = new LinkedHashMap<>();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(cuerpo));
            Element body = hijo(doc.getDocumentElement(), "Body");
            Element pedido = body == null ? null : primerElemento(body);
            if (pedido == null) {
                throw new IllegalArgumentException("sin método en el Body");
            }
            metodo = pedido.getLocalName();
            for (Node nodo = pedido.getFirstChild(); nodo != null; nodo = nodo.getNextSibling()) {
                if (nodo instanceof Element) {
                    p.put(((Element) nodo).getLocalName(), nodo.getTextContent());
                }
            }
        } catch (Exception e) {
            responder(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/xml; charset=utf-8", falla("soap:Client", "Pedido SOAP no legible: " + e.getMessage()));
            return;
        }
        String accion = ex.getRequestHeaders().getFirst("SOAPAction");
        if (accion != null) {
            accion = accion.replace("\"", "");
        }
        if (!(TEMPURI + metodo).equals(accion)) {
            responder(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/xml; charset=utf-8",
                    falla("soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: " + accion + "."));
            return;
        }
        llamadas.add(new Llamada(metodo, p));
        List<String> valores;
        try {
            synchronized (this) {
                valores = soap(metodo, p);
            }
        } catch (Exception e) {
            System.err.println("FaceIdServer " + metodo + ": " + e);
            responder(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/xml; charset=utf-8", falla("soap:Server", String.valueOf(e.getMessage())));
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"").append(SOAP_ENV).append("\"");
        sb.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
        sb.append("<soap:Body><").append(metodo).append("Response xmlns=\"").append(TEMPURI).append("\">");
        sb.append("<").append(metodo).append("Result>");
        for (String v : valores) {
            sb.append("<string>").append(escapar(n(v))).append("</string>");
        }
        sb.append("</").append(metodo).append("Result>");
        sb.append("</").append(metodo).append("Response></soap:Body></soap:Envelope>");
        responder(ex, HttpURLConnection.HTTP_OK, "text/xml; charset=utf-8", sb.toString());
    }

    private static String falla(String codigo, String texto) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body>"
                + "<soap:Fault><faultcode>" + codigo + "</faultcode><faultstring>" + escapar(texto)
                + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
    }

    private static void responder(HttpExchange ex, int estado, String tipo, String texto) throws IOException {
        byte[] b = texto.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(estado, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        }
    }

    /** A form body: each value URL-decoded, as a form endpoint reads it. */
    static Map<String, String> leerFormulario(String cuerpo) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        for (String par : cuerpo.split("&")) {
            int i = par.indexOf('=');
            String k = i < 0 ? par : par.substring(0, i);
            String v = i < 0 ? "" : par.substring(i + 1);
            p.put(k, URLDecoder.decode(v, "UTF-8"));
        }
        return p;
    }

    private static byte[] leerTodo(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int leidos;
        while ((leidos = is.read(buf)) > 0) {
            out.write(buf, 0, leidos);
        }
        return out.toByteArray();
    }

    static String escapar(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
    }

    private static Element primerElemento(Element el) {
        for (Node nodo = el.getFirstChild(); nodo != null; nodo = nodo.getNextSibling()) {
            if (nodo instanceof Element) {
                return (Element) nodo;
            }
        }
        return null;
    }

    private static Element hijo(Element el, String nombreLocal) {
        for (Node nodo = el.getFirstChild(); nodo != null; nodo = nodo.getNextSibling()) {
            if (nodo instanceof Element && nombreLocal.equals(((Element) nodo).getLocalName())) {
                return (Element) nodo;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    static String n(String s) {
        return s == null ? "" : s;
    }

    private String hoy() {
        return new SimpleDateFormat("dd-MM-yyyy").format(ahora());
    }

    /** The DISPOSITIVO record linking imei to the client codcli (an exact imei first, then "*"), or null. */
    String[] dispositivo(String codcli, String imei) {
        if (codcli == null || !datos.clientes.containsKey(codcli)) {
            return null;
        }
        String[] comodin = null;
        for (String[] d : datos.registros("DISPOSITIVO", codcli)) {
            if (d[1].equals(imei)) {
                return d;
            }
            if (d[1].equals("*") && comodin == null) {
                comodin = d;
            }
        }
        return comodin;
    }

    private static List<String> si(String... datos) {
        List<String> r = new ArrayList<>(Arrays.asList("true", ""));
        r.addAll(Arrays.asList(datos));
        return r;
    }

    private static List<String> no(String mensaje) {
        return Arrays.asList("false", mensaje);
    }

    private static String unir(List<String> partes, String separador) {
        return String.join(separador, partes);
    }

    // ---------------------------------------------------------------- form endpoint

    String formulario(String metodo, Map<String, String> p) {
        switch (metodo) {
            case "sincroniza_ws":
                return sincronizaWs(p);
            case "save_qr":
                return saveQr(p);
            default:
                return "false¶Método no válido.";
        }
    }

    /** method=save_qr (a card mark): true¶msg¶RUT¶NOMBRE¶EMP, or false¶message. */
    String saveQr(Map<String, String> p) {
        String codcli = p.get("obj_cod_cli");
        String[] disp = dispositivo(codcli, p.get("obj_imei"));
        if (disp == null) {
            return "false¶Dispositivo no vinculado al cliente.";
        }
        String[] tarjeta = null;
        for (String[] t : datos.registros("TARJETA", codcli)) {
            if (t[1].equals(p.get("obj_key_tarjeta"))) {
                tarjeta = t;
            }
        }
        if (tarjeta == null) {
            return "false¶Tarjeta no registrada.";
        }
        Datos.Empleado e = datos.empleado(codcli, tarjeta[2]);
        if (e == null) {
            return "false¶Colaborador no registrado.";
        }
        marcas.add(new Marca("TARJETA", codcli, n(p.get("obj_imei")), e.rut, n(p.get("obj_tipo")),
                Datos.fechaHora(ahora()), n(p.get("obj_geolat")), n(p.get("obj_geolon")), "", tarjeta[1]));
        return "true¶Marcación registrada.¶" + e.rut + "¶" + e.nombre + "¶" + disp[2];
    }

    // ---------------------------------------------------------------- employee sync

    /** One SINCRONIZAR_VERSION run of a device (keyed by imei and the run's start date). */
    static class Sincronizacion {
        /** RUTs the device reported or was sent in this run. */
        final Set<String> enDispositivo = new LinkedHashSet<>();
        /** Employees still to send (filled at the run's first call without a list). */
        List<Datos.Empleado> pendientes;
        int total;
    }

    /**
     * Form method=sincroniza_ws. Answers records split on §, fields on ¶:
     * true¶LETRA¶RUT¶NOMBRE¶IMAGEN¶OBJCOD¶ADICIONAL¶count_de¶count_total an employee to store
     * (IMAGEN "NT": keep the template the device holds; count_de: how many of this run remain after
     * it, count_total: how many this run sends), false¶DEL¶RUT one to remove, false¶NONE nothing to
     * do, false¶FIN the end of a run, false¶ERROR¶message a refusal (followed by FIN, which ends
     * the device's loop).
     * - SINCRONIZAR_VERSION with len_dispo (the device's employees, RUT|LETRA|ADICIONAL|OBJCOD ¶ ...):
     *   the client's unknown ones DEL, changed ones sent (the template only when the device does not
     *   hold the current one), else NONE.
     * - SINCRONIZAR_VERSION without len_dispo: the employees this run's lists did not name, a few
     *   per answer, then FIN.
     * - SINCRONIZAR_RUT (obj_RUT): that employee, or DEL when the client has no such employee.
     */
    String sincronizaWs(Map<String, String> p) {
        String imei = n(p.get("obj_IMEI"));
        String codcli = p.get("obj_COD_CLI");
        if (dispositivo(codcli, imei) == null) {
            return "false¶ERROR¶Dispositivo no vinculado al cliente.§false¶FIN";
        }
        Map<String, String> tiene = entregado.computeIfAbsent(imei, k -> new HashMap<>());
        String flag = n(p.get("obj_FLAG_NOTI"));
        List<String> salida = new ArrayList<>();
        if (flag.equals("SINCRONIZAR_RUT")) {
            String rut = n(p.get("obj_RUT"));
            Datos.Empleado e = datos.empleado(codcli, rut);
            if (e == null) {
                tiene.remove(rut);
                return "false¶DEL¶" + rut;
            }
            tiene.put(e.rut, firma(e));
            return registro(e, e.template, 0, 0);
        }
        if (!flag.equals("SINCRONIZAR_VERSION")) {
            return "false¶ERROR¶Opción no válida.§false¶FIN";
        }
        String clave = imei + "|" + n(p.get("obj_fecha_inicio_sinc"));
        Sincronizacion s = sincronizaciones.computeIfAbsent(clave, k -> new Sincronizacion());
        String lista = n(p.get("len_dispo"));
        if (!lista.isEmpty()) {
            for (String item : lista.split("¶")) {
                String[] f = item.split("\\|", -1);
                String rut = f[0];
                if (rut.isEmpty()) {
                    continue;
                }
                s.enDispositivo.add(rut);
                Datos.Empleado e = datos.empleado(codcli, rut);
                if (e == null) {
                    salida.add("false¶DEL¶" + rut);
                    tiene.remove(rut);
                    continue;
                }
                // the device's list has no name: the name it holds is the one last sent to it
                String[] tenido = tiene.getOrDefault(rut, "0|" + e.nombre).split("\\|", 2);
                boolean igual = f.length == 4 && f[1].equals(e.letra) && f[2].equals(e.adicional) && f[3].equals(e.pin)
                        && tenido[1].equals(e.nombre);
                if (!tenido[0].equals(String.valueOf(e.version))) {
                    salida.add(registro(e, e.template, 0, 0));
                } else if (!igual) {
                    salida.add(registro(e, "NT", 0, 0));
                }
                tiene.put(rut, firma(e));
            }
            return salida.isEmpty() ? "false¶NONE" : unir(salida, "§");
        }
        if (s.pendientes == null) {
            s.pendientes = new ArrayList<>();
            for (Datos.Empleado e : datos.empleados(codcli)) {
                if (!s.enDispositivo.contains(e.rut)) {
                    s.pendientes.add(e);
                }
            }
            s.total = s.pendientes.size();
        }
        if (s.pendientes.isEmpty()) {
            sincronizaciones.remove(clave);
            return "false¶FIN";
        }
        for (int i = 0; i < POR_RESPUESTA && !s.pendientes.isEmpty(); i++) {
            Datos.Empleado e = s.pendientes.remove(0);
            s.enDispositivo.add(e.rut);
            salida.add(registro(e, e.template, s.pendientes.size(), s.total));
            tiene.put(e.rut, firma(e));
        }
        return unir(salida, "§");
    }

    private static String firma(Datos.Empleado e) {
        return e.version + "|" + e.nombre;
    }

    private static String registro(Datos.Empleado e, String imagen, int quedan, int total) {
        return "true¶" + e.letra + "¶" + e.rut + "¶" + e.nombre + "¶" + imagen + "¶" + e.pin + "¶" + e.adicional
                + "¶" + quedan + "¶" + total;
    }

    // ---------------------------------------------------------------- SOAP endpoint

    /**
     * Answers a SOAP method: [0] "true"/"false", [1] message ("" when accepted), data from [2].
     * Every method but HORA_DISPO_VALIDA, SET_VINCULACION, ENVIA_TOKEN_PUSH and SINCRONIZAR_STOP_V2_1
     * refuses a client code that is unknown or a device not linked to it. An unknown method is a SOAP Fault.
     */
    List<String> soap(String metodo, Map<String, String> p) {
        String codcli = p.get("obj_cod_cli");
        String imei = n(p.get("obj_imei"));
        switch (metodo) {
            case "HORA_DISPO_VALIDA": {
                Date ahora = ahora();
                return si(Datos.fechaHora(ahora), String.valueOf(ahora.getTime()));
            }
            case "SET_VINCULACION":
                return dispositivo(codcli, imei) != null ? si() : no("Código de cliente no configurado para este dispositivo.");
            case "ENVIA_TOKEN_PUSH":
                // a device may send its token before it is linked: any device the data knows
                for (String[] d : datos.registros("DISPOSITIVO")) {
                    if (d[1].equals(imei) || d[1].equals("*")) {
                        tokens.put(imei, n(p.get("obj_token")));
                        return si();
                    }
                }
                return no("Dispositivo no registrado.");
            case "SINCRONIZAR_STOP_V2_1": {
                String imeiStop = n(p.get("obj_IMEI"));
                sincronizaciones.keySet().removeIf(k -> k.startsWith(imeiStop + "|"));
                return si();
            }
            default:
                break;
        }
        if (!Arrays.asList("GUARDA_MARCACION_FACEID_QR", "GET_CONFIG", "ENVIA_TODO_AL_SERVIDOR", "VERIFICA_MARCA_ONLINE",
                "LOGIN_USU_WS", "LOGIN_COL_WS", "ENVIA_NOTIFICACION_PUSH", "SINCRONIZAR_RONDAS_WS",
                "GET_PUNTOS_CECOS", "ENVIA_RONDA_ONLINE_WS", "SINCRONIZAR_CONTROL_SS_WS", "GET_CECOS_SUPERVISOR_WS",
                "ENVIA_CONTROL_SS_ONLINE_WS").contains(metodo)) {
            throw new IllegalArgumentException("Método desconocido: " + metodo);
        }
        if (dispositivo(codcli, imei) == null) {
            return no("Dispositivo no vinculado al cliente.");
        }
        switch (metodo) {
            case "GUARDA_MARCACION_FACEID_QR":
                return guardaMarcacionQr(codcli, imei, p);
            case "GET_CONFIG":
                return getConfig(codcli, imei);
            case "ENVIA_TODO_AL_SERVIDOR":
                return enviaTodo(codcli, imei, p);
            case "VERIFICA_MARCA_ONLINE":
                return verificaMarcaOnline(codcli, p);
            case "LOGIN_USU_WS":
                return loginUsu(codcli, n(p.get("obj_rut")));
            case "LOGIN_COL_WS":
                return loginCol(codcli, p);
            case "ENVIA_NOTIFICACION_PUSH":
                notificaciones.add(new Envio(codcli, imei, n(p.get("obj_titulo")), n(p.get("obj_mensaje")) + "¶" + n(p.get("obj_datos"))));
                return si();
            case "SINCRONIZAR_RONDAS_WS":
                return sincronizarRondas(codcli);
            case "GET_PUNTOS_CECOS":
                return getPuntosCecos(codcli, p);
            case "ENVIA_RONDA_ONLINE_WS":
                return enviaRonda(codcli, imei, p);
            case "SINCRONIZAR_CONTROL_SS_WS":
                return sincronizarControlSs(codcli, n(p.get("obj_codigo_usu")));
            case "GET_CECOS_SUPERVISOR_WS":
                return getCecosSupervisor(codcli, n(p.get("obj_codigo_usu")));
            default:
                return enviaControlSs(codcli, imei, n(p.get("obj_actividad")));
        }
    }

    /** Casino QR mark: [true, msg, RUT, NOMBRE] or [false, message]. */
    List<String> guardaMarcacionQr(String codcli, String imei, Map<String, String> p) {
        String[] casino = null;
        for (String[] c : datos.registros("CASINO", codcli)) {
            if (c[1].equals(p.get("obj_emp_dispo")) && c[2].equals(p.get("obj_id_reg_qr"))) {
                casino = c;
            }
        }
        if (casino == null || !"QR_CASINO".equals(p.get("obj_tipo_qr"))) {
            return no("Código QR no registrado.");
        }
        Datos.Empleado e = datos.empleado(codcli, casino[3]);
        if (e == null) {
            return no("Colaborador no registrado.");
        }
        marcas.add(new Marca("QR_CASINO", codcli, imei, e.rut, n(p.get("obj_tipo")), Datos.fechaHora(ahora()),
                n(p.get("obj_geolat")), n(p.get("obj_geolon")), "", casino[2]));
        return Arrays.asList("true", "Marcación registrada.", e.rut, e.nombre);
    }

    /** [2] KEY=value¶..., [3] collaborators assigned to the device run&run_asignado&empresa&centro¶... */
    List<String> getConfig(String codcli, String imei) {
        List<String> config = new ArrayList<>();
        for (Map.Entry<String, String> kv : datos.clientes.get(codcli).entrySet()) {
            config.add(kv.getKey() + "=" + kv.getValue());
        }
        StringBuilder colaboradores = new StringBuilder();
        for (String[] c : datos.registros("COLABORADOR", codcli)) {
            if (c[1].equals(imei) || c[1].equals("*")) {
                colaboradores.append(c[2]).append("&").append(c[3]).append("&").append(c[4]).append("&").append(c[5]).append("¶");
            }
        }
        return si(unir(config, "¶"), colaboradores.toString());
    }

    /**
     * Marks (rut¶tipo¶fecha¶lat¶lon¶foto¶codigo§...) and enrolments
     * (run&fecha&tracker&centro&foto&tracker_anterior¶...): all stored, or none when one names a
     * person the client does not have. An enrolment becomes that employee's template.
     */
    List<String> enviaTodo(String codcli, String imei, Map<String, String> p) {
        List<Marca> nuevas = new ArrayList<>();
        for (String r : n(p.get("obj_marcaciones")).split("§")) {
            if (r.isEmpty()) {
                continue;
            }
            String[] f = Arrays.copyOf(r.split("¶", -1), 7);
            if (datos.empleado(codcli, f[0]) == null) {
                return no("Colaborador " + f[0] + " no registrado.");
            }
            nuevas.add(new Marca("FACE", codcli, imei, f[0], n(f[1]), n(f[2]), n(f[3]), n(f[4]), n(f[5]), n(f[6])));
        }
        List<Enrolamiento> enrolados = new ArrayList<>();
        for (String r : n(p.get("obj_enrolados")).split("¶")) {
            if (r.isEmpty()) {
                continue;
            }
            Enrolamiento en = new Enrolamiento(codcli, imei, r.split("&", -1));
            if (datos.empleado(codcli, en.run) == null) {
                return no("Colaborador " + en.run + " no registrado.");
            }
            enrolados.add(en);
        }
        marcas.addAll(nuevas);
        for (Enrolamiento en : enrolados) {
            enrolamientos.add(en);
            Datos.Empleado e = datos.empleado(codcli, en.run);
            e.template = en.tracker;
            e.version++;
            // the device that enrolled holds this template already
            entregado.computeIfAbsent(imei, k -> new HashMap<>()).put(e.rut, firma(e));
        }
        return si();
    }

    /** An unknown employee, or a second EC of the day among the stored marks, is refused. */
    List<String> verificaMarcaOnline(String codcli, Map<String, String> p) {
        String rut = n(p.get("obj_rut"));
        if (datos.empleado(codcli, rut) == null) {
            return no("Colaborador no registrado.");
        }
        String tipo = n(p.get("obj_tipo"));
        String fecha = n(p.get("obj_fecha"));
        String dia = fecha.length() >= 10 ? fecha.substring(0, 10) : fecha;
        if (tipo.equals("EC")) {
            synchronized (marcas) {
                for (Marca m : marcas) {
                    if (m.codcli.equals(codcli) && m.rut.equals(rut) && m.tipo.equals("EC") && m.fecha.startsWith(dia)) {
                        return no("Ya realizó marcación de entrada colación hoy.");
                    }
                }
            }
        }
        return si();
    }

    /** [2] name, [3] user code of a login user. */
    List<String> loginUsu(String codcli, String rut) {
        for (String[] u : datos.registros("USUARIO", codcli)) {
            if (u[1].equals(rut)) {
                return si(u[2], u[3]);
            }
        }
        return no("Usuario no registrado.");
    }

    /** [2] name, when obj_rut may start round obj_id_ronda of company obj_emp (-1: any of its rounds). */
    List<String> loginCol(String codcli, Map<String, String> p) {
        String rut = n(p.get("obj_rut"));
        String id = n(p.get("obj_id_ronda"));
        for (String[] r : datos.registros("PERMISO_RONDA", codcli)) {
            if (r[1].equals(rut) && r[2].equals(p.get("obj_emp")) && (r[3].equals("*") || r[3].equals(id) || id.equals("-1"))) {
                String nombre = "";
                Datos.Empleado e = datos.empleado(codcli, rut);
                if (e != null) {
                    nombre = e.nombre;
                } else {
                    for (String[] u : datos.registros("USUARIO", codcli)) {
                        if (u[1].equals(rut)) {
                            nombre = u[2];
                        }
                    }
                }
                return si(nombre);
            }
        }
        return no("Usted no tiene acceso para iniciar ronda.");
    }

    /**
     * [2] the client's rounds (31 fields by ¶, records by §), [3] today's counters
     * total¶realizadas¶omitidas¶pendientes¶no_programadas, [4] holidays dd-MM-yyyy¶...
     */
    List<String> sincronizarRondas(String codcli) {
        String hoy = hoy();
        List<String> feriados = new ArrayList<>();
        for (String[] f : datos.registros("FERIADO", codcli)) {
            feriados.add(f[1]);
        }
        boolean esFeriado = feriados.contains(hoy);
        Calendar cal = Calendar.getInstance();
        cal.setTime(ahora());
        int dia = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7; // 0 Monday .. 6 Sunday
        List<String> lista = new ArrayList<>();
        int total = 0;
        for (String[] r : datos.registros("RONDA", codcli)) {
            lista.add(String.join("¶", r));
            if (Boolean.parseBoolean(r[7 + dia])) {
                int veces = 0;
                for (String h : r[esFeriado ? 29 : 22 + dia].split(";")) {
                    if (!h.trim().isEmpty()) {
                        veces++;
                    }
                }
                total += Math.max(veces, 1);
            }
        }
        int realizadas = 0, omitidas = 0, noProgramadas = 0;
        synchronized (rondas) {
            for (Envio e : rondas) {
                String[] f = e.texto.split("¶", -1);
                if (!e.codcli.equals(codcli) || f.length < 3 || !f[2].startsWith(hoy)) {
                    continue;
                }
                if (f[1].equals("-1")) {
                    noProgramadas++;
                } else if (e.texto.contains("OM;")) {
                    omitidas++;
                } else {
                    realizadas++;
                }
            }
        }
        int pendientes = Math.max(0, total - realizadas - omitidas);
        return si(unir(lista, "§"), total + "¶" + realizadas + "¶" + omitidas + "¶" + pendientes + "¶" + noProgramadas,
                unir(feriados, "¶"));
    }

    /** [2] the points of company obj_emp and cost centre obj_cecos: emp¶cecos¶ronda¶orden¶id¶nombre§... */
    List<String> getPuntosCecos(String codcli, Map<String, String> p) {
        List<String> lista = new ArrayList<>();
        for (String[] r : datos.registros("PUNTO", codcli)) {
            if (r[1].equals(p.get("obj_emp")) && r[2].equals(p.get("obj_cecos"))) {
                lista.add(String.join("¶", Arrays.copyOfRange(r, 1, 7)));
            }
        }
        return si(unir(lista, "§"));
    }

    /** Stores a round emp¶ronda¶inicio¶...; refuses a scheduled round the client does not have. */
    List<String> enviaRonda(String codcli, String imei, Map<String, String> p) {
        String ronda = n(p.get("obj_ronda"));
        String[] f = ronda.split("¶", -1);
        if (f.length < 3) {
            return no("Ronda no válida.");
        }
        if (!f[1].equals("-1")) {
            boolean existe = false;
            for (String[] r : datos.registros("RONDA", codcli)) {
                existe |= r[1].equals(f[0]) && r[2].equals(f[1]);
            }
            if (!existe) {
                return no("Ronda no registrada.");
            }
        }
        rondas.add(new Envio(codcli, imei, ronda, n(p.get("obj_imagenes"))));
        return si();
    }

    /**
     * [2] the user's activities (13 fields by ¶, records by ↓; field 11 "true" when done today,
     * never for type 4), [3] their tasks emp¶act¶tarea¶nombre↓..., [4] their questions
     * emp¶act¶tarea¶pregunta¶texto¶false¶¶¶↓...
     */
    List<String> sincronizarControlSs(String codcli, String codigoUsu) {
        List<String> acts = new ArrayList<>(), tareas = new ArrayList<>(), preguntas = new ArrayList<>();
        Set<String> claves = new LinkedHashSet<>();
        for (String[] a : datos.registros("ACTIVIDAD", codcli)) {
            if (!a[1].equals(codigoUsu)) {
                continue;
            }
            boolean realizada = !a[4].equals("4") && realizadaHoy(codcli, codigoUsu, a[2], a[3]);
            List<String> f = new ArrayList<>(Arrays.asList(Arrays.copyOfRange(a, 2, 13)));
            f.add(String.valueOf(realizada));
            f.add(a[13]);
            acts.add(unir(f, "¶"));
            claves.add(a[2] + "¶" + a[3]);
        }
        for (String[] t : datos.registros("TAREA", codcli)) {
            if (claves.contains(t[1] + "¶" + t[2])) {
                tareas.add(String.join("¶", Arrays.copyOfRange(t, 1, 5)));
            }
        }
        for (String[] q : datos.registros("PREGUNTA", codcli)) {
            if (claves.contains(q[1] + "¶" + q[2])) {
                preguntas.add(String.join("¶", Arrays.copyOfRange(q, 1, 6)) + "¶false¶¶¶");
            }
        }
        return si(unir(acts, "↓"), unir(tareas, "↓"), unir(preguntas, "↓"));
    }

    private boolean realizadaHoy(String codcli, String codigoUsu, String emp, String act) {
        String hoy = hoy();
        synchronized (actividades) {
            for (Envio e : actividades) {
                String[] partes = e.texto.split("§", -1);
                String[] f = partes[0].split("¶", -1);
                if (e.codcli.equals(codcli) && partes.length >= 10 && partes[9].equals(codigoUsu)
                        && f[0].equals(emp) && f.length > 1 && f[1].equals(act) && partes[8].startsWith(hoy)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** [2] the supervisor's cost centres cli¶sec¶ins¶nombre¶nombre2¶lat¶lon¶tolerancia↓... */
    List<String> getCecosSupervisor(String codcli, String codigoUsu) {
        List<String> lista = new ArrayList<>();
        for (String[] c : datos.registros("CECO", codcli)) {
            if (c[1].equals(codigoUsu)) {
                lista.add(String.join("¶", Arrays.copyOfRange(c, 2, 10)));
            }
        }
        return si(unir(lista, "↓"));
    }

    /** Stores a finished activity (10 parts by §, part 0 its record emp¶act¶...); refuses an unknown one. */
    List<String> enviaControlSs(String codcli, String imei, String actividad) {
        String[] partes = actividad.split("§", -1);
        String[] f = partes[0].split("¶", -1);
        boolean existe = false;
        for (String[] a : datos.registros("ACTIVIDAD", codcli)) {
            existe |= f.length > 1 && a[2].equals(f[0]) && a[3].equals(f[1]);
        }
        if (partes.length < 10 || !existe) {
            return no("Actividad no registrada.");
        }
        actividades.add(new Envio(codcli, imei, actividad, ""));
        return si();
    }
}
