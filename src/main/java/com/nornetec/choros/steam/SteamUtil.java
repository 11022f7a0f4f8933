/*
 * Static helpers that link Steam to the chops layout. setGettingDlc writes a pending store visit
 * to a file in the Steam settings folder, and getGetState reads that file and then deletes it, so
 * the visit survives a restart but is reported only once. getDlcVersion reads the installed chops
 * manifest offline, collectDlcData parses the launcher's dlcs reply into DlcData, and
 * getDlcStateFromResponse maps ownership, installation and a manually started install onto a state
 * type.
 */
package com.nornetec.choros.steam;

import com.fasterxml.jackson.core.type.TypeReference;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.FileSystemChunk;
import com.nornetec.chops.service.JsonService;
import com.nornetec.chops.service.impl.ChunkHashServiceImpl;
import com.nornetec.chops.service.impl.FileSystemUpdateStateService;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.util.ChopsServiceConfigFactory;
import com.nornetec.choros.model.type.SteamDlcStateType;
import com.nornetec.choros.steam.model.DlcData;
import com.nornetec.choros.steam.model.SteamConstants;
import com.nornetec.choros.steam.model.SteamData;
import com.nornetec.choros.steam.model.SteamGetState;
import com.nornetec.choros.util.ApplicationData;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Steam helpers. Steam installs a DLC into the Steam DLC folder (the chops folder in Steam mode)
 * in the chops layout, so its version is that of its chops manifest there.
 */
public final class SteamUtil {

    private static final Logger logger = LoggerFactory.getLogger(SteamUtil.class);
    /**
     * The file in the Steam settings folder that holds the pending SteamGetState; the getter and
     * the setter both use it.
     */
    private static final String GETTING_DLC_FILE = "steam-getting-dlc.json";

    private SteamUtil() {
    }

    /**
     * The DLC the user went to get in the store (set by setGettingDlc, possibly in an earlier run),
     * or null. It is handed out once.
     */
    public static SteamGetState getGetState() {
        File file = new File(ApplicationData.getSteamSettingsDir(), GETTING_DLC_FILE);
        if (!file.isFile()) {
            return null;
        }
        try {
            // A file that cannot be parsed is logged and treated as if nothing were pending.
            return JsonUtil.deserialize(SteamGetState.class, file);
        } catch (IOException e) {
            logger.warn("unreadable {}: {}", file, e.getMessage());
            return null;
        } finally {
            // The delete sits in finally, so the file goes whether it was read or unreadable and a
            // corrupt file is not tried again on the next call; the boolean result of delete is
            // not checked.
            file.delete();
        }
    }

    public static void setGettingDlc(String storeUrl, String viewUrl) {
        File file = new File(ApplicationData.getSteamSettingsDir(), GETTING_DLC_FILE);
        try {
            // The settings folder may not exist on first use, and createDirectories does nothing
            // when it already does.
            Files.createDirectories(file.getParentFile().toPath());
            // Files.write replaces any earlier pending entry, so only the latest store visit is
            // kept.
            Files.write(file.toPath(), JsonUtil.serializeObjectToJsonBytes(new SteamGetState(storeUrl, viewUrl)));
        } catch (IOException e) {
            logger.error("could not store the DLC being got", e);
        }
    }

    /**
     * The installed version, or VERSION_ZERO when the DLC is not installed (or the name is null).
     */
    public static Version getDlcVersion(String chopsDlcName) {
        if (chopsDlcName == null) {
            return SteamConstants.VERSION_ZERO;
        }
        // Uses the chops folder with the NO_NET environment, so only the locally installed
        // manifest is consulted.
        FileSystemUpdateStateService installed = new FileSystemUpdateStateService(ApplicationData.getChopsPath(), null,
                new JsonService(ChopsServiceConfigFactory.getChopsServiceConfig(ChopsEnvironment.NO_NET)), new ChunkHashServiceImpl());
        ChopsDlcManifest<FileSystemChunk> manifest = installed.getInstalledManifest(chopsDlcName, false, null);
        // A missing manifest means the DLC is not installed; otherwise the version comes from the
        // manifest key.
        return manifest == null ? SteamConstants.VERSION_ZERO : manifest.getKey().getVersion();
    }

    /**
     * Reads the launcher's line {@code dlcs:[{"name":..,"owned":..,"installed":..}, ...]} (the
     * first letter may be missing); "state" and "upgradeable" are optional.
     */
    public static Collection<DlcData> collectDlcData(String dlcsMessageLine) {
        try {
            // Drops everything up to and including the first colon, so both "dlcs:[...]" and
            // "lcs:[...]" leave only the JSON array; a line with no colon gives indexOf -1, and
            // the whole line is then parsed.
            return JsonUtil.getCommonMapper().readValue(dlcsMessageLine.substring(dlcsMessageLine.indexOf(':') + 1),
                    new TypeReference<List<DlcData>>() { });
        } catch (IOException e) {
            // Parse failures are rethrown unchecked, so callers need not declare IOException.
            throw new UncheckedIOException("not a valid dlcs message: " + dlcsMessageLine, e);
        }
    }

    /**
     * Ownership is checked first, so a DLC that is not owned reports NOT_OWNED even when it is
     * installed. For an owned DLC that is not installed, a manually started install recorded in
     * steamData turns INSTALL_AVAILABLE into INSTALLING.
     */
    public static SteamDlcStateType getDlcStateFromResponse(SteamData steamData, String steamDlcName, boolean owned, boolean installed) {
        if (!owned) {
            return SteamDlcStateType.NOT_OWNED;
        } else if (installed) {
            return SteamDlcStateType.INSTALLED;
        }
        return steamData.isManuallyStarted(steamDlcName) ? SteamDlcStateType.INSTALLING : SteamDlcStateType.INSTALL_AVAILABLE;
    }
}
