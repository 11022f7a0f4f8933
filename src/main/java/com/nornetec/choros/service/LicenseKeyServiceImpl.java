/*
 * Manages license keys per license class. Keys are loaded from the key file and validated on first
 * access, then kept in memory as ActiveKey entries that also record the type, message, expiration
 * date and problem key that each validation gave. Activation, unregistering and change checks
 * update that map, write the keys back through store where they do, and rebuild the LicenseState
 * through updateLicenseState, in that order. Type queries read only the in-memory map. Every
 * access to the shared map and to licenseState goes through a synchronized method.
 */
package com.nornetec.choros.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.choros.model.license.LicenseClass;
import com.nornetec.choros.model.license.LicenseKeyState;
import com.nornetec.choros.model.online.LicenseCreationResult;
import com.nornetec.choros.model.online.LicenseCreationStatus;
import com.nornetec.choros.model.online.LicenseValidationResult;
import com.nornetec.choros.model.online.OnlineStatusType;
import com.nornetec.choros.model.online.UrlParameter;
import com.nornetec.choros.model.online.UrlParameterType;
import com.nornetec.choros.model.state.LicenseState;
import com.nornetec.choros.model.type.LicenseType;
import com.nornetec.choros.util.ApplicationData;
import com.nornetec.choros.util.LicenseUtil;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the license keys, one per license class, in license.json. Only the keys are stored: every
 * key is validated again when the keys are first loaded, through the license server, so nothing
 * in the file grants a license by itself. Developer keys are known only by the hashes in
 * DEV_KEYS / VR_DEV_KEYS and are accepted without the server.
 */
@Service
public class LicenseKeyServiceImpl implements LicenseKeyService {

    private static final Logger logger = LoggerFactory.getLogger(LicenseKeyServiceImpl.class);

    /**
     * License type granted by each internal type code the server may return. Codes not listed
     * (and the Basic ones) grant BASIC.
     */
    private static final ImmutableMap<String, LicenseType> TYPES_BY_CODE = ImmutableMap.<String, LicenseType>builder()
            .put(TYPE_DEV, LicenseType.DEVELOPER)
            .put(TYPE_PRO, LicenseType.PROFESSIONAL)
            .put(TYPE_PR, LicenseType.PROFESSIONAL)
            .put(TYPE_SITE, LicenseType.SITE)
            .put(TYPE_ADV, LicenseType.ADVANCED)
            .put(TYPE_PICF, LicenseType.ADVANCED)
            .put(TYPE_PICFT, LicenseType.ADVANCED_ICFT)
            .put(TYPE_ICFTP, LicenseType.ADVANCED_ICFTP)
            .put(TYPE_TSPY, LicenseType.ADVANCED)
            .put(TYPE_PSPY, LicenseType.ADVANCED)
            .put(TYPE_ICF, LicenseType.BASIC)
            .put(TYPE_ICFT, LicenseType.BASIC)
            .put(TYPE_TICFT, LicenseType.BASIC)
            .put(TYPE_S, LicenseType.BASIC)
            .put(TYPE_DSB, LicenseType.BASIC)
            .put(TYPE_SPY, LicenseType.BASIC)
            .build();

    /**
     * updateLicenseState adds only these classes to the state, in this order.
     */
    private static final ImmutableList<LicenseClass> CLASS_ORDER =
            ImmutableList.of(LicenseClass.APPLICATION, LicenseClass.TIME_SPY, LicenseClass.PORT_ROYAL);

    /**
     * In Steam mode the keys are kept in the per-user Steam settings folder.
     */
    private static boolean steamMode = false;

    @Autowired
    private OnlineService onlineService;

    /**
     * Every stored key with its current type; null until the keys are loaded.
     */
    private Map<LicenseClass, ActiveKey> keyStates;

    /**
     * Replaced with a new object by updateLicenseState rather than edited, so a state returned
     * earlier is not changed by this class.
     */
    private LicenseState licenseState = new LicenseState();

    public static void setSteamMode() {
        // Static and one-way. It has to be called before the keys are first loaded, because
        // keyFile picks the file that readKeys and store use and the loaded keys are cached.
        steamMode = true;
    }

    @Override
    public LicenseValidationResult activateLicenseKey(String licenseKey, String email) {
        // Delegates with skipOnlineCheck false, so the key always goes through validate.
        return activateLicenseKey(licenseKey, email, false);
    }

