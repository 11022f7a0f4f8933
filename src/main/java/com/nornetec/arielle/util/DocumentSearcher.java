/*
 * Runs XPath expressions against one DOM document through a single XPath object made per searcher,
 * returning a string, one node or an immutable list of nodes. The overloads without a context
 * start from the document itself, and all of them go through evaluate, which turns expression
 * errors into IllegalArgumentException.
 */
package com.nornetec.arielle.util;

import com.google.common.collect.ImmutableList;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * XPath queries over one document. Queries with a context node are evaluated relative to it (also
 * for detached clones); a null context matches nothing. Malformed expressions throw
 * IllegalArgumentException.
 */
public class DocumentSearcher {
    private final Document document;
    /**
     * A standard XPath object is not thread-safe, so one searcher should be used by one thread at
     * a time.
     */
    private final XPath xpath = XPathFactory.newInstance().newXPath();

    public DocumentSearcher(Document document) {
        this.document = document;
    }

    /**
     * The string value of the first match, "" when nothing matches.
     */
    public String xpath(String expr) {
        return xpath(document, expr);
    }

    public String xpath(Node context, String expr) {
        if (context == null) {
            return "";
        }
        // XPath string conversion gives the string value of the first match in document order, and
        // "" for an empty node set.
        return (String) evaluate(context, expr, XPathConstants.STRING);
    }

    /**
     * The first matching node, null when nothing matches.
     */
    public Node node(String expr) {
        return node(document, expr);
    }

    public Node node(Node context, String expr) {
        if (context == null) {
            return null;
        }
        return (Node) evaluate(context, expr, XPathConstants.NODE);
    }

    /**
     * All matching nodes in document order, empty when nothing matches.
     */
    public ImmutableList<Node> nodes(String expr) {
        return nodes(document, expr);
    }

    public ImmutableList<Node> nodes(Node context, String expr) {
        if (context == null) {
            return ImmutableList.of();
        }
        // The matches are moved into an immutable list in document order; the nodes themselves are
        // the document's own, not copies.
        NodeList list = (NodeList) evaluate(context, expr, XPathConstants.NODESET);
        ImmutableList.Builder<Node> result = ImmutableList.builder();
        for (int i = 0; i < list.getLength(); i++) {
            result.add(list.item(i));
        }
        return result.build();
    }

    private Object evaluate(Node context, String expr, QName returnType) {
        try {
            return xpath.evaluate(expr, context, returnType);
        } catch (XPathExpressionException e) {
            // The original exception is kept as the cause, so its details about the malformed
            // expression stay available.
            throw new IllegalArgumentException("Bad XPath " + expr, e);
        }
    }
}
