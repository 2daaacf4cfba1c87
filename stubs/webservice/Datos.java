// Replacement for the company's web service (see FaceIdServer): the data it answers from, read from
// the plain text format documented at the top of FaceIdServer.java.
package webservice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Datos {

    /** Fields after the record type, per type (the last field takes the rest of the line). */
    static final Map<String, Integer> CAMPOS = new LinkedHashMap<>();

    static {
        CAMPOS.put("CLIENTE", 2);
        CAMPOS.put("DISPOSITIVO", 3);
        CAMPOS.put("EMPLEADO", 7);
        CAMPOS.put("TARJETA", 3);
        CAMPOS.put("CASINO", 4);
        CAMPOS.put("COLABORADOR", 6);
        CAMPOS.put("USUARIO", 4);
        CAMPOS.put("PERMISO_RONDA", 4);
        CAMPOS.put("FERIADO", 2);
        CAMPOS.put("RONDA", 31);
        CAMPOS.put("PUNTO", 7);
        CAMPOS.put("ACTIVIDAD", 14);
        CAMPOS.put("TAREA", 5);
        CAMPOS.put("PREGUNTA", 6);
        CAMPOS.put("CECO", 10);
    }

    /** codcli -> its configuration (KEY -> value, in the order given). */
    public final Map<String, Map<String, String>> clientes = new LinkedHashMap<>();
    public final List<Empleado> empleados = new ArrayList<>();
    /** Every other record type -> its records' fields (without the type), in file order. */
    public final Map<String, List<String[]>> registros = new LinkedHashMap<>();

    public static class Empleado {
        public String codcli, rut, nombre, letra, pin, template, adicional;
        /** Raised when an enrolment received replaces the template (0: the data file's). */
        public int version;

        public Empleado(String codcli, String rut, String nombre, String letra, String pin, String template, String adicional) {
            this.codcli = codcli;
            this.rut = rut;
            this.nombre = nombre;
            this.letra = letra;
            this.pin = pin;
            this.template = template;
            this.adicional = adicional;
        }
    }

    /** Reads the text format; a line it cannot read throws IllegalArgumentException naming it. */
    public static Datos leer(String texto) {
        Datos d = new Datos();
        int num = 0;
        for (String linea : texto.split("\r?\n")) {
            num++;
            if (linea.trim().isEmpty() || linea.trim().startsWith("#")) {
                continue;
            }
            try {
                d.agregar(linea);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Línea " + num + " no válida: " + linea + " (" + e.getMessage() + ")", e);
            }
        }
        return d;
    }

    /**
     * Adds one record in the text format (a test may call it). A CLIENTE or EMPLEADO record replaces
     * the one with the same client code (and RUT).
     */
    public synchronized void agregar(String linea) {
        int i = linea.indexOf('|');
        String tipo = i < 0 ? linea : linea.substring(0, i);
        Integer cuantos = CAMPOS.get(tipo);
        if (cuantos == null) {
            throw new IllegalArgumentException("tipo de registro desconocido " + tipo);
        }
        String[] f = linea.substring(i + 1).split("\\|", cuantos);
        if (f.length != cuantos) {
            throw new IllegalArgumentException("se esperaban " + cuantos + " campos");
        }
        if (tipo.equals("CLIENTE")) {
            Map<String, String> config = new LinkedHashMap<>();
            for (String kv : f[1].split(";")) {
                int j = kv.indexOf('=');
                if (j > 0) {
                    config.put(kv.substring(0, j).trim(), kv.substring(j + 1));
                }
            }
            clientes.put(f[0], config);
        } else if (tipo.equals("EMPLEADO")) {
            Empleado viejo = empleado(f[0], f[1]);
            if (viejo != null) {
                empleados.remove(viejo);
            }
            empleados.add(new Empleado(f[0], f[1], f[2], f[3], f[4], f[5], f[6]));
        } else {
            registros(tipo).add(f);
        }
    }

    /** The records of a type (the live list: a test may add to it or remove from it). */
    public synchronized List<String[]> registros(String tipo) {
        return registros.computeIfAbsent(tipo, k -> new ArrayList<>());
    }

    /** The records of a type for a client (field 0 is the client code in every type). */
    public synchronized List<String[]> registros(String tipo, String codcli) {
        List<String[]> r = new ArrayList<>();
        for (String[] f : registros(tipo)) {
            if (f[0].equals(codcli)) {
                r.add(f);
            }
        }
        return r;
    }

    static String fechaHora(Date fecha) {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(fecha);
    }

    public synchronized Empleado empleado(String codcli, String rut) {
        for (Empleado e : empleados) {
            if (e.codcli.equals(codcli) && e.rut.equals(rut)) {
                return e;
            }
        }
        return null;
    }

    public synchronized List<Empleado> empleados(String codcli) {
        List<Empleado> r = new ArrayList<>();
        for (Empleado e : empleados) {
            if (e.codcli.equals(codcli)) {
                r.add(e);
            }
        }
        return r;
    }
}
