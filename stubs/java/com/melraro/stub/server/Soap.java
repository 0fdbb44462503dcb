// Part of the stand-in kindergarten server: the SOAP 1.1 side of a call, read from the request
// document and written as the reply document.
package com.melraro.stub.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

final class Soap {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    final String namespace;
    final String method;
    final Map<String, String> params = new LinkedHashMap<String, String>();

    private Soap(Element call) {
        namespace = call.getNamespaceURI();
        method = call.getLocalName();
        for (Element e = firstChild(call); e != null; e = next(e)) {
            params.put(e.getLocalName(), e.getTextContent());
        }
    }

    /** The method element in the Body of a request document. */
    static Soap read(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = firstChild(factory.newDocumentBuilder().parse(in).getDocumentElement());
            while (body != null && !"Body".equals(body.getLocalName())) {
                body = next(body);
            }
            Element call = body == null ? null : firstChild(body);
            if (call == null) {
                throw new IOException("no method element in the SOAP body");
            }
            return new Soap(call);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("unreadable SOAP request: " + e.getMessage(), e);
        }
    }

    /** The reply document: one result element holding the value. */
    String reply(String value) {
        String xmlns = namespace == null ? "" : " xmlns=\"" + escape(namespace) + "\"";
        return envelope("<" + method + "Response" + xmlns + "><" + method + "Result>"
                + escape(value) + "</" + method + "Result></" + method + "Response>");
    }

    static String fault(String code, String message) {
        return envelope("<soap:Fault><faultcode>soap:" + code + "</faultcode><faultstring>" + escape(message)
                + "</faultstring></soap:Fault>");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\r", "&#13;");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
    }

    static Element firstChild(Node parent) {
        Node n = parent.getFirstChild();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    static Element next(Element e) {
        Node n = e.getNextSibling();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }
}
