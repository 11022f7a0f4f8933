/*
 * Runs the license key, client state, online and message services together in one Spring context
 * and checks what they report against a local OnlineServicesStandIn server, which refuses license
 * keys and accepts result packages. Before the context is built, user.home points at a fresh temp
 * folder, so the key file, client state and received results go there. Every test shares the
 * static context, the server and the key file. A test that writes the key file empties it again in
 * finally, and it builds a second context so that fresh services read the written key.
 */
package com.nornetec.choros.service;

import com.nornetec.arielle.model.structure.ChangeBehaviour;
import com.nornetec.arielle.model.structure.SettingClassifier;
import com.nornetec.arielle.model.structure.SettingTemplate;
import com.nornetec.arielle.model.structure.TextValue;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.choros.model.ApiContext;
import com.nornetec.choros.model.license.LicenseClass;
import com.nornetec.choros.model.online.LicenseValidationResult;
import com.nornetec.choros.model.online.OnlineStatusType;
import com.nornetec.choros.model.online.UrlParameter;
import com.nornetec.choros.model.online.UrlParameterType;
import com.nornetec.choros.model.online.resultvalidation.ResultValidationResult;
import com.nornetec.choros.model.state.ClientState;
import com.nornetec.choros.model.type.LicenseType;
import com.nornetec.choros.util.ApplicationData;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.springframework.aop.framework.Advised;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableAsync;

import standin.OnlineServicesStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The license, client state and online jobs through the services as the Spring context joins
 * them, against the online services stand-in.
 */
public class LicenseClientStateOnlineTest {

    // Not a @Configuration, so the application's component scan leaves it out of other tests' contexts.
    @EnableAsync
    @Import({LicenseKeyServiceImpl.class, ClientStateServiceImpl.class, OnlineServiceImpl.class, MessageServiceImpl.class})
    static class Services {
        // The true flag turns system info off; systemInfoOffSkipsScanAndMonitoring shows no scan
        // or monitoring then runs, so these tests need no scanner executables.
        @Bean
        public SystemInfoService systemInfoService() {
            return new SystemInfoServiceImpl(true);
        }
    }

    /**
     * Fails any test after 60 seconds, which also bounds the 30-second wait for the submit
     * callback.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * Built once in start and shared by all tests, so settings, messages and licenses one test
     * leaves behind are visible to the others.
     */
    private static AnnotationConfigApplicationContext context;
    private static OnlineServicesStandIn standIn;
    /**
     * The folder where the server writes received result packages, checked by the submit test.
     */
    private static Path resultStore;

    @BeforeClass
    public static void start() throws Exception {
        Path home = Files.createTempDirectory("choros-home");
        // Must come before the context is built, so the paths the services derive from the home
        // folder fall under the temp folder.
        System.setProperty("user.home", home.toString());
        resultStore = home.resolve("received");
        // Port 0 is passed and the port actually used is read back with getPort when building
        // URLs.
        standIn = new OnlineServicesStandIn(0, resultStore);
        context = new AnnotationConfigApplicationContext(Services.class);
        OnlineService onlineService = context.getBean(OnlineService.class);
        // The bean is a proxy, as the cast to Advised shows, and setBaseUrl exists only on
        // OnlineServiceImpl, so it is called on the proxied target.
        OnlineServiceImpl target = (OnlineServiceImpl) ((Advised) onlineService).getTargetSource().getTarget();
        // The landing URL checked in the submit test starts with this same base followed by
        // result/.
        target.setBaseUrl("http://localhost:" + standIn.getPort() + "/");
    }

    @AfterClass
    public static void stop() {
        context.close();
        standIn.stop();
    }

    @Test
    public void licenseStatusWithNoKeyIsBasic() {
        LicenseKeyService licenses = context.getBean(LicenseKeyService.class);

        // The key file is empty, so no licenses are listed and every lookup, by class or by test
        // family, falls back to BASIC.
        assertEquals(LicenseType.BASIC, licenses.getLicenseState().getOverallType());
        assertTrue(licenses.getLicenseState().getLicenses().isEmpty());
        assertEquals(LicenseType.BASIC, licenses.getLicenseType(LicenseClass.APPLICATION));
        assertEquals(LicenseType.BASIC, licenses.getLicenseTypeForTest(BenchmarkTestFamily.TIME_SPY));
        // The serialized client state carries the same overall type as a JSON field.
        assertTrue(JsonUtil.serialize(context.getBean(ClientStateService.class).getClientState())
                .contains("\"overallType\":\"BASIC\""));
    }

