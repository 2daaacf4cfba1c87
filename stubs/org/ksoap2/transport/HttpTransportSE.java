// Stand-in for the ksoap2 library (org.ksoap2, a SOAP client for Android), which no registry here
// serves: a small working SOAP 1.1 client with only the members the app calls.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Posts a SOAP 1.1 request to the service URL over HttpURLConnection and reads the answer into the
 * envelope.
 */
public class HttpTransportSE {

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * Sends the envelope's request with the SOAPAction header and reads the answer. A failed
     * connection, an HTTP error status or a SOAP Fault throws IOException.
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        byte[] peticion = envelope.toXml().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            conn.setFixedLengthStreamingMode(peticion.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(peticion);
            }
            int estado = conn.getResponseCode();
            InputStream is = estado >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] respuesta = leerTodo(is);
            if (estado >= 400) {
                // a SOAP Fault answer throws with its faultstring; anything else with the status
                try {
                    envelope.parse(new ByteArrayInputStream(respuesta));
                } catch (IOException e) {
                    if (e.getMessage() != null && e.getMessage().startsWith("SOAP Fault")) {
                        throw e;
                    }
                }
                throw new IOException("HTTP request failed, HTTP status: " + estado);
            }
            envelope.parse(new ByteArrayInputStream(respuesta));
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] leerTodo(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (is == null) {
            return out.toByteArray();
        }
        try (InputStream in = is) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }
}
