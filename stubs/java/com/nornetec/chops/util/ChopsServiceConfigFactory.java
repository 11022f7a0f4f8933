// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.util;

import com.nornetec.chops.types.ChopsEnvironment;

import java.io.File;

/**
 * The stand-in update server is a local folder of DLC packages, named by the system property
 * {@value #SERVER_DIR_PROPERTY} (default {@value #DEFAULT_SERVER_DIR}, relative to the working
 * directory). LIVE and DEV both use it; NO_NET has no server.
 */
public final class ChopsServiceConfigFactory {

    public static final String SERVER_DIR_PROPERTY = "chops.server.dir";
    public static final String DEFAULT_SERVER_DIR = "stubs/chops-server";

    private ChopsServiceConfigFactory() {
    }

    public static ChopsServiceConfig getChopsServiceConfig(ChopsEnvironment environment) {
        if (environment == ChopsEnvironment.NO_NET) {
            return new ChopsServiceConfig(null);
        }
        return new ChopsServiceConfig(new File(System.getProperty(SERVER_DIR_PROPERTY, DEFAULT_SERVER_DIR)));
    }
}
