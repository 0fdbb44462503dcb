// Stand-in for the ksoap2 library (org.ksoap2.serialization.SoapObject), which no registry here
// serves: a method element with its namespace and its named properties, in the order added.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties can only be added here, while ksoap2's SoapObject can also read them back, for
 * example with getProperty.
 */
public class SoapObject {
    final String namespace;
    final String name;
    final List<String> names = new ArrayList<String>();
    final List<Object> values = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }
}
