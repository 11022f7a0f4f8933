package com.nornetec.choros.service;

import com.nornetec.choros.model.state.ChopsState;

/**
 * Service for building the UI view of the chops client state
 */
public interface ChopsStateService
{
    /**
     * Builds a {@link ChopsState} from the given chops client state.
     */
    ChopsState getChopsState(com.nornetec.chops.clientmodel.ChopsState chopsState, String mainProgramDlcName);
}
