// Stand-in for the ksoap2 library (org.ksoap2.serialization.SoapPrimitive), which no registry
// here serves: a simple result value; toString() gives its text.
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String value;

    /**
     * ksoap2's constructor also takes a namespace and a name.
     */
    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
