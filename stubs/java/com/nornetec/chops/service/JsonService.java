// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DlcPackage;
import com.nornetec.chops.model.FileSystemChunk;
import com.nornetec.chops.util.ChopsServiceConfig;
import com.nornetec.chops.values.ChopsDlcKey;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the update server's package descriptors and reads/writes DLC manifests.
 */
public class JsonService {

    private static final Logger log = LoggerFactory.getLogger(JsonService.class);
    private static final String PACKAGE_FILE = "package.json";

    private final ObjectMapper mapper = new ObjectMapper().registerModule(new GuavaModule()).enable(SerializationFeature.INDENT_OUTPUT);
    private final ChopsServiceConfig config;

    public JsonService(ChopsServiceConfig config) {
        this.config = config;
    }

    /**
     * Empty when the environment has no update server or its folder is missing.
     */
    public ImmutableList<DlcPackage> getServerPackages() {
        return readPackages(config.getPackageDir());
    }

    /**
     * The folder itself when it holds a package.json, and each direct subfolder that does. A
     * package.json that can't be read is skipped.
     */
    public ImmutableList<DlcPackage> readPackages(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return ImmutableList.of();
        }
        File[] subfolders = dir.listFiles(File::isDirectory);
        ImmutableList.Builder<DlcPackage> packages = ImmutableList.builder();
        Stream.concat(Stream.of(dir), Arrays.stream(subfolders == null ? new File[0] : subfolders).sorted(Comparator.comparing(File::getName)))
                .filter(folder -> new File(folder, PACKAGE_FILE).isFile())
                .forEach(folder -> {
                    try {
                        ChopsDlcKey key = mapper.readValue(new File(folder, PACKAGE_FILE), ChopsDlcKey.class);
                        packages.add(new DlcPackage(key, new File(folder, "files")));
                    } catch (IOException e) {
                        log.warn("skipping unreadable DLC package {}: {}", folder, e.getMessage());
                    }
                });
        return packages.build();
    }

    public ChopsDlcManifest<FileSystemChunk> readManifest(File file) throws IOException {
        return mapper.readValue(file, new TypeReference<ChopsDlcManifest<FileSystemChunk>>() { });
    }

    public void writeManifest(File file, ChopsDlcManifest<FileSystemChunk> manifest) throws IOException {
        mapper.writeValue(file, manifest);
    }
}
