// Stand-in for the ksoap2 library (org.ksoap2.SoapFault), which no registry here serves: the
// fault a SOAP reply carried, thrown by SoapSerializationEnvelope.getResponse().
package org.ksoap2;

import java.io.IOException;

/**
 * Unlike ksoap2's SoapFault, this one has no faultactor or detail fields.
 */
public class SoapFault extends IOException {
    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
