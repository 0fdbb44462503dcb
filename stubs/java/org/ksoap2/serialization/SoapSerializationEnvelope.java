// Stand-in for the ksoap2 library (org.ksoap2.serialization.SoapSerializationEnvelope), which no
// registry here serves. It writes a SoapObject as the body (string properties, XML-escaped) and
// reads the reply's single result value as a SoapPrimitive.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: the properties are qualified by the method's namespace. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The result value of the last call; a fault in the reply is thrown. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        return bodyIn;
    }

    @Override
    protected void writeBody(StringBuilder out) {
        SoapObject method = (SoapObject) bodyOut;
        String tag = dotNet ? method.name : "n0:" + method.name;
        out.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(method.namespace)).append("\">");
        for (int i = 0; i < method.names.size(); i++) {
            Object value = method.values.get(i);
            out.append('<').append(method.names.get(i)).append('>');
            out.append(value == null ? "" : escape(value.toString()));
            out.append("</").append(method.names.get(i)).append('>');
        }
        out.append("</").append(tag).append('>');
    }

    @Override
    protected void readBody(Element response) {
        Element result = child(response, null);
        // Only the first child's text is kept, and it becomes a SoapPrimitive even when that child
        // has elements of its own; ksoap2 gives a SoapObject for such a complex result.
        bodyIn = result == null ? null : new SoapPrimitive(result.getTextContent());
    }
}
