// Stand-in for the ksoap2 library (org.ksoap2, a SOAP client for Android), which no registry here
// serves: a small working SOAP 1.1 client with only the members the app calls.
package org.ksoap2;

/**
 * A SOAP envelope of the version given at construction. Only SOAP 1.1 is used by the app.
 */
public class SoapEnvelope {

    /** SOAP 1.1. */
    public static final int VER11 = 110;

    /** Namespace of the SOAP 1.1 envelope. */
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