    /**
     * skipOnlineCheck is honoured only for the key already active for its class; any other key is
     * validated.
     */
    @Override
    public synchronized LicenseValidationResult activateLicenseKey(String licenseKey, String email, boolean skipOnlineCheck) {
        // Null and empty keys are refused before any lookup or network call.
        if (Strings.isNullOrEmpty(licenseKey)) {
            return refused(VALIDATION_MESSAGE_EMPTY);
        }
        if (skipOnlineCheck) {
            // Example: a stored APPLICATION key of type PROFESSIONAL passed again with the flag
            // comes back valid at once, with no license type set by this method and nothing
            // stored; a stored BASIC key still goes to validate.
            for (ActiveKey state : keyStates().values()) {
                if (state.key.equals(licenseKey) && state.type != LicenseType.BASIC) {
                    LicenseValidationResult result = refused(VALIDATION_MESSAGE_OK);
                    result.setValid(true);
                    return result;
                }
            }
        }
        LicenseValidationResult result = validate(licenseKey, email);
        if (result.isValid()) {
            // The class comes from the type code the server returned, not from the caller; a valid
            // key replaces any key already stored for that class.
            LicenseClass licenseClass = classOf(result.getLicenseType());
            keyStates().put(licenseClass, stateOf(licenseClass, licenseKey, result, ""));
            // Stored before the state is rebuilt; a failing write is only logged, so the key stays
            // active in memory for this run.
            store();
            updateLicenseState();
            logger.info("activated a {} key of class {}", getLicenseType(licenseClass), licenseClass);
        }
        return result;
    }

    /**
     * Removes the key of the class from this machine. Fails when that key is not the one stored.
     */
    @Override
    public synchronized LicenseValidationResult unregisterKey(LicenseClass licenseClass, String licenseKey, String email) {
        // A null class is treated like an unknown key.
        ActiveKey state = licenseClass == null ? null : keyStates().get(licenseClass);
        if (state == null || !state.key.equals(licenseKey)) {
            return refused(VALIDATION_MESSAGE_INVALID);
        }
        // The key is only dropped locally; no server call is made.
        keyStates().remove(licenseClass);
        store();
        updateLicenseState();
        LicenseValidationResult result = refused(VALIDATION_MESSAGE_OK);
        result.setValid(true);
        return result;
    }

    @Override
    public synchronized LicenseState getLicenseState() {
        // Called for its side effect: the first call loads and validates the stored keys, which
        // fills licenseState.
        keyStates();
        return licenseState;
    }

    @Override
    public synchronized String getLicenseKey(LicenseClass licenseClass) {
        ActiveKey state = keyStates().get(licenseClass);
        return state == null ? EMPTY_KEY : state.key;
    }

    /**
     * BASIC when the class has no key.
     */
    @Override
    public synchronized LicenseType getLicenseType(LicenseClass licenseClass) {
        ActiveKey state = keyStates().get(licenseClass);
        return state == null ? LicenseType.BASIC : state.type;
    }

    @Override
    public synchronized ImmutableList<LicenseKeyState> getLicenseKeyStates() {
        ImmutableList.Builder<LicenseKeyState> states = ImmutableList.builder();
        // Entries follow the map's order, which for an EnumMap is the order of the LicenseClass
        // constants.
        keyStates().values().forEach(state -> states.add(state.toKeyState()));
        return states.build();
    }

    /**
     * The class of the stored key that has the type; APPLICATION when none has.
     */
    @Override
    public synchronized LicenseClass getLicenseClassFromType(LicenseType licenseType) {
        // If several keys share the type, the first in LicenseClass order wins; asking for BASIC
        // can match a key that failed validation.
        for (ActiveKey state : keyStates().values()) {
            if (state.type == licenseType) {
                return state.licenseClass;
            }
        }
        return LicenseClass.APPLICATION;
    }

    @Override
    public synchronized String getHashedKey(LicenseClass licenseClass) {
        String key = getLicenseKey(licenseClass);
        // An empty key is passed back as EMPTY_KEY without hashing; any other key goes through
        // hash.
        return key.isEmpty() ? EMPTY_KEY : hash(key);
    }

    @Override
    public synchronized LicenseType getOverallLicenseType() {
        return getLicenseState().getOverallType();
    }

