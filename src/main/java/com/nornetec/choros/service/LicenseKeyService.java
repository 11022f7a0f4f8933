package com.nornetec.choros.service;

import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.choros.model.license.LicenseClass;
import com.nornetec.choros.model.license.LicenseKeyState;
import com.nornetec.choros.model.online.LicenseValidationResult;
import com.nornetec.choros.model.state.LicenseState;
import com.nornetec.choros.model.type.LicenseType;
import com.google.common.collect.ImmutableList;

/**
 * The Service should be used to persist the serial numbers so they can be reloaded on the next startup.
 * It also persists the types/licenseStates when they are changed (after an activation).
 */
public interface LicenseKeyService {

    /**
     * Internal type of the license: 3DMark Basic Edition - Ice Storm Edition
     */
    String TYPE_ICF = "ICF";

    /**
     * Internal type of the license: 3DMark Advanced Edition - Ice Storm Edition
     */
    String TYPE_PICF = "PICF";

    /**
     * Internal type of the license: 3DMark Basic Edition
     */
    String TYPE_S = "S";

    /**
     * Internal type of the license: 3DMark Basic Edition - Demo
     */
    String TYPE_DSB = "DSB";

    /**
     * Internal type of the license: 3DMark Basic Edition - Developer Edition
     */
    String TYPE_DEV = "DEV";

    /**
     * Internal type of the license: 3DMark Basic Edition - Steam Edition.
     */
    String TYPE_PSPY = "PSPY";

    /**
     * Internal type of the license: 3DMark Basic Edition - Steam Edition
     */
    String TYPE_TSPY = "TSPY";

    /**
     * Internal type of the license: 3DMark - Basic Edition - Steam Edition
     */
    String TYPE_SPY = "SPY";

    /**
     * Internal type of the license: 3DMark Basic Edition - Retail Basic Edition (older kind)
     */
    String TYPE_PR = "PR";

    /**
     * Internal type of the license: 3DMark Basic Edition - Retail Basic Edition
     */
    String TYPE_PRO = "PRO";

    /**
     * Internal type of the license: 3DMark Advanced Edition
     */
    String TYPE_ADV = "ADV";

    /**
     * Internal type of the license: 3DMark Basic Edition - Site License
     */
    String TYPE_SITE = "PROS";

    /**
     * Internal type of the license: 3DMark: The Ring of Fire - 3DMark Basic Edition
     */
    String TYPE_ICFT = "ICFT";

    /**
     * Internal type of the license: 3DMark: The Ring of Fire - 3DMark Advanced Edition
     */
    String TYPE_PICFT = "PICFT";

    /**
     * Internal type of the license: 3DMark: The Demon’s Realm - Benchmark
     */
    String TYPE_TICFT = "TICFT";

    /**
     * Internal type of the license: 3DMark: Icestorm - The Ring of Fire -  Basic Edition
     */
    String TYPE_ICFTP = "ICFTP";

    /**
     * When cleaning up the keystore, the empty String "" should be stored as empty key.
     */
    String EMPTY_KEY = "";

    /**
     * Generated internally: Message should tell that the validation result will not be stored since no key is available
     */
    String VALIDATION_MESSAGE_EMPTY = "";


    /**
     * Generated internally: Activation was fine
     */
    String VALIDATION_MESSAGE_OK = "license.activation.ok";

    /**
     * Activation failed (bad serial number), this is the generic message that is always displayed when the key is "wrong".
     */
    String VALIDATION_MESSAGE_INVALID = "license.validation.failed";

    /**
     * Activation failed (activation required due to expired license and no new license is available)
     */
    String VALIDATION_MESSAGE_EXPIRED = "license.activation.failed.expired";


    /**
     * License is expiring.
     */
    String VALIDATION_MESSAGE_EXPIRING = "license.activation.expiring";

    /**
     * License is expired & reverted to another edition.
     */
    String VALIDATION_MESSAGE_EXPIRED_REVERTED = "license.activation.failed.expired.reverted";

