// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.service.impl;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

public class ChunkHashServiceImpl {

    /**
     * SHA-256 of the file's content, as lower-case hex.
     */
    public String hash(File file) throws IOException {
        return Files.asByteSource(file).hash(Hashing.sha256()).toString();
    }
}
