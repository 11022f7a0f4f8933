// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.service.impl;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.FileSystemChunk;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Makes a manifest of every file below a folder.
 */
public class ScanFilesFromFolder {

    private final ChunkHashServiceImpl chunkHashService;
    private final ChopsDlcManifest<FileSystemChunk> template;
    private final Path root;

    public ScanFilesFromFolder(ChunkHashServiceImpl chunkHashService, ChopsDlcManifest<FileSystemChunk> template, File root) {
        this.chunkHashService = chunkHashService;
        this.template = template;
        this.root = root.toPath();
    }

    /**
     * The template's key with one chunk per file, in path order; files below {@code excluded}
     * (e.g. a chops folder inside the scanned one) are left out. Without {@code computeHashes}
     * the chunks carry no hash.
     */
    public ChopsDlcManifest<FileSystemChunk> doScan(boolean computeHashes, File excluded) throws IOException {
        ImmutableList.Builder<FileSystemChunk> chunks = ImmutableList.builder();
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
                if (excluded != null && path.toAbsolutePath().startsWith(excluded.toPath().toAbsolutePath())) {
                    continue;
                }
                File file = path.toFile();
                String relative = root.relativize(path).toString().replace(File.separatorChar, '/');
                chunks.add(new FileSystemChunk(relative, file.length(), computeHashes ? chunkHashService.hash(file) : null, file));
            }
        }
        return new ChopsDlcManifest<>(template.getKey(), chunks.build());
    }
}