    /**
     * The key stored for the class is validated again; a key that no longer validates falls back
     * to BASIC. Any other key is only checked against the stored one: it can be added when the
     * class has no key.
     */
    @Override
    public synchronized LicenseValidationResult checkForLicenseChange(String licenseKey, LicenseClass requestedClass) {
        ActiveKey current = keyStates().get(requestedClass);
        // Example: with no key stored for the class, the result is valid with the OK message; a
        // different stored key gives an invalid result with the illegal-combination message.
        // Neither case changes the stored keys.
        if (current == null || !current.key.equals(licenseKey)) {
            LicenseValidationResult result = refused(current == null ? VALIDATION_MESSAGE_OK : VALIDATION_MESSAGE_ILLEGAL_COMBINATION);
            result.setValid(current == null);
            return result;
        }
        // validate sends its second argument as the install id; here that is the installation id,
        // where activation passes the email.
        LicenseValidationResult result = validate(licenseKey, ApplicationData.getInstallationId());
        String problemKey = result.isValid() ? ""
                : ClientStateServiceImpl.LICENSE_TYPES_TO_CHECK_AT_STARTUP.getOrDefault(current.type, result.getMessage());
        // Only memory is updated here; nothing is stored, so the file keeps the key either way.
        keyStates().put(requestedClass, stateOf(requestedClass, licenseKey, result, problemKey));
        updateLicenseState();
        return result;
    }

    /**
     * The most powerful type among the keys whose class grants the test; BASIC when none does.
     */
    @Override
    public synchronized LicenseType getLicenseTypeForTest(BenchmarkTestFamily family) {
        LicenseType best = LicenseType.BASIC;
        for (ActiveKey state : keyStates().values()) {
            // Uses the order of the LicenseType constants as its ranking. The strict comparison
            // means a tie keeps the first class found, and a key whose type sits at or before
            // BASIC never changes the result.
            if (state.type.ordinal() > best.ordinal()
                    && LicenseUtil.getHandledTests(ApplicationData.getProduct(), state.licenseClass, state.type).contains(family)) {
                best = state.type;
            }
        }
        return best;
    }

    @Override
    public boolean checkTimeSpyOwnership(LicenseType licenseType) {
        // Passes when the best TIME_SPY type sits at or after the required type in LicenseType's
        // order; a required BASIC always passes, since the best type is never below BASIC.
        return getLicenseTypeForTest(BenchmarkTestFamily.TIME_SPY).ordinal() >= licenseType.ordinal();
    }

    @Override
    public boolean checkPortRoyalOwnership(LicenseType licenseType) {
        return getLicenseTypeForTest(BenchmarkTestFamily.PORT_ROYAL).ordinal() >= licenseType.ordinal();
    }

    /**
     * True when the class already has a non-basic key, or when a key fetched from the key service
     * with the Steam ticket validates.
     */
    @Override
    public boolean getOrCreateSteamKey(LicenseClass requestedClass, String userWorkshopId, boolean createIfMissing) {
        if (requestedClass == null) {
            return false;
        }
        if (getLicenseType(requestedClass) != LicenseType.BASIC) {
            return true;
        }
        // APPLICATION keys are never fetched here; only TIME_SPY and PORT_ROYAL have a key service
        // call.
        if (!createIfMissing || requestedClass == LicenseClass.APPLICATION) {
            return false;
        }
        LicenseCreationResult created = requestedClass == LicenseClass.TIME_SPY
                ? onlineService.getTimeSpyKey(userWorkshopId)
                : onlineService.getPortRoyalKey(userWorkshopId);
        // A non-OK status or a missing key ends here without touching the stored keys.
        if (created.getStatus() != LicenseCreationStatus.OK || Strings.isNullOrEmpty(created.getLicenseKey())) {
            logger.info("no {} key from the key service", requestedClass);
            return false;
        }
        // The fetched key is activated like a typed one, with the installation id in place of the
        // email, so it is validated and stored under the class its type code gives.
        return activateLicenseKey(created.getLicenseKey(), ApplicationData.getInstallationId()).isValid();
    }

    @Override
    public synchronized ImmutableList<LicenseType> getLicenseTypes() {
        ImmutableList.Builder<LicenseType> types = ImmutableList.builder();
        // One entry per stored key in LicenseClass order, with failed keys included as BASIC.
        keyStates().values().forEach(state -> types.add(state.type));
        return types.build();
    }

