// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.clientmodel;

public enum OverallCommand {
    /**
     * Compares what is installed with what the update server and the sideload folder offer.
     * Accepted only when the client is idle.
     */
    START_DISCOVERY
}
