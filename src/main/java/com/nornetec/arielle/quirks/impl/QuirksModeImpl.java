/*
 * Walks every element of the document and trims leading and trailing whitespace from each element
 * whose children are all text or CDATA. The product is used only in the debug log line with the
 * repair count.
 */
package com.nornetec.arielle.quirks.impl;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.quirks.QuirksMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Hand-edited definition files often put a value on its own indented line. Elements that hold only
 * text get that text trimmed, so "\n  1920\n" reads as 1920.
 */
public class QuirksModeImpl implements QuirksMode {
    private static final Logger log = LoggerFactory.getLogger(QuirksModeImpl.class);

    @Override
    public void handleQuirks(Document document, Product product) {
        int repairs = 0;
        // The "*" list holds all elements in document order. Trimming only replaces text children,
        // so no elements are added or removed and the indexes stay valid during the loop.
        NodeList elements = document.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (hasOnlyText(element)) {
                String text = element.getTextContent();
                if (!text.equals(text.trim())) {
                    element.setTextContent(text.trim());
                    repairs++;
                }
            }
        }
        log.debug("{} quirks repaired in a {} definition", repairs, product);
    }

    private static boolean hasOnlyText(Element element) {
        // An empty element such as <width/> has no text to trim and is skipped.
        if (!element.hasChildNodes()) {
            return false;
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            // An element with any child element, comment or other node is left alone, so mixed
            // content keeps its whitespace.
            if (child.getNodeType() != Node.TEXT_NODE && child.getNodeType() != Node.CDATA_SECTION_NODE) {
                return false;
            }
        }
        return true;
    }
}
