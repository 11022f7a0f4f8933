// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
// Its "update server" is a local folder of DLC packages (see ChopsServiceConfigFactory).
package com.nornetec.chops;

import com.nornetec.chops.clientmodel.ChopsState;
import com.nornetec.chops.clientmodel.DlcCommand;
import com.nornetec.chops.clientmodel.OverallCommand;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;

/**
 * Finds, installs, repairs and removes the DLCs of a product, and tells its state listeners about
 * every state change. A command fired in the wrong state throws IllegalStateException, unless the
 * client has the flag IGNORE_COMMANDS_IN_WRONG_STATE.
 */
public interface ChopsClient {

    /**
     * Never null; before the first discovery the overall state is IDLE and no DLC is known.
     */
    ChopsState getState();

    void fireCommand(OverallCommand command);

    void fireCommand(ChopsDlcToProductBindingKey dlc, DlcCommand command);
}