    /**
     * Activation failed (network error)
     */
    String VALIDATION_MESSAGE_NETWORK_ERROR = "license.activation.failed.network";

    /**
     * Activation failed (different message than without internet connection)
     */
    String VALIDATION_MESSAGE_ONLINE_ERROR = "license.activation.failed.online.service";

    /**
     * Message displayed when a license request failed
     */
    String CREATION_MESSAGE_FAILURE = "license.creation.failed";

    /**
     * Message displayed when a license request failed because no account was found
     */
    String CREATION_MESSAGE_FAILURE_NO_ACCOUNT = "license.creation.failed.no.account";

    /**
     * Activation failed (using a serial number of a different product family: advanced vs basic)
     */
    String VALIDATION_MESSAGE_ILLEGAL_COMBINATION = "license.validation.failed.mixed";

    /**
     * Activation failed, indicates that the license should be registered in Steam.
     */
    String VALIDATION_MESSAGE_REGISTER_IN_STEAM = "license.validation.register.in.steam";


    /**
     * Developer licenses
     */
    ImmutableList<String> DEV_KEYS = new ImmutableList.Builder<String>()
            .add("WTPcvmlqTfnG+QCwOgTVXj1ZbzkiWQrhjZSsE/Lhj3VKqP1bc4fqmdaYYsAD7tlzxroToaY7kcA8V3iBdINc9w==")
            .add("0V5hvWzpOmRjxmprZAXLNVZTCUEakx/sx8Ws6plUr1UYN2BY5Bo3sRXoxQmfug8fkJD4B1C39sH/zpTURlOSaA==")
            .add("ZcHgOZF27Bj/NgVCMSuTKi/pLXInRqwFs0UzgDhGwGNaGi1PBJvg5FsP6LYLvZUBZz7StZKh0KovnoAYzrXeZw==")
            .add("094EMOpvMz05UA0ZAr7hidmg4hvB11hbIl90biXdwUvuHBxaQk+eiUsymZQY1R0Y/xxWBZsBrmnz9A7Te9AQDw==")
            .add("8wC16lqN44E96VActTnHG2UKb5igphAenQp4PPDRuT2FGnOT7rCLech5ZQN/RKfB5kLLxP+8nQlVDMUKlhX6zQ==")
            .add("YwJlyR9qY4AliIJ2g4jDYwtnZNuM34e0SS3I3vEckN6/mcoKiZHDvQJNq9G/DNbXzyg6/uaikb5jSsf3d0StRQ==")
            .add("gwpvVhmmMLVyWtDAChy9TUCU3Y97A7k1ZRQQ2cbZnwCyxxUsEgPVTdYAMMThRYjZ9s8Lh0BiwQjf6zU0IrRZxg==")
            .add("yh7S5LybuF+8Jm3KXa1yfa8npygexYY1VZC78cyoJUt8FeiI5gtOZFQslFSqckpPMfnbeCR35GA7ELcvhkcABQ==") // Sky Diver
            .add("meKZ80fekSB9MX7m6D8Cx57FOjyMEdIyiM0Xg+aZf8qqy8DGsOcOwI+mH+1RQ++QfBiPXfTSPltd7urHVCVOtw==") // iCafe
            .add("Jjyhh/w5ahUcQWw9qBQB9IdRxDOu6/5oJN5wf4HJKpxc9R8p81zGrBlJ4ma3a5CYQGikudqLH3ZJrOcxwhiOkw==") // iCafe
            .add("oQcqI/N+Vv1XTYlLOaXQZymqvpvlb7PxoKv11x2Wuuy/bfZ9eWv/WytvYVLsK29BlSoGswefMdzP0CyHfJ2Ntg==") //DSB
            .add("iDJZ6I6zq3ATEv+hBvKqMM0Q3NpKnzgli03VgGODkMqIHxia6/auBcCmcT0N766psdUH+Bm0dndAbACDqREwsg==") //DSB
            .add("C+YDf6jh8IvQ5tMSnQyn26LZoIzwCkPG6z6Pm57FvveHtOlM4B5Q+dUYaCiQ+9Ss41B1Dl3a/WoePrxOmoTI1Q==")
            .add("WGEUs8CbH45OvJaEF7bYkG6w97hIyhWtVhGkHdv70Lia4e0K9MyfFbU/o5dkgZ+Fazmv5W7tdrjW0FoqSMM1+A==")
            .add("3LZpPQxkaasyH5+xZx/0U9qld0zvMv2fxiaBERTf3Jwc7G3FTU78omNZn699cJSoaA7dqlNumlLgBW9ja6ESgg==") //Steam
            .add("qP6OotgU9gmXKyo2ARoc1B+L9Yh8Ny1nR24/khFm7IoKwRWIMyvqxlz9lRC8RssKrVpWKjQYS61+TOEFGFOS1A==") //Steam
            .add("S5f++io1L01KJrDZ9KH2kzGiMysnTXvZkWhQlojrFMNpgb0poNiadOXdwMTFXJph6dZQvimBeIyTJF4diWV7Lw==") //Steam
            .add("lDR9sdu/eHR77ysYOKy6ko3u3AlGoq3TlnsY4jroLh4AM8Szd1BBZ4powB5qEbmb7iNuzXnRqrxzB1Cc2jOMbg==") //Steam
            .add("32l0EyA02Chm3GV8DYHw/gK5+sNuFLLfTGQPhB6McxdEafj+UXbeWTPXMEajs2adJwe5tEeI+s1qNHWJvbv2Pw==") //Steam 3DMark
            .add("jljBhZbVNmBEpXGx7QXskxNe16wVJ/qPQGl+eUMaDcBncOZxP/oLxroe0jF6drpFjCjge1zqKdFGBCXaHFPNbw==") //Steam 3DMark
            .add("D3XxO1EA20hHhnJPUHT0RThZ0f4L7TbMOcM+SRVHUwiAXD4my5Ex5CJt7BIIGGklD7oenuUdim96tIibuJY43A==") //Steam 3DMark
            .add("/gFIKuTSHZE7LRYZhR0cFcU4CczfokcDz5cuQSdI+EKEEVuwV+WG1tu6HvZ6xzaqX1YgZDq/FvW58Uab/NEryQ==") //Steam 3DMark
            .add("VrflvOXaVaYeiDfEM7FxQVCunCDr2zwz8BxnsnYfwA0rGh1G1ULtJmcAbGJS14F3z+2n6EFm6sJUBAepcJsGeA==") //3DMark Demon's Realm
            .add("y9FtmlBCsFr5NaKl/Zhj+vfDpW26daqW7rH1n1zAuZbzhXw1ZeSVNZjRWwAGfPE98zQ5bNyhFwKmLCdZHzkP2g==")
            // Deployment Tool licenses
            .add("bTMQQPoMkxSXPFOqemPH/06pAqRWg5lXZ4q34Y+nZJGMaFQXizM7LYyuG5CWjeYcQqculwvkNqZ79qrLjyWgmQ==")
            .add("stkYIDvRd+xT173nl+/KvgcP1ynb8dvX5+dx/POFP1GXEjuFCEDug9a9Kl2auZQlduuVEDuQLXppeG+vMIChgA==")
            .add("/3+dnSCD+aEEuB9uwYllcuor6T4Kz/lF5PP6orKL+/KJqIdpkcdjkwM/G8tpzoKSdanSzKOU0WdwNqQ9LKGQ2w==")
            .add("0UT8d8v1h0gjYk6sa2eD0H5wlPmsQezusrs6ZOtvnWM2vjLXRqvHXNwpRmkRi1gZ0f3/btemKoQ3oKdPhfUzoQ==")
            .add("DDKJfTEObrmrieWJRMk/nF1sogcMNp74iIQv60k6eCX3zrdn1tAILUCvf6MdPzuR1Jl+9Zn9Oa9sUuvjxQeS8A==")
            .build();

