/*
 * Writes one entry into a caller-owned zip stream, leaving it open for more, or reads a whole zip
 * into memory as a name-to-bytes map.
 */
package com.nornetec.arielle.util;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipUtil {

    private ZipUtil() {
    }

    public static void writeEntry(ZipOutputStream zos, String entryName, ByteSource content) throws IOException {
        zos.putNextEntry(new ZipEntry(entryName));
        content.copyTo(zos);
        zos.closeEntry();
    }

    /**
     * The contents of the zip's file entries by name; throws IOException for data that is not a
     * zip.
     */
    public static ImmutableMap<String, byte[]> readEntries(ByteSource zip) throws IOException {
        ImmutableMap.Builder<String, byte[]> entries = ImmutableMap.builder();
        boolean any = false;
        try (InputStream in = zip.openStream(); ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                any = true;
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), ByteStreams.toByteArray(zis));
                }
            }
        }
        // Non-zip data usually just yields no entries from ZipInputStream, so finding none is the
        // check; a zip of only directories passes and gives an empty map.
        if (!any) {
            throw new IOException("Not a zip or an empty zip");
        }
        // A repeated entry name keeps its last contents instead of failing the build.
        return entries.buildKeepingLast();
    }
}