    @Test
    public void registeringAKeyIsRefusedWithTheServersMessageAndChangesNothing() throws IOException {
        LicenseKeyService licenses = context.getBean(LicenseKeyService.class);

        // The server refuses every key, so the result carries its message key
        // license.validation.failed.
        LicenseValidationResult result =
                licenses.activateLicenseKey("3DM-ABCD-EFGH-IJKL-MNOP", ApplicationData.getInstallationId());

        assertFalse(result.isValid());
        assertEquals("license.validation.failed", result.getMessage());
        assertEquals(LicenseType.BASIC, licenses.getOverallLicenseType());
        assertEquals("", licenses.getLicenseKey(LicenseClass.APPLICATION));
        // Files.size throws on a missing file, so this also requires the key file to exist, still
        // empty after the refusal.
        assertEquals(0, Files.size(ApplicationData.geLicenseKeyPath().toPath()));
        // No key fetched for Steam either: the key service refuses.
        assertFalse(licenses.getOrCreateSteamKey(LicenseClass.TIME_SPY, "ticket", true));
        // The refused getOrCreateSteamKey grants nothing, so the TIME_SPY class stays BASIC.
        assertEquals(LicenseType.BASIC, licenses.getLicenseType(LicenseClass.TIME_SPY));
    }

    @Test
    public void aStoredKeyIsValidatedAgainAndGrantsNothingWhenRefused() throws Exception {
        // Files.write needs the parent folder to exist, and this call on the shared service comes
        // first for that.
        context.getBean(LicenseKeyService.class).getLicenseState();
        Path keyFile = ApplicationData.geLicenseKeyPath().toPath();
        // The key file maps a license class name to its key.
        Files.write(keyFile, "{\"APPLICATION\":\"3DM-STORED-KEY\"}".getBytes(StandardCharsets.UTF_8));
        // A new context whose services read the stored key; try-with-resources closes it before
        // the shared tests go on.
        try (AnnotationConfigApplicationContext restarted = new AnnotationConfigApplicationContext(Services.class)) {
            OnlineService onlineService = restarted.getBean(OnlineService.class);
            ((OnlineServiceImpl) ((Advised) onlineService).getTargetSource().getTarget())
                    .setBaseUrl("http://localhost:" + standIn.getPort() + "/");
            LicenseKeyService licenses = restarted.getBean(LicenseKeyService.class);

            // The stored key is kept but the server refuses it, so the type stays BASIC and the
            // first license entry records the problem key.
            assertEquals(LicenseType.BASIC, licenses.getOverallLicenseType());
            assertEquals("license.validation.failed", licenses.getLicenseState().getLicenses().get(0).getProblemKey());
            assertEquals("3DM-STORED-KEY", licenses.getLicenseKey(LicenseClass.APPLICATION));

            // Unregistering a key that is present succeeds although it was refused, and clears it
            // both in memory and in the file.
            assertTrue(licenses.unregisterKey(LicenseClass.APPLICATION, "3DM-STORED-KEY", "id").isValid());
            assertEquals("", licenses.getLicenseKey(LicenseClass.APPLICATION));
            assertFalse(new String(Files.readAllBytes(keyFile), StandardCharsets.UTF_8).contains("3DM-STORED-KEY"));
        } finally {
            // Empties the key file even when an assertion fails, so the shared context's tests
            // still find no key.
            Files.write(keyFile, new byte[0]);
        }
    }

    @Test
    public void unregisteringAKeyThatIsNotThereFails() {
        LicenseKeyService licenses = context.getBean(LicenseKeyService.class);

        // No key is stored, so unregistering fails with VALIDATION_MESSAGE_INVALID; a null license
        // class fails too, without throwing.
        LicenseValidationResult result = licenses.unregisterKey(LicenseClass.APPLICATION, "3DM-ABCD", "id");
        LicenseValidationResult noClass = licenses.unregisterKey(null, "3DM-ABCD", "id");

        assertFalse(result.isValid());
        assertEquals(LicenseKeyService.VALIDATION_MESSAGE_INVALID, result.getMessage());
        assertFalse(noClass.isValid());
        assertEquals(LicenseType.BASIC, licenses.getOverallLicenseType());
    }

