// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.util;

import java.io.File;

/**
 * Where the update server of an environment is: here a local folder of DLC packages, or none.
 */
public final class ChopsServiceConfig {

    private final File packageDir;

    public ChopsServiceConfig(File packageDir) {
        this.packageDir = packageDir;
    }

    /**
     * Null when the environment has no update server.
     */
    public File getPackageDir() {
        return packageDir;
    }
}
