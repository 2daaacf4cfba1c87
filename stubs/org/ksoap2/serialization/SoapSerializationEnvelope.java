// Stand-in for the ksoap2 library (org.ksoap2, a SOAP client for Android), which no registry here
// serves: a small working SOAP 1.1 client with only the members the app calls.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds the request (setOutputSoapObject), writes it as a SOAP 1.1 envelope, and reads the
 * answer's envelope into SoapObjects (getResponse).
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /** .NET style: the request's parameters are written in the method's namespace. */
    public boolean dotNet;

    private SoapObject bodyOut;
    private SoapObject bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The first element inside the answer's METHODResponse: the SoapObject of METHODResult, whose
     * properties are its child elements in order (text as String); null before an answer.
     */
    public Object getResponse() {
        if (bodyIn == null || bodyIn.getPropertyCount() == 0) {
            return null;
        }
        return bodyIn.getProperty(0);
    }

    /** The request as SOAP 1.1 XML (used by the transport). */
    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        sb.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"").append(ENV).append("\">");
        sb.append("<soap:Body>");
        if (bodyOut != null) {
            escribir(sb, bodyOut);
        }
        sb.append("</soap:Body></soap:Envelope>");
        return sb.toString();
    }

    private void escribir(StringBuilder sb, SoapObject obj) {
        String prefijo = dotNet ? "" : "n0:";
        sb.append('<').append(prefijo).append(obj.getName());
        sb.append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escapar(obj.getNamespace())).append("\">");
        for (int i = 0; i < obj.getPropertyCount(); i++) {
            String nombre = obj.getPropertyName(i);
            Object valor = obj.getProperty(i);
            if (valor == null) {
                sb.append('<').append(nombre).append(" xsi:nil=\"true\" />");
            } else if (valor instanceof SoapObject) {
                sb.append('<').append(nombre).append('>');
                escribir(sb, (SoapObject) valor);
                sb.append("</").append(nombre).append('>');
            } else {
                sb.append('<').append(nombre).append('>').append(escapar(valor.toString()));
                sb.append("</").append(nombre).append('>');
            }
        }
        sb.append("</").append(prefijo).append(obj.getName()).append('>');
    }

    private static String escapar(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reads an answer envelope (used by the transport). A SOAP Fault, or anything that is not a
     * SOAP envelope with a body, throws IOException.
     */
    public void parse(InputStream in) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(in);
            body = hijo(doc.getDocumentElement(), "Body");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Respuesta SOAP no legible: " + e.getMessage(), e);
        }
        if (body == null) {
            throw new IOException("Respuesta SOAP sin Body");
        }
        Element respuesta = primerElemento(body);
        if (respuesta == null) {
            throw new IOException("Respuesta SOAP vacía");
        }
        if (respuesta.getLocalName().equals("Fault")) {
            Element texto = hijo(respuesta, "faultstring");
            throw new IOException("SOAP Fault: " + (texto != null ? texto.getTextContent() : respuesta.getTextContent()));
        }
        SoapObject leido = new SoapObject(respuesta.getNamespaceURI(), respuesta.getLocalName());
        for (Node n = respuesta.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                // METHODResult is always a SoapObject (an empty one when it holds nothing), unless
                // it holds only text
                if (primerElemento(e) == null && !e.getTextContent().isEmpty()) {
                    leido.addProperty(e.getLocalName(), e.getTextContent());
                } else {
                    leido.addProperty(e.getLocalName(), leer(e));
                }
            }
        }
        bodyIn = leido;
    }

    private static SoapObject leer(Element el) {
        SoapObject obj = new SoapObject(el.getNamespaceURI(), el.getLocalName());
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                if (primerElemento(e) == null) {
                    obj.addProperty(e.getLocalName(), e.getTextContent());
                } else {
                    obj.addProperty(e.getLocalName(), leer(e));
                }
            }
        }
        return obj;
    }

    private static Element primerElemento(Element el) {
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element hijo(Element el, String nombreLocal) {
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && nombreLocal.equals(((Element) n).getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }
}
