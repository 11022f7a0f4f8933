/*
 * Assembles the ClientState sent to the UI and keeps the application settings file. Settings are
 * read from disk on every call and written as a JSON array of SettingTemplate. An empty or missing
 * file stands for a single LANGUAGE setting holding the system language, and a reset writes such
 * an empty file. The license type can prune the stored settings, and all public methods are
 * synchronized, so file reads and writes do not interleave.
 */
package com.nornetec.choros.service;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.structure.ChangeBehaviour;
import com.nornetec.arielle.model.structure.SettingClassifier;
import com.nornetec.arielle.model.structure.SettingTemplate;
import com.nornetec.arielle.model.structure.TextValue;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.choros.model.InitialView;
import com.nornetec.choros.model.state.ClientState;
import com.nornetec.choros.model.type.LicenseType;
import com.nornetec.choros.util.ApplicationData;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds the client state from the application data, the license state, the application settings
 * stored in the settings file (empty file = the default language setting) and the ignored messages.
 */
@Service
public class ClientStateServiceImpl implements ClientStateService {

    private static final Logger log = LoggerFactory.getLogger(ClientStateServiceImpl.class);

    /**
     * The dated license types, whose keys are validated again at startup, with the problem a key
     * shows when it no longer validates.
     */
    public static final ImmutableMap<LicenseType, String> LICENSE_TYPES_TO_CHECK_AT_STARTUP = ImmutableMap.of(
            LicenseType.PROFESSIONAL_DATED, LicenseKeyService.VALIDATION_MESSAGE_EXPIRED_REVERTED,
            LicenseType.PROFESSIONAL_DATED_ALL, LicenseKeyService.VALIDATION_MESSAGE_EXPIRED_REVERTED,
            LicenseType.SITE, LicenseKeyService.VALIDATION_MESSAGE_EXPIRED_REVERTED);

    @Autowired
    private LicenseKeyService licenseKeyService;

    @Autowired
    private MessageService messageService;

    @Autowired
    private SystemInfoService systemInfoService;

    /**
     * Fetched on the first getClientState call and reused after that.
     */
    private Version systemInfoVersion;

    @Override
    public synchronized ClientState getClientState() {
        if (systemInfoVersion == null) {
            systemInfoVersion = systemInfoService.getSystemInfoVersion();
        }
        // Read fresh each time, so a change made through storeApplicationSettings or
        // resetApplicationSettings shows on the next call; the same list feeds both the language
        // and the settings.
        ImmutableList<SettingTemplate> settings = readSettings();
        return new ClientState(
                ApplicationData.useDevPromoMsgs(),
                ApplicationData.getProduct(),
                ApplicationData.getVersion(),
                getLanguage(settings),
                ApplicationData.getProductFlavor(),
                systemInfoVersion,
                ApplicationData.getEdition(),
                InitialView.HOME,
                licenseKeyService.getLicenseState(),
                ImmutableList.of(),
                settings,
                ImmutableList.of(),
                messageService.getIgnoredMessageIds(getIgnoredMessagesPath()));
    }

    @Override
    public synchronized void storeApplicationSettings(ImmutableList<SettingTemplate> settingTemplates) {
        try {
            // Replaces the whole file with the given list; a failure is only logged, so the caller
            // is not told that the old settings remain.
            JsonUtil.getCommonMapper().writeValue(ApplicationData.getApplicationSettingsPath(), settingTemplates);
        } catch (IOException e) {
            log.error("could not store application settings: {}", e.getMessage());
        }
    }

    @Override
    public synchronized void resetApplicationSettings() {
        try {
            // An empty file makes readSettings return the defaults.
            Files.write(ApplicationData.getApplicationSettingsPath().toPath(), new byte[0]);
        } catch (IOException e) {
            log.error("could not reset application settings: {}", e.getMessage());
        }
    }

    /**
     * The Basic edition keeps only the language among the changed settings; the other types keep
     * them all.
     */
    @Override
    public synchronized void updateSettingsByLicenseType(LicenseType licenseType) {
        log.debug("settings for license type {}", licenseType);
        ImmutableList<SettingTemplate> settings = readSettings();
        // Example: under BASIC, a stored LANGUAGE setting plus one other setting are rewritten as
        // just the LANGUAGE one; a list holding only LANGUAGE, such as the defaults, is not
        // written at all.
        if (licenseType == LicenseType.BASIC && settings.stream().anyMatch(s -> s.getType() != SettingType.LANGUAGE)) {
            storeApplicationSettings(settings.stream().filter(s -> s.getType() == SettingType.LANGUAGE)
                    .collect(ImmutableList.toImmutableList()));
        }
    }

    private ImmutableList<SettingTemplate> readSettings() {
        File file = ApplicationData.getApplicationSettingsPath();
        // File.length gives 0 for a missing file too, so having no settings file and having an
        // empty one both mean defaults.
        if (file.length() == 0) {
            return defaultSettings();
        }
        try {
            // A file that does not parse as a SettingTemplate array also falls back to the
            // defaults, and the file is left as it is.
            return ImmutableList.copyOf(JsonUtil.getCommonMapper().readValue(file, SettingTemplate[].class));
        } catch (IOException e) {
            log.error("could not read application settings, using defaults: {}", e.getMessage());
            return defaultSettings();
        }
    }

    /**
     * The language, set to the system's; a new list each time, since callers change values in place.
     */
    private static ImmutableList<SettingTemplate> defaultSettings() {
        // Example: with an English (United States) default locale, the value is en-US.
        return ImmutableList.of(new SettingTemplate(SettingClassifier.USER_EDITABLE_REGULAR, SettingType.LANGUAGE,
                new TextValue(Locale.getDefault().toLanguageTag(), false, ImmutableList.of()), ChangeBehaviour.NO_BEHAVIOUR));
    }

    /**
     * The LANGUAGE setting, else the system's language.
     */
    private static String getLanguage(ImmutableList<SettingTemplate> settings) {
        for (SettingTemplate setting : settings) {
            if (setting.getType() == SettingType.LANGUAGE) {
                // The first LANGUAGE entry wins if the list holds more than one.
                return setting.getStringValue();
            }
        }
        // Reached only when the stored list has no LANGUAGE entry.
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * The file ClientStateApi keeps the ignored message ids in.
     */
    private static Path getIgnoredMessagesPath() {
        // Example: for a product named P this is <LocalAppData>/UL/P/ignored_messages.json,
        // rebuilt on each call.
        return Paths.get(ApplicationData.getLocalAppData(), "UL", ApplicationData.getProduct().getName(),
                "ignored_messages.json");
    }
}
