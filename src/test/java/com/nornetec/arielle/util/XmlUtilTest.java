/*
 * Exercises XmlUtil's reading of legacy DoubleValue elements, whose text is scaled by base to the
 * power exp and can be rescaled to a given precision. It also checks that DocumentSearcher queries
 * return an empty string, null or an empty list when nothing matches. Documents are built both
 * from strings and with XmlUtil's element helpers.
 */
package com.nornetec.arielle.util;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class XmlUtilTest {

    @Test(timeout = 30000)
    public void doubleValuesScaleByBaseExponentAndPrecision() throws Exception {
        Document document = XmlUtil.stringToDocument("<System_Info><Capacity><DoubleValue base='2' exp='30'>2</DoubleValue></Capacity>"
                + "<Clock><DoubleValue base='10' exp='9'>3.5</DoubleValue></Clock><Plain><DoubleValue>1.5</DoubleValue></Plain>"
                + "<Bad><DoubleValue>n/a</DoubleValue></Bad></System_Info>");
        DocumentSearcher searcher = new DocumentSearcher(document);

        // 2 times 2 to the 30th gives 2147483648.
        assertEquals(2147483648.0, XmlUtil.parseLegacyDoubleValuElem((Element) searcher.node("/System_Info/Capacity/DoubleValue")), 0);
        // 3.5 times 10 to the 9th is 3.5e9; in units of 10 to the 6th that is 3500.
        assertEquals(3500, XmlUtil.parseLegacyDoubleValuElemToInt((Element) searcher.node("/System_Info/Clock/DoubleValue"), 6));
        assertEquals(1.5, XmlUtil.parseLegacyDoubleValuElem((Element) searcher.node("/System_Info/Plain/DoubleValue")), 0);
        // Text that is not a number reads as 0 rather than throwing.
        assertEquals(0, XmlUtil.parseLegacyDoubleValuElem((Element) searcher.node("/System_Info/Bad/DoubleValue")), 0);
        // 16^3 is 2^12; no attributes (base 0) leave the number as it is.
        assertEquals(4096, XmlUtil.changePrecision(0, 1, 2, 12), 0);
        assertEquals(2.5, XmlUtil.changePrecision(0, 2.5, 0, 0), 0);
    }

    @Test(timeout = 30000)
    public void searchesGiveEmptyResultsForMissingNodesAndWorkOnDetachedClones() throws Exception {
        Document document = XmlUtil.newDocument("System_Info");
        Element gpus = XmlUtil.addElement(XmlUtil.getRootElement(document), "GPUs");
        XmlUtil.addElement(gpus, "GPU").setTextContent("a");
        XmlUtil.addElement(XmlUtil.addElement(gpus, "GPU"), "Name").setTextContent("b");
        DocumentSearcher searcher = new DocumentSearcher(document);

        assertEquals(2, searcher.nodes("/System_Info/GPUs/GPU").size());
        assertTrue(searcher.nodes("/System_Info/CPUs/CPU").isEmpty());
        assertEquals("", searcher.xpath("/System_Info/Version/text()"));
        assertNull(searcher.node("/System_Info/Version"));
        // A deep clone is not attached to the document, yet a relative query with it as the
        // context still finds its Name child; a null context gives an empty string or list.
        Node clone = searcher.nodes("/System_Info/GPUs/GPU").get(1).cloneNode(true);
        assertEquals("b", searcher.xpath(clone, "Name"));
        assertEquals("", searcher.xpath(null, "Name/text()"));
        assertTrue(searcher.nodes(null, "Name").isEmpty());
        // XPath positions count from 1, so GPU[1] is the first GPU, and a path without a leading
        // slash is taken from the document node.
        assertEquals("a", searcher.xpath("System_Info/GPUs/GPU[1]/text()"));
    }
}
