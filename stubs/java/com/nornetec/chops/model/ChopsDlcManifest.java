// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.chops.values.ChopsDlcKey;
import com.google.common.collect.ImmutableList;

/**
 * The files of one DLC version. Stored per installed DLC as JSON ("key", "chopsFiles").
 */
public final class ChopsDlcManifest<T> {

    private final ChopsDlcKey key;
    private final ImmutableList<T> chopsFiles;

    public ChopsDlcManifest(ChopsDlcKey key) {
        this(key, ImmutableList.of());
    }

    @JsonCreator
    public ChopsDlcManifest(@JsonProperty("key") ChopsDlcKey key, @JsonProperty("chopsFiles") ImmutableList<T> chopsFiles) {
        this.key = key;
        this.chopsFiles = chopsFiles;
    }

    public ChopsDlcKey getKey() {
        return key;
    }

    public ImmutableList<T> getChopsFiles() {
        return chopsFiles;
    }
}
