// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.clientmodel;

public enum ChopsClientFlags {
    /**
     * A command fired in the wrong state is ignored instead of failing.
     */
    IGNORE_COMMANDS_IN_WRONG_STATE
}
