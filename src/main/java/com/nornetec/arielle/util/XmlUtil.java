/*
 * Each parse or new document gets a fresh DocumentBuilder from a default factory, so no builder is
 * shared between calls. Parser and transformer setup failures surface as IllegalStateException,
 * while parse errors reach the caller as IOException or SAXException. All DoubleValue readers
 * share one path: trimmed text to double, base and exp attributes to ints (0 when missing or bad),
 * then changePrecision, with unparsable text giving 0.
 */
package com.nornetec.arielle.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

/**
 * DOM helpers: parsing, building and writing documents, and the legacy "DoubleValue" elements whose
 * text is scaled by optional base and exp attributes (value = text * base^exp).
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    private static DocumentBuilder newBuilder() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Document streamToDocument(InputStream stream) throws IOException, SAXException {
        return newBuilder().parse(stream);
    }

    public static Document stringToDocument(String xml) throws IOException, SAXException {
        return newBuilder().parse(new InputSource(new StringReader(xml)));
    }

    public static Document newDocument(String rootElementName) {
        Document document = newBuilder().newDocument();
        // The root is appended before returning, so getRootElement and addElement can work on the
        // result at once.
        document.appendChild(document.createElement(rootElementName));
        return document;
    }

    public static Element getRootElement(Document document) {
        return document.getDocumentElement();
    }

    /**
     * Appends a new, empty child element and returns it.
     */
    public static Element addElement(Element parent, String name) {
        // Created through the parent's own document, since DOM refuses to append a node owned by
        // another document (WRONG_DOCUMENT_ERR).
        Element element = parent.getOwnerDocument().createElement(name);
        parent.appendChild(element);
        return element;
    }

    /**
     * Indented UTF-8 bytes of the document.
     */
    public static byte[] documentToBytes(Document document) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // A property of the JDK's built-in transformer that sets two spaces per nesting level.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toByteArray();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The base value of a DoubleValue element, e.g. text 1 with base 2 and exp 30 gives 1073741824.
     * Unparsable text gives 0.
     */
    public static double parseLegacyDoubleValuElem(Element element) {
        return parseLegacyDoubleValue(element, 0);
    }

    /**
     * The DoubleValue divided by 10^precision and truncated, e.g. 3.5 GHz given in Hz with precision
     * 6 gives 3500.
     */
    public static int parseLegacyDoubleValuElemToInt(Element element, int precision) {
        // The cast truncates toward zero, so 3499.9 becomes 3499 and -2.7 becomes -2, and a value
        // beyond the int range clamps to Integer.MAX_VALUE or MIN_VALUE.
        return (int) parseLegacyDoubleValue(element, precision);
    }

    private static double parseLegacyDoubleValue(Element element, int precision) {
        try {
            // Trimmed so whitespace and line breaks around the number in an indented document
            // still parse; an empty element throws and so gives 0.
            double num = Double.parseDouble(element.getTextContent().trim());
            return changePrecision(precision, num, intAttribute(element, "base"), intAttribute(element, "exp"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int intAttribute(Element element, String name) {
        // getAttribute returns an empty string for an absent attribute, so missing, blank and
        // non-numeric values all read as 0.
        String value = element.getAttribute(name).trim();
        try {
            return value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * num * base^exp / 10^precision. Base 0 stands for a missing base attribute and scales nothing.
     */
    public static double changePrecision(int precision, double num, int base, int exp) {
        // With base 0 the exponent is ignored: num 5, base 0, exp 3 gives 5, while num 5, base 10,
        // exp 3 gives 5000, and precision 3 then divides that back to 5.0.
        double scaled = base == 0 ? num : num * Math.pow(base, exp);
        return scaled / Math.pow(10, precision);
    }
}
