/*
 * Migrates files from the old program data folder to the new one. migrateDlc moves chops files
 * into the default chops folder and then deletes the old folder, while copyCustomPathTxtFile
 * copies a single file into the product's program data folder. Both take their paths from
 * ApplicationData.
 */
package com.nornetec.choros.service;

import com.nornetec.choros.util.ApplicationData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves what the old company folder holds (&lt;ProgramData&gt;/Nornetec/&lt;product&gt;) to the
 * current one (&lt;ProgramData&gt;/UL/&lt;product&gt;).
 */
public class BrandMigrationServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(BrandMigrationServiceImpl.class);

    /**
     * Moves each file of the old chops folder that the new one lacks, then removes the old chops
     * folder. A failure is logged and leaves the old folder in place.
     */
    public void migrateDlc() {
        Path oldChops = ApplicationData.getOldNornetecDlcChopsPath();
        Path newChops = ApplicationData.getDefaultChopsPath(true).toPath();
        try {
            List<Path> files;
            // The file list is gathered and the walk stream is closed before anything moves, so
            // the moves do not change the tree while it is being walked.
            try (Stream<Path> paths = Files.walk(oldChops)) {
                files = paths.filter(Files::isRegularFile).collect(Collectors.toList());
            }
            for (Path file : files) {
                // The path relative to the old folder is kept, so old/a/b lands at new/a/b.
                Path target = newChops.resolve(oldChops.relativize(file).toString());
                // A file already present in the new folder is not moved, and it is then deleted
                // along with the old folder.
                if (!Files.exists(target)) {
                    Files.createDirectories(target.getParent());
                    Files.move(file, target);
                }
            }
            FileUtils.deleteDirectory(oldChops.toFile());
            log.info("moved DLCs from {} to {}", oldChops, newChops);
        } catch (IOException e) {
            // Files moved before the failure stay in the new folder.
            log.error("failed to move DLCs from {} to {}", oldChops, newChops, e);
        }
    }

    /**
     * Copies the old folder's custom chops path file to where ApplicationData reads it.
     */
    public void copyCustomPathTxtFile(Path customPathFile) throws IOException {
        File target = new File(ApplicationData.getDefaultProgramDataPathForProduct(), customPathFile.getFileName().toString());
        Files.createDirectories(target.getParentFile().toPath());
        // Unlike migrateDlc, failures reach the caller; an existing file of the same name is
        // overwritten.
        Files.copy(customPathFile, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
