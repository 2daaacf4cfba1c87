// Stand-in for the ksoap2 library (org.ksoap2, a SOAP client for Android), which no registry here
// serves: a small working SOAP 1.1 client with only the members the app calls.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A SOAP element with a namespace, a name and an ordered list of named properties. A property's
 * value is a String (an element holding text), a nested SoapObject, or what the caller added.
 */
public class SoapObject {

    private final String namespace;
    private final String name;
    private final List<String> nombres = new ArrayList<>();
    private final List<Object> valores = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    String getNamespace() {
        return namespace;
    }

    String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        nombres.add(name);
        valores.add(value);
        return this;
    }

    public int getPropertyCount() {
        return valores.size();
    }

    public Object getProperty(int index) {
        return valores.get(index);
    }

    /** Name of the property at index (used by the envelope to write the request). */
    String getPropertyName(int index) {
        return nombres.get(index);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append("{");
        for (int i = 0; i < valores.size(); i++) {
            sb.append(nombres.get(i)).append("=").append(valores.get(i)).append("; ");
        }
        return sb.append("}").toString();
    }
}
