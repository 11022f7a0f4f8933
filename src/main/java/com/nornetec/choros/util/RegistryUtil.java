/*
 * Reads and writes license-related string values in the Windows registry through JNA, and reads a
 * license key reported by a helper process. Values live under HKEY_CURRENT_USER at a path from
 * ApplicationData. getRegistryValue also reads an older path and moves a value found there to the
 * current one, blanking the old entry. Registry errors are caught inside each method; failed reads
 * come back as EMPTY_KEY, 0 or null depending on the method, and failed writes are only logged.
 */
package com.nornetec.choros.util;

import com.nornetec.arielle.util.Pair;
import com.nornetec.choros.service.LicenseKeyServiceImpl;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistryUtil {

    private static final Logger logger = LoggerFactory.getLogger(LicenseKeyServiceImpl.class);

    private static final String IDENTIFIER_ERROR = "ERROR";
    private static final String IDENTIFIER_KEY = "LICENSE_KEY";
    /**
     * Sentinel for "no value": readers return it on failure and deleteOldKey writes it, so callers
     * compare against it with equals.
     */
    public static final String EMPTY_KEY = "";
    private static final String REGISTRY_KEY_CODE = "KeyCode";

    /**
     * Runs StorageReader.exe through ApplicationData.runProcess and expects exactly two
     * colon-separated parts, LICENSE_KEY:<key> or ERROR:<reason>. A key containing a colon yields
     * three parts and is treated as invalid. LICENSE_KEY: with nothing after it splits to one
     * part, since String.split drops trailing empty strings. Both cases return EMPTY_KEY, and
     * every failure is logged at trace level only.
     */
    public static String getIsolatedStorageKey() {

        String keyValue = EMPTY_KEY;
        try {
            Pair<Integer, String> p = ApplicationData.runProcess("StorageReader.exe");
            String[] parts = p.second.split(":");
            if (parts.length == 2) {
                if (parts[0].equals(IDENTIFIER_KEY)) {
                    keyValue = parts[1];
                } else if (parts[0].equals(IDENTIFIER_ERROR)) {
                    logger.trace("Could not read license key from isolated storage: {}", parts[1]);
                } else {
                    logger.trace("Could not read license key from isolated storage, invalid return value: {}", p.second);
                }
            } else {
                logger.trace("Could not read license key from isolated storage, invalid return value: {}", p.second);
            }
        } catch (IOException | InterruptedException ie) {
            logger.trace("Could not read license key from isolated storage: {}", ie.getMessage());
        }

        return keyValue;
    }

    /**
     * Gets a String value from the constructed RegistryPath with a key
     * @param key value to read from the selected RegistryPath
     * @return String value | empty on error
     */
    public static String getRegistryKey(String key) {
        // Delegates, so a read through this name can also migrate a value from the old path.
        return getRegistryValue(key);
    }

    /**
     * Both paths are read first. The old value is copied when it is non-empty and either the
     * current value is empty or the installation check in ApplicationData returns true. It is
     * written to the current path before the old entry is overwritten with EMPTY_KEY, and that
     * blanking stops later calls from migrating again. Example: the old path holds K and the
     * current one is empty, so K is stored, returned, and the old entry becomes empty.
     */
    public static String getRegistryValue(String key) {

        String registryPath = ApplicationData.getRegistryPath();
        String oldRegistryPath = ApplicationData.getNornetecRegistryPath();
        String oldRegistryKey = getRegistryKeyFromRegistryPath(key, oldRegistryPath);
        String registryKeyFromRegistryPath = getRegistryKeyFromRegistryPath(key, registryPath);
        if (!oldRegistryKey.equals(EMPTY_KEY) && (registryKeyFromRegistryPath.equals(EMPTY_KEY) || ApplicationData.isSteamInstallation())) {
            storeKeyToRegistry(key, oldRegistryKey);
            registryKeyFromRegistryPath = oldRegistryKey;
            deleteOldKey(key, oldRegistryPath);
        }
        return registryKeyFromRegistryPath;
    }

    /**
     * Writes an empty string instead of removing the value, so the old entry still exists but
     * reads as EMPTY_KEY.
     */
    private static void deleteOldKey(String key, String oldRegistryPath) {
        storeValueToRegistry(key, EMPTY_KEY, oldRegistryPath);
    }

    /**
     * Returns EMPTY_KEY when the path is absent or a read fails, for example when the value name
     * does not exist. The handle is closed in finally, so a failed read does not leave it open.
     */
    private static String getRegistryKeyFromRegistryPath(String key, String registryPath) {
        String keyValue = EMPTY_KEY;
        try {
            if (Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, registryPath)) {
                WinReg.HKEYByReference hkeyByReference = Advapi32Util.registryGetKey(WinReg.HKEY_CURRENT_USER, registryPath, 0x20119);
                String value;
                try {
                    value = Advapi32Util.registryGetStringValue(hkeyByReference.getValue(), key);
                } finally {
                    Advapi32Util.registryCloseKey(hkeyByReference.getValue());
                }

                keyValue = value;
            } else {
                logger.trace("No license key found from registry");
            }
        } catch (Win32Exception ie) {
            logger.trace("Could not read license key from registry");
        }

        return keyValue;
    }

    /**
     * Reads CurrentBuild from HKEY_LOCAL_MACHINE and parses it as an int. Returns 0 when the key
     * is missing, the read fails, the native library cannot be linked (LinkageError), or the text
     * is not a number.
     */
    public static int getWindowsBuildFromRegistry() {
        int build = 0;
        String registryPath = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
        try {
            if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, registryPath)) {
                WinReg.HKEYByReference hkeyByReference = Advapi32Util.registryGetKey(WinReg.HKEY_LOCAL_MACHINE, registryPath, 0x20119);
                String value = Advapi32Util.registryGetStringValue(hkeyByReference.getValue(), "CurrentBuild");
                Advapi32Util.registryCloseKey(hkeyByReference.getValue());

                build = Integer.parseInt(value);
            } else {
                logger.trace("Windows build number not found from registry");
            }
        } catch (Win32Exception | LinkageError ie) {
            logger.trace("Could not read Windows build number from registry");
        } catch (NumberFormatException nfe) {
            logger.trace("Could not parse build number", nfe);
        }

        return build;
    }

    public static void storeKeyToRegistry(String key, String keyValue) {
        storeValueToRegistry(key, keyValue);
    }

    public static void storeValueToRegistry(String key, String value) {
        String registryPath = ApplicationData.getRegistryPath();
        storeValueToRegistry(key, value, registryPath);
    }

    /**
     * registryCreateKey makes the path when it is absent, so the set that follows has a key to
     * write into. Failures are logged at error level and not rethrown, so callers cannot tell that
     * a write failed.
     */
    public static void storeValueToRegistry(String key, String value, String registryPath) {
        try {
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, registryPath);
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, registryPath, key, value);
        } catch (Win32Exception ie) {
            logger.error("Could not set license key to registry", ie);
        }
    }

    /**
     * Unlike the other readers, it takes any root and returns null, not EMPTY_KEY, when the path
     * is missing or the read fails, so callers must check for null.
     */
    public static String getKeyValue(WinReg.HKEY root , String registryPath, String value) {
        String keyValue = null;
        try {
            if (Advapi32Util.registryKeyExists(root, registryPath)) {
                WinReg.HKEYByReference hkeyByReference = Advapi32Util.registryGetKey(root, registryPath, 0x20119);
                try {
                    keyValue = Advapi32Util.registryGetStringValue(hkeyByReference.getValue(), value);
                } finally {
                    Advapi32Util.registryCloseKey(hkeyByReference.getValue());
                }
            }
        } catch (Win32Exception ie) {
        }
        return keyValue;
    }
}
