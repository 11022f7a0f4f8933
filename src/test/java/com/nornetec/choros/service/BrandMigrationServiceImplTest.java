/*
 * Checks the DLC migration from the old company folder into the current chops folder, inside a
 * temporary user.home. The test writes a DLC file and two manifests into the old tree, one of
 * which also exists in the new tree with other content. After migrateDlc, the moved files must
 * appear in the new tree, the manifest already there must be kept, and the old path must be gone.
 * The finally block removes what the test made and restores user.home.
 */
package com.nornetec.choros.service;

import com.nornetec.choros.util.ApplicationData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class BrandMigrationServiceImplTest {

    @Test(timeout = 10000)
    public void theOldCompanyFoldersDlcsMoveToTheCurrentOne() throws IOException {
        // user.home is redirected before either chops path is read.
        String previousHome = System.setProperty("user.home", Files.createTempDirectory("migration-home").toString());
        Path oldChops = ApplicationData.getOldNornetecDlcChopsPath();
        Path newChops = ApplicationData.getDefaultChopsPath(true).toPath();
        write(oldChops.resolve("dlc/migrated-test/bin/workload"), "moved");
        write(oldChops.resolve("manifests/migrated-test.json"), "moved manifest");
        write(oldChops.resolve("manifests/kept-test.json"), "old manifest");
        // The same manifest exists on both sides; the assertion below requires the current copy to
        // win.
        write(newChops.resolve("manifests/kept-test.json"), "current manifest");
        try {
            new BrandMigrationServiceImpl().migrateDlc();

            assertEquals("moved", read(newChops.resolve("dlc/migrated-test/bin/workload")));
            assertEquals("moved manifest", read(newChops.resolve("manifests/migrated-test.json")));
            assertEquals("current manifest", read(newChops.resolve("manifests/kept-test.json")));
            assertFalse(ApplicationData.isOldNornetecPathPresent());
        } finally {
            // Going two parents up from the old chops path removes the whole old folder tree.
            FileUtils.deleteDirectory(oldChops.getParent().getParent().toFile());
            FileUtils.deleteDirectory(newChops.resolve("dlc/migrated-test").toFile());
            Files.deleteIfExists(newChops.resolve("manifests/migrated-test.json"));
            Files.deleteIfExists(newChops.resolve("manifests/kept-test.json"));
            System.setProperty("user.home", previousHome);
        }
    }

    private static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
