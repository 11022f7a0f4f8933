// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.util;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.FileSystemChunk;
import com.google.common.collect.ImmutableList;

public final class ManifestUtil {

    private ManifestUtil() {
    }

    /**
     * The manifest as it is stored: the same files without the files they were scanned from.
     */
    public static ChopsDlcManifest<FileSystemChunk> convertToDisembodiedChunks(ChopsDlcManifest<FileSystemChunk> manifest) {
        return new ChopsDlcManifest<>(manifest.getKey(), manifest.getChopsFiles().stream()
                .map(c -> new FileSystemChunk(c.getPath(), c.getSize(), c.getHash()))
                .collect(ImmutableList.toImmutableList()));
    }
}
