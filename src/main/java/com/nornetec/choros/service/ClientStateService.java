package com.nornetec.choros.service;

import com.nornetec.arielle.model.structure.SettingTemplate;
import com.nornetec.choros.model.state.ClientState;
import com.nornetec.choros.model.type.LicenseType;
import com.google.common.collect.ImmutableList;

/**
 * Service for getting/storing client state and application settings
 */
public interface ClientStateService
{
    /**
     * Gets latest {@link ClientState}
     */
    ClientState getClientState();

    /**
     * Stores the given application settings.
     */
    void storeApplicationSettings(ImmutableList<SettingTemplate> settingTemplates);

    /**
     * Resets application settings.
     */
    void resetApplicationSettings();

    /**
     * Updates settings to coincide with the current license type.
     *
     * @param licenseType The current license type.
     */
    void updateSettingsByLicenseType(LicenseType licenseType);
}
