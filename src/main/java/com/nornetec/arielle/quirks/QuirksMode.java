/*
 * Contract for in-place fixes to a parsed definition DOM; an implementation changes the given
 * document and returns nothing.
 */
package com.nornetec.arielle.quirks;

import com.nornetec.arielle.model.types.Product;
import org.w3c.dom.Document;

/**
 * Repairs known oddities of hand-written or older definition files in place, before they are
 * deserialized.
 */
public interface QuirksMode {

    void handleQuirks(Document document, Product product);
}
