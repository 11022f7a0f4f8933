// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.service.impl;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DlcPackage;
import com.nornetec.chops.model.FileSystemChunk;
import com.nornetec.chops.service.JsonService;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What is installed under the install folder: each installed DLC has its files in
 * {@code dlc/<name>/} (unless it has a separate folder) and its manifest in
 * {@code manifests/<name>.json}. Also lists the packages of the sideload folder.
 */
public class FileSystemUpdateStateService {

    private static final Logger log = LoggerFactory.getLogger(FileSystemUpdateStateService.class);

    private final File installDir;
    private final File sideloadDir;
    private final JsonService jsonService;
    private final ChunkHashServiceImpl chunkHashService;

    public FileSystemUpdateStateService(File installDir, File sideloadDir, JsonService jsonService, ChunkHashServiceImpl chunkHashService) {
        this.installDir = installDir;
        this.sideloadDir = sideloadDir;
        this.jsonService = jsonService;
        this.chunkHashService = chunkHashService;
    }

    public File getDefaultDlcFolder(String dlcName) {
        return new File(new File(installDir, "dlc"), dlcName);
    }

    /**
     * The stored manifest, or null when none is stored or it can't be read. With {@code verify},
     * also null unless the install is intact in {@code dlcFolder} (null: the default folder).
     */
    public ChopsDlcManifest<FileSystemChunk> getInstalledManifest(String dlcName, boolean verify, File dlcFolder) {
        File file = manifestFile(dlcName);
        if (!file.isFile()) {
            return null;
        }
        try {
            ChopsDlcManifest<FileSystemChunk> manifest = jsonService.readManifest(file);
            return !verify || isInstallIntact(manifest, dlcFolder != null ? dlcFolder : getDefaultDlcFolder(dlcName)) ? manifest : null;
        } catch (IOException e) {
            log.warn("unreadable manifest {}: {}", file, e.getMessage());
            return null;
        }
    }

    private boolean isInstallIntact(ChopsDlcManifest<FileSystemChunk> manifest, File dlcFolder) throws IOException {
        for (FileSystemChunk chunk : manifest.getChopsFiles()) {
            if (!isIntact(chunk, chunk.resolveIn(dlcFolder))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the file is there with the chunk's size and hash.
     */
    public boolean isIntact(FileSystemChunk chunk, File file) throws IOException {
        return file.isFile() && file.length() == chunk.getSize() && chunkHashService.hash(file).equals(chunk.getHash());
    }

    public ImmutableList<String> getInstalledDlcNames() {
        String[] names = new File(installDir, "manifests").list((dir, name) -> name.endsWith(".json"));
        return Arrays.stream(names == null ? new String[0] : names).sorted()
                .map(name -> name.substring(0, name.length() - ".json".length()))
                .collect(ImmutableList.toImmutableList());
    }

    public void storeLocalDlcManifests(ChopsDlcManifest<FileSystemChunk> manifest) throws IOException {
        File file = manifestFile(manifest.getKey().getName());
        Files.createDirectories(file.getParentFile().toPath());
        jsonService.writeManifest(file, manifest);
    }

    public void removeLocalDlcManifest(String dlcName) throws IOException {
        Files.deleteIfExists(manifestFile(dlcName).toPath());
    }

    public ImmutableList<DlcPackage> getSideloadedPackages() {
        return jsonService.readPackages(sideloadDir);
    }

    private File manifestFile(String dlcName) {
        return new File(new File(installDir, "manifests"), dlcName + ".json");
    }
}
