// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.clientmodel;

import com.nornetec.arielle.model.Version;
import com.nornetec.chops.progress.Progress;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An immutable snapshot of the client: the overall state and progress, and per known DLC its
 * install state, versions and progress.
 */
public final class ChopsState {

    /**
     * The state of one DLC. {@code version} is the version offered for install, or the installed
     * one when nothing is offered; {@code currentVersion} is the installed one (null when not
     * installed).
     */
    public static final class Dlc {
        private final InstallState installState;
        private final Version version;
        private final Version currentVersion;
        private final Progress progress;

        public Dlc(InstallState installState, Version version, Version currentVersion, Progress progress) {
            this.installState = installState;
            this.version = version;
            this.currentVersion = currentVersion;
            this.progress = progress;
        }

        public InstallState getInstallState() {
            return installState;
        }

        public Dlc with(InstallState newInstallState, Progress newProgress) {
            return new Dlc(newInstallState, version, currentVersion, newProgress);
        }
    }

    public static final ChopsState INITIAL = new ChopsState(OverallState.IDLE, Progress.NONE, ImmutableMap.of());

    private final OverallState overallState;
    private final Progress progress;
    private final ImmutableMap<ChopsDlcToProductBindingKey, Dlc> dlcs;

    public ChopsState(OverallState overallState, Progress progress, ImmutableMap<ChopsDlcToProductBindingKey, Dlc> dlcs) {
        this.overallState = overallState;
        this.progress = progress;
        this.dlcs = dlcs;
    }

    public ChopsState with(OverallState newOverallState, Progress newProgress) {
        return new ChopsState(newOverallState, newProgress, dlcs);
    }

    /**
     * The DLCs keep their order; new ones come last.
     */
    public ChopsState withDlcs(ImmutableMap<ChopsDlcToProductBindingKey, Dlc> changed) {
        Map<ChopsDlcToProductBindingKey, Dlc> merged = new LinkedHashMap<>(dlcs);
        merged.putAll(changed);
        return new ChopsState(overallState, progress, ImmutableMap.copyOf(merged));
    }

    public ImmutableMap<ChopsDlcToProductBindingKey, Dlc> getDlcs() {
        return dlcs;
    }

    public boolean isDiscovering() {
        return overallState.isDiscovering();
    }

    public boolean isIdle() {
        return overallState.isIdle();
    }

    public OverallState getOverallState() {
        return overallState;
    }

    public Progress getProgress() {
        return progress;
    }

    public ImmutableMap<ChopsDlcToProductBindingKey, InstallState> getDlcInstallStateMap() {
        return ImmutableMap.copyOf(Maps.transformValues(dlcs, Dlc::getInstallState));
    }

    /**
     * NOT_DISCOVERED for a DLC the client doesn't know.
     */
    public InstallState getDlcInstallState(ChopsDlcToProductBindingKey dlc) {
        return dlcs.containsKey(dlc) ? dlcs.get(dlc).installState : InstallState.NOT_DISCOVERED;
    }

    public Version getDlcVersion(ChopsDlcToProductBindingKey dlc) {
        return dlcs.containsKey(dlc) ? dlcs.get(dlc).version : null;
    }

    public Version getCurrentDlcVersion(ChopsDlcToProductBindingKey dlc) {
        return dlcs.containsKey(dlc) ? dlcs.get(dlc).currentVersion : null;
    }

    public Progress getDlcProgress(ChopsDlcToProductBindingKey dlc) {
        return dlcs.containsKey(dlc) ? dlcs.get(dlc).progress : Progress.NONE;
    }

    @Override
    public String toString() {
        return overallState + " " + progress + " " + getDlcInstallStateMap();
    }
}
