// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.model;

import com.nornetec.chops.values.ChopsDlcKey;

import java.io.File;

/**
 * A DLC package as the update server or a sideload folder offers it: a folder holding
 * {@code package.json} (the {@link ChopsDlcKey}: name and version) and {@code files/}, the DLC's
 * files as they are installed.
 */
public final class DlcPackage {

    private final ChopsDlcKey key;
    private final File filesDir;

    public DlcPackage(ChopsDlcKey key, File filesDir) {
        this.key = key;
        this.filesDir = filesDir;
    }

    public ChopsDlcKey getKey() {
        return key;
    }

    public File getFilesDir() {
        return filesDir;
    }
}
