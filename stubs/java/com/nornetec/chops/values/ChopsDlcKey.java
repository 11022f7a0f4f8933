// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.Version;

/**
 * One version of one DLC: the identity of a package ({@code package.json}) and of a manifest.
 */
public final class ChopsDlcKey {

    private final String name;
    private final Version version;

    @JsonCreator
    public ChopsDlcKey(@JsonProperty("name") String name, @JsonProperty("version") Version version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}