    /**
     * VR developer licenses
     */
    ImmutableList<String> VR_DEV_KEYS = new ImmutableList.Builder<String>()
            .add("4lhp+ci2YyHu27k6I2ZsR3+mAEMg0yzboQZhTH4CmSb6PTVERg2ST3n2vyeICOxSTsSs8htcLfQOKwDTuNzkDA==")
            .add("e+90Cseq2q3nF19X+Qp37t3P9TQMyt7UKM8NI07eZcUk6zm6+j/s9PjyGkoUpLZwoWwGP4qjYpw62BEpffxPZA==")
            .build();

    /**
     * checks if the key is correct. If the key is valid, the key is stored into the keystore.
     *
     * @param licenseKey The key
     * @param email      The used email
     * @return the validation result
     */
    LicenseValidationResult activateLicenseKey(String licenseKey, String email);

    /**
     * In case we already know this key is valid.
     *
     * @param licenseKey   The key
     * @param email        The used email
     * @param skipOnlineCheck Skip checking validity from server
     * @return the validation result
     */
    LicenseValidationResult activateLicenseKey(String licenseKey, String email, boolean skipOnlineCheck);

    /**
     * Unregisters a license from the PC
     *
     * @param licenseClass The license class
     * @param licenseKey   The key
     * @param email        The used email
     * @return the result of unregistering
     */
    LicenseValidationResult unregisterKey(LicenseClass licenseClass, String licenseKey, String email);