    @Test
    public void applicationSettingsPersistAndReset() {
        ClientStateService clientStates = context.getBean(ClientStateService.class);
        // Resets first because the shared context may hold settings from another test; the
        // language read after the reset is the default.
        clientStates.resetApplicationSettings();
        String systemLanguage = clientStates.getClientState().getLanguage();

        // Storing a LANGUAGE setting also sets the client state's language.
        clientStates.storeApplicationSettings(ImmutableList.of(setting(SettingType.LANGUAGE, "fi-FI"),
                setting(SettingType.FRAME_OUTPUT_FILE_NAME, "frames")));
        ClientState stored = clientStates.getClientState();
        assertEquals("fi-FI", stored.getLanguage());
        assertEquals(2, stored.getApplicationSettings().size());
        // Settings come back in the order they were stored.
        assertEquals(SettingType.LANGUAGE, stored.getApplicationSettings().get(0).getType());

        // The Basic edition keeps only the language.
        clientStates.updateSettingsByLicenseType(LicenseType.BASIC);
        assertEquals(1, clientStates.getClientState().getApplicationSettings().size());
        assertEquals("fi-FI", clientStates.getClientState().getApplicationSettings().get(0).getStringValue());

        // Reset leaves the default: the language setting, at the system's language.
        clientStates.resetApplicationSettings();
        assertEquals(1, clientStates.getClientState().getApplicationSettings().size());
        assertEquals(systemLanguage, clientStates.getClientState().getApplicationSettings().get(0).getStringValue());
        assertEquals(systemLanguage, clientStates.getClientState().getLanguage());
    }

    @Test
    public void anIgnoredMessageIdIsListed() {
        // The ignore list file sits in the product's folder under local app data, where the client
        // state also reads it from.
        Path file = Paths.get(ApplicationData.getLocalAppData(), "UL", ApplicationData.getProduct().getName(),
                "ignored_messages.json");

        // The program reads the client state (and so makes its folder) before the UI can ignore a message.
        context.getBean(ClientStateService.class).getClientState();
        context.getBean(MessageService.class).addMessageToBeIgnored("promo-17", file);

        // The id added through MessageService appears in the client state's ignored messages.
        assertTrue(context.getBean(ClientStateService.class).getClientState().getIgnoredMessages().contains("promo-17"));
    }

    @Test
    public void aSubmittedResultValidatesAgainstTheStandIn() throws Exception {
        OnlineService online = context.getBean(OnlineService.class);
        // A random id, so no result already at the server matches it.
        String resultId = UUID.randomUUID().toString();
        ImmutableList<UrlParameter> parameters = ImmutableList.of(
                new UrlParameter(UrlParameterType.RESULT_UUID, resultId),
                new UrlParameter(UrlParameterType.HIDE, "false"),
                new UrlParameter(UrlParameterType.LOCALE, Locale.ENGLISH.toString()));
        // Before anything is submitted, validating this id gives ERROR.
        assertEquals(OnlineStatusType.ERROR, online.validateResult(parameters).getOnlineResult().getStatus());

        // submitResult reports through a callback, and the future hands that result to the test
        // thread.
        CompletableFuture<ResultValidationResult> validated = new CompletableFuture<>();
        online.submitResult(new ByteArrayInputStream(resultPackage(resultId)), parameters,
                (apiContext, result) -> validated.complete(result), new ApiContext(null, null));
        // Waits up to 30 seconds, well inside the 60-second rule.
        ResultValidationResult result = validated.get(30, TimeUnit.SECONDS);

        assertEquals(OnlineStatusType.OK, result.getOnlineResult().getStatus());
        assertEquals(resultId, result.getResultUuid());
        // The URL is the assertion message, so a failure shows what came back.
        assertTrue(result.getLandingUrl(), result.getLandingUrl().startsWith("http://localhost:" + standIn.getPort() + "/result/"));
        // After submission the same parameters validate as OK.
        assertEquals(OnlineStatusType.OK, online.validateResult(parameters).getOnlineResult().getStatus());
        // The server stored the package as a .zip file in resultStore.
        assertTrue(Files.list(resultStore).anyMatch(p -> p.toString().endsWith(".zip")));
    }

    /**
     * Builds a user-editable text setting with no change behaviour, as storeApplicationSettings
     * takes.
     */
    private static SettingTemplate setting(SettingType type, String value) {
        return new SettingTemplate(SettingClassifier.USER_EDITABLE_REGULAR, type,
                new TextValue(value, false, ImmutableList.of()), ChangeBehaviour.NO_BEHAVIOUR);
    }

    /**
     * Builds in memory a zip holding one result.xml whose id element carries the result id.
     */
    private static byte[] resultPackage(String resultId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the end of the archive, so the bytes are read only
        // after the try block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("result.xml"));
            zip.write(("<result><id>" + resultId + "</id></result>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
