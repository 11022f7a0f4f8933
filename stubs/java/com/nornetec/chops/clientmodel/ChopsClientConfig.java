// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.clientmodel;

import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.chops.types.ChopsEnvironment;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChopsClientConfig {

    private ProductVersionKey productVersionKey;
    private final List<ChopsStateListener> stateListeners = new ArrayList<>();
    private File installDir;
    private ChopsEnvironment env = ChopsEnvironment.NO_NET;
    private File sideloadDir;
    private final Map<String, File> separateSources = new HashMap<>();
    private ImmutableSet<ChopsClientFlags> clientFlags = ImmutableSet.of();

    public ChopsClientConfig setProductVersionKey(ProductVersionKey productVersionKey) {
        this.productVersionKey = productVersionKey;
        return this;
    }

    public ProductVersionKey getProductVersionKey() {
        return productVersionKey;
    }

    /**
     * The listener is told before every listener added earlier.
     */
    public ChopsClientConfig addStateListenerFirst(ChopsStateListener listener) {
        stateListeners.add(0, listener);
        return this;
    }

    public ImmutableList<ChopsStateListener> getStateListeners() {
        return ImmutableList.copyOf(stateListeners);
    }

    /**
     * DLCs are installed in {@code <installDir>/dlc/<name>/}, their manifests kept in
     * {@code <installDir>/manifests/}.
     */
    public ChopsClientConfig setInstallDir(File installDir) {
        this.installDir = installDir;
        return this;
    }

    public File getInstallDir() {
        return installDir;
    }

    public ChopsClientConfig setEnv(ChopsEnvironment env) {
        this.env = env;
        return this;
    }

    public ChopsEnvironment getEnv() {
        return env;
    }

    /**
     * A folder of DLC packages (or one package) that are installed by themselves when newer than
     * what is installed.
     */
    public ChopsClientConfig setSideloadDir(File sideloadDir) {
        this.sideloadDir = sideloadDir;
        return this;
    }

    public File getSideloadDir() {
        return sideloadDir;
    }

    /**
     * The DLC lives in this folder instead of {@code <installDir>/dlc/<name>/}.
     */
    public ChopsClientConfig setSeparateSourceForDlc(String dlcName, File dir) {
        separateSources.put(dlcName, dir);
        return this;
    }

    public ImmutableMap<String, File> getSeparateSources() {
        return ImmutableMap.copyOf(separateSources);
    }

    public ChopsClientConfig setClientFlags(Set<ChopsClientFlags> clientFlags) {
        this.clientFlags = ImmutableSet.copyOf(clientFlags);
        return this;
    }

    public ImmutableSet<ChopsClientFlags> getClientFlags() {
        return clientFlags;
    }
}