    /**
     * Developer keys by their hash; every other key through the license server.
     */
    private LicenseValidationResult validate(String licenseKey, String installId) {
        // Developer keys skip the server and are reported with the TYPE_DEV code.
        if (isDeveloperKey(licenseKey)) {
            LicenseValidationResult result = refused(VALIDATION_MESSAGE_OK);
            result.setValid(true);
            result.setLicenseType(TYPE_DEV);
            return result;
        }
        // The parameter list carries the key, the install id (null is sent as empty) and the
        // application version.
        LicenseValidationResult result = onlineService.validateKey(licenseKey, ImmutableList.of(
                new UrlParameter(UrlParameterType.KEY, licenseKey),
                new UrlParameter(UrlParameterType.INSTALL_ID, Strings.nullToEmpty(installId)),
                new UrlParameter(UrlParameterType.BENCHMARK_VERSION, ApplicationData.getVersion().getVersionString())));
        // A valid answer whose type code is missing from TYPES_BY_CODE is turned invalid, so
        // stateOf never looks up an unknown code for a valid result.
        if (result.isValid() && !TYPES_BY_CODE.containsKey(result.getLicenseType())) {
            logger.error("license server gave unknown license type {}", result.getLicenseType());
            result.setValid(false);
            result.setMessage(VALIDATION_MESSAGE_INVALID);
        }
        // Only an empty message is filled in: no online result or an ERROR status counts as a
        // network error, and anything else as an invalid key.
        if (!result.isValid() && Strings.isNullOrEmpty(result.getMessage())) {
            boolean networkError = result.getOnlineResult() == null
                    || result.getOnlineResult().getStatus() == OnlineStatusType.ERROR;
            result.setMessage(networkError ? VALIDATION_MESSAGE_NETWORK_ERROR : VALIDATION_MESSAGE_INVALID);
        }
        return result;
    }

    private boolean isDeveloperKey(String licenseKey) {
        String hashed = hash(licenseKey);
        // VR_DEV_KEYS count only when the product is VRMARK.
        return DEV_KEYS.contains(hashed)
                || (ApplicationData.getProduct() == Product.VRMARK && VR_DEV_KEYS.contains(hashed));
    }