    /**
     * Gets the state of the license (the overall information about the current application state derived from the different keys)
     *
     * @return the license state
     */
    LicenseState getLicenseState();

    /**
     * Gets the license key for a given license class
     *
     * @param licenseClass the license class
     * @return license key string
     */
    String getLicenseKey(LicenseClass licenseClass);

    /**
     * Gets the type of a given license class
     *
     * @param licenseClass The license class
     * @return The type of a given license class. Null if missing
     */
    LicenseType getLicenseType(LicenseClass licenseClass);

    /**
     * List of UI state info for all licenseKeys that are in the session
     *
     * @return list of UI state for each license key
     */
    ImmutableList<LicenseKeyState> getLicenseKeyStates();

    /**
     * Gets the class of a given license type
     *
     * @param licenseType The license type
     * @return The class of a given license type
     */
    LicenseClass getLicenseClassFromType(LicenseType licenseType);

    /**
     * Gets the hex string of a given license class
     *
     * @param licenseClass The license class
     * @return The hex string of a given license class
     */
    String getHashedKey(LicenseClass licenseClass);

    /**
     * Gets the license type taking into account all license keys
     * Null if there is no license key
     *
     * @return The license type
     */
    LicenseType getOverallLicenseType();

    /**
     * Checks if the given key is already in registry, or if it can be added without conflict
     * with the existing licenses
     *
     * @param licenseKey      The given license key
     * @param requestedClass  The license class
     * @return the result of the check
     */
    LicenseValidationResult checkForLicenseChange(String licenseKey, LicenseClass requestedClass);

    /**
     * Gets the best matching license for a given product, based on current active licenses
     *
     * @param family        The product family
     * @return corresponding license type
     */
    LicenseType getLicenseTypeForTest(BenchmarkTestFamily family);

    /**
     * Checks if we own TimeSpy based on the given license type
     *
     * @param licenseType The current license type
     * @return true if ownership is available
     */
    boolean checkTimeSpyOwnership(LicenseType licenseType);

    /**
     * Checks if we own Port Royale based on the given license type
     *
     * @param licenseType         The current license type
     * @return true if ownership is available
     */
    boolean checkPortRoyalOwnership(LicenseType licenseType);

    /**
     * Tries to retrieve a steam key for a given class,
     * or tries to create a matching key if missing.
     *
     * @param requestedClass      The class the new key must have.
     * @param userWorkshopId      Workshop id to include in generated codes
     * @param createIfMissing     Whether to create a new steam key if needed
     * @return true if enrolled successfully
     */
    boolean getOrCreateSteamKey(LicenseClass requestedClass, String userWorkshopId, boolean createIfMissing);

    /**
     * Gets a list of current license types stored by the license service
     *
     * @return list of public-facing license types
     */
    ImmutableList<LicenseType> getLicenseTypes();

}
