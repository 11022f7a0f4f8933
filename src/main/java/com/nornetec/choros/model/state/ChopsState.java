/*
 * An immutable snapshot of the DLC view: discovery progress, the DLC list and the name of the main
 * program's DLC. All three are set once in the constructor and exposed only through getters.
 * Jackson writes the properties in alphabetical order, so the JSON order is dlcs,
 * mainProgramDlcName, progress.
 */
package com.nornetec.choros.model.state;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.nornetec.choros.model.DiscoveryProgress;
import com.google.common.collect.ImmutableList;

/**
 * The DLC state the UI shows (CHOPS_STATE), built from the chops client state by ChopsStateService.
 */
@JsonPropertyOrder(alphabetic = true)
public class ChopsState {

  private final DiscoveryProgress progress;
  private final ImmutableList<DlcState> dlcs;
  private final String mainProgramDlcName;

  public ChopsState(DiscoveryProgress progress, ImmutableList<DlcState> dlcs, String mainProgramDlcName) {
    this.progress = progress;
    this.dlcs = dlcs;
    this.mainProgramDlcName = mainProgramDlcName;
  }

  public DiscoveryProgress getProgress() {
    return progress;
  }

  public ImmutableList<DlcState> getDlcs() {
    return dlcs;
  }

  public String getMainProgramDlcName() {
    return mainProgramDlcName;
  }
}
