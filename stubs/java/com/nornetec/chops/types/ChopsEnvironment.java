// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.types;

/**
 * Where the client looks for DLC packages: NO_NET only at what is installed and sideloaded, LIVE
 * and DEV also at the update server (here: the package folder the setting names).
 */
public enum ChopsEnvironment {
    NO_NET,
    DEV,
    LIVE
}
