package com.nornetec.choros.service;

import org.w3c.dom.Document;

/**
 * The arielle DocumentSearcher under the name SystemInfoServiceImpl uses without an import.
 */
public class DocumentSearcher extends com.nornetec.arielle.util.DocumentSearcher {

    public DocumentSearcher(Document document) {
        super(document);
    }
}