    /**
     * Base64 of the SHA-512 of the key, the form of DEV_KEYS.
     */
    private static String hash(String licenseKey) {
        try {
            // Example: any key gives a 64-byte digest, which Base64 turns into an 88-character
            // string ending in "==".
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            return Base64.getEncoder().encodeToString(digest.digest(licenseKey.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked, so callers see no checked exception for a missing digest
            // algorithm.
            throw new IllegalStateException(e);
        }
    }

    private static LicenseClass classOf(String typeCode) {
        // Only TYPE_TSPY and TYPE_PSPY map to their own classes; every other code, including null,
        // belongs to APPLICATION.
        if (TYPE_TSPY.equals(typeCode)) {
            return LicenseClass.TIME_SPY;
        }
        if (TYPE_PSPY.equals(typeCode)) {
            return LicenseClass.PORT_ROYAL;
        }
        return LicenseClass.APPLICATION;
    }

    /**
     * A dated professional key becomes PROFESSIONAL_DATED; a key that does not validate is BASIC.
     */
    private static ActiveKey stateOf(LicenseClass licenseClass, String key, LicenseValidationResult result, String problemKey) {
        // Valid results from validate carry a code found in TYPES_BY_CODE, so the lookup yields a
        // type.
        LicenseType type = result.isValid() ? TYPES_BY_CODE.get(result.getLicenseType()) : LicenseType.BASIC;
        // Example: a PROFESSIONAL code with a non-empty expiration date gives PROFESSIONAL_DATED;
        // with an empty date it stays PROFESSIONAL.
        if (type == LicenseType.PROFESSIONAL && !result.getExpirationDate().isEmpty()) {
            type = LicenseType.PROFESSIONAL_DATED;
        }
        return new ActiveKey(licenseClass, type, key, result.getMessage(), result.getExpirationDate(), problemKey);
    }

    private static LicenseValidationResult refused(String message) {
        // Sets only the message; callers that succeed set valid themselves.
        LicenseValidationResult result = new LicenseValidationResult();
        result.setMessage(message);
        return result;
    }

    /**
     * Loads and validates the stored keys on first use.
     */
    private Map<LicenseClass, ActiveKey> keyStates() {
        if (keyStates == null) {
            // Built once per service instance; later calls reuse the same map, even after every
            // key is unregistered.
            keyStates = new EnumMap<>(LicenseClass.class);
            String installId = null;
            for (Map.Entry<LicenseClass, String> stored : readKeys().entrySet()) {
                // The installation id is looked up once, and only when at least one key is stored.
                if (installId == null) {
                    installId = ApplicationData.getInstallationId();
                }
                LicenseValidationResult result = validate(stored.getValue(), installId);
                // A key stored under a class other than the one its type code gives is kept, but
                // its result is replaced by one carrying only the illegal-combination message.
                if (result.isValid() && classOf(result.getLicenseType()) != stored.getKey()) {
                    result = refused(VALIDATION_MESSAGE_ILLEGAL_COMBINATION);
                }
                // Failed keys stay in the map with their validation message as the problem key, so
                // they show in the key states and can still be unregistered.
                keyStates.put(stored.getKey(), stateOf(stored.getKey(), stored.getValue(), result, result.isValid() ? "" : result.getMessage()));
            }
            // Runs once after all keys are loaded; keyStates has to be set first, because
            // updateLicenseState reads the field directly.
            updateLicenseState();
        }
        return keyStates;
    }

    /**
     * The classes in their order; a complete APPLICATION key makes the other classes basic.
     */
    private void updateLicenseState() {
        LicenseState newState = new LicenseState();
        ActiveKey application = keyStates.get(LicenseClass.APPLICATION);
        // Decided by the APPLICATION key's type alone, through isCompleteKey.
        boolean completeApplication = application != null && application.type.isCompleteKey(LicenseClass.APPLICATION);
        for (LicenseClass licenseClass : CLASS_ORDER) {
            ActiveKey state = keyStates.get(licenseClass);
            if (state != null) {
                // The last argument is true only for the non-APPLICATION classes, and only while
                // the APPLICATION key is complete.
                newState.addLicense(licenseClass, state.type, state.key, state.message, state.expirationDate,
                        state.problemKey, licenseClass != LicenseClass.APPLICATION && completeApplication);
            }
        }
        licenseState = newState;
    }

    private File keyFile() {
        if (steamMode) {
            File dir = ApplicationData.getSteamSettingsDir();
            // The Steam settings folder is created on every lookup, so store can write there.
            dir.mkdirs();
            return new File(dir, "license.json");
        }
        return ApplicationData.geLicenseKeyPath();
    }

    /**
     * An empty or missing file holds no keys.
     */
    private Map<LicenseClass, String> readKeys() {
        File file = keyFile();
        // A missing file, a directory or an empty file gives no keys, so nothing is validated.
        if (!file.isFile() || file.length() == 0) {
            return ImmutableMap.of();
        }
        try {
            return JsonUtil.getCommonMapper().readValue(file, new TypeReference<Map<LicenseClass, String>>() {});
        } catch (IOException e) {
            logger.error("could not read license keys: {}", e.getMessage());
            // A file that does not parse also gives no keys.
            return ImmutableMap.of();
        }
    }

    private void store() {
        // Only the key text is written, one per class and ordered by LicenseClass; types and
        // messages are rebuilt on the next load.
        Map<LicenseClass, String> keys = new EnumMap<>(LicenseClass.class);
        keyStates.forEach((licenseClass, state) -> keys.put(licenseClass, state.key));
        try {
            // Overwrites the whole file; a failure is only logged.
            JsonUtil.getCommonMapper().writeValue(keyFile(), keys);
        } catch (IOException e) {
            logger.error("could not store license keys: {}", e.getMessage());
        }
    }

    /**
     * A stored key and what its last validation gave.
     */
    private static final class ActiveKey {
        private final LicenseClass licenseClass;
        private final LicenseType type;
        private final String key;
        private final String message;
        private final String expirationDate;
        private final String problemKey;

        private ActiveKey(LicenseClass licenseClass, LicenseType type, String key, String message,
                          String expirationDate, String problemKey) {
            this.licenseClass = licenseClass;
            this.type = type;
            this.key = key;
            this.message = message;
            this.expirationDate = expirationDate;
            this.problemKey = problemKey;
        }

        private LicenseKeyState toKeyState() {
            // Copies every field into the LicenseKeyState handed out by getLicenseKeyStates.
            return new LicenseKeyState(licenseClass, type, key, message, expirationDate, problemKey);
        }
    }
}
