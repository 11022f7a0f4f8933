// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.clientmodel;

/**
 * Told about every state change of the client, in order. It is called on the client's worker
 * thread, or on the thread that fired the command for the change the command makes at once; it
 * may fire commands itself.
 */
public interface ChopsStateListener {

    void onTransition(ChopsTransition transition);
}
