// Stand-in for the ksoap2 library (org.ksoap2.SoapEnvelope), which no registry here serves.
// Only what this project's callers use, written from those callers: a SOAP 1.1 envelope that
// writes bodyOut as a request and reads a reply into bodyIn.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    protected static final Charset UTF8 = Charset.forName("UTF-8");

    /** What is sent: the body element. */
    public Object bodyOut;
    /** What the last call read from the reply: the result, or a SoapFault. */
    public Object bodyIn;

    protected SoapEnvelope(int version) {
        // Any version other than VER11 throws here, whereas ksoap2's SoapEnvelope also accepts
        // SOAP 1.0 and 1.2 (VER10 and VER12).
        if (version != VER11) {
            throw new IllegalArgumentException("only SOAP 1.1 is supported, not " + version);
        }
    }

    /** The request document. */
    public byte[] write() {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        out.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        writeBody(out);
        out.append("</soap:Body></soap:Envelope>");
        return out.toString().getBytes(UTF8);
    }

    /** Reads a reply document: a Fault in the Body becomes a SoapFault in bodyIn. */
    public void read(InputStream in) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            body = child(factory.newDocumentBuilder().parse(in).getDocumentElement(), "Body");
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("unreadable SOAP reply: " + e.getMessage(), e);
        }
        Element first = body == null ? null : child(body, null);
        if (first == null) {
            throw new IOException("SOAP reply without a body element");
        }
        if (ENV.equals(first.getNamespaceURI()) && "Fault".equals(first.getLocalName())) {
            bodyIn = new SoapFault(text(child(first, "faultcode")), text(child(first, "faultstring")));
        } else {
            readBody(first);
        }
    }

    protected abstract void writeBody(StringBuilder out);

    protected abstract void readBody(Element response);

    /** The first child element with that local name, or the first child element for null. */
    protected static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    protected static String text(Element e) {
        return e == null ? null : e.getTextContent();
    }

    protected static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\r", "&#13;");
    }
}
