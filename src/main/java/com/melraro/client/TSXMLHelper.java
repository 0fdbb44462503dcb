/*
 * Wraps the JDK DOM and Transform APIs for building and reading small XML messages. Incoming text
 * goes through parseXML to its root element, and callers then walk the child elements with
 * getFirstChildElement and getNextSibling. Outgoing messages are built with createElement, passing
 * null for the root, then further createElement and createText calls under it, and node2string
 * serialises the tree. Each parse and each new root makes its own DocumentBuilder, so calls share
 * no state.
 */
package com.melraro.client;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** DOM helpers for the XML messages of the version service and the camera commands. */
public class TSXMLHelper {

    public static Element parseXML(String xml) throws ParserConfigurationException, IOException, SAXException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
        return doc.getDocumentElement();
    }

    public static Element getFirstChildElement(Element parent) {
        // Text, comment and whitespace nodes are skipped; the result is null when parent has no
        // element child.
        return nextElement(parent.getFirstChild());
    }

    public static Element getNextSibling(Element element) {
        return nextElement(element.getNextSibling());
    }

    private static Element nextElement(Node node) {
        // Steps along the siblings until it reaches an element, so for "<a> <b/></a>" the
        // whitespace text before b is passed over.
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    /**
     * Creates an element under parent, or the root of a new document when parent is null.
     * attrs are name/value pairs set as attributes.
     */
    public static Element createElement(Element parent, String tag, Object... attrs) throws ParserConfigurationException {
        // With a parent, the element must come from the parent's own document; otherwise
        // appendChild would reject a node from another document.
        Document doc = parent == null
                ? DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
                : parent.getOwnerDocument();
        Element element = doc.createElement(tag);
        // Attributes are read as name/value pairs and a trailing unpaired item is ignored. For
        // example, ("ID", 5, "x") sets only ID="5", and a null value becomes the text "null"
        // through String.valueOf.
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            element.setAttribute(String.valueOf(attrs[i]), String.valueOf(attrs[i + 1]));
        }
        if (parent == null) {
            doc.appendChild(element);
        } else {
            parent.appendChild(element);
        }
        return element;
    }

    public static void createText(Element element, String text) {
        element.appendChild(element.getOwnerDocument().createTextNode(text));
    }

    public static String node2string(Element element) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The output is the element alone, with no "<?xml ...?>" line in front, so it can be
            // embedded in or sent as a message body.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            // Wrapped in an unchecked exception so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
