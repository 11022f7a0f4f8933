// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;

/**
 * One file of a DLC: its path relative to the DLC folder ('/'-separated), size and SHA-256 hash.
 * A chunk made by a folder scan also knows the file it was read from; a stored chunk does not.
 */
public final class FileSystemChunk {

    private final String path;
    private final long size;
    private final String hash;
    private final File source;

    @JsonCreator
    public FileSystemChunk(@JsonProperty("path") String path, @JsonProperty("size") long size, @JsonProperty("hash") String hash) {
        this(path, size, hash, null);
    }

    public FileSystemChunk(String path, long size, String hash, File source) {
        this.path = path;
        this.size = size;
        this.hash = hash;
        this.source = source;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Null for a stored chunk.
     */
    @JsonIgnore
    public File getSource() {
        return source;
    }

    public File resolveIn(File dlcFolder) {
        return new File(dlcFolder, path);
    }
}
