/*
 * Parses a small run document and lets QuirksModeImpl handle it for DM. It then checks that
 * setting values padded with newlines or spaces, including inside CDATA, come back trimmed while
 * the rest of the tree stays as it was.
 */
package com.nornetec.arielle.quirks;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.quirks.impl.QuirksModeImpl;
import org.junit.Test;
import org.w3c.dom.Document;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

public class QuirksModeImplTest {

    @Test
    public void valuesOnTheirOwnLinesAreTrimmedAndStructureKept() throws Exception {
        String xml = "<run>\n  <setting name=\"loop_count\">\n    3\n  </setting>\n  <setting name=\"x\"><![CDATA[ a ]]></setting>\n</run>";
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        new QuirksModeImpl().handleQuirks(document, Product.DM);

        assertEquals("3", document.getElementsByTagName("setting").item(0).getTextContent());
        assertEquals("a", document.getElementsByTagName("setting").item(1).getTextContent());
        // The run element keeps five children: its two settings and the three whitespace text
        // nodes before, between and after them.
        assertEquals(5, document.getDocumentElement().getChildNodes().getLength());
    }
}
