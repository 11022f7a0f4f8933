/*
 * Checks ParserUtil against XML replies from the result receiver and the licence service. Receiver
 * replies give a status attribute, a landing URL and a message. Licence replies fill a
 * LicenseValidationResult the caller passes in, and version replies fill a VersionCheckResult.
 * Null or non-XML input gives empty strings and an invalid result instead of an exception.
 */
package com.nornetec.choros.util;

import com.nornetec.choros.model.online.LicenseValidationResult;
import com.nornetec.choros.model.online.VersionCheckResult;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ParserUtilTest {

    /**
     * The empty message element must parse to an empty string, not null.
     */
    private static final String RECEIVED =
            "<response status=\"ok\"><url>http://localhost:8800/result/result-1</url><message></message></response>";

    /**
     * Carries an XML declaration, newlines and a tab, so parsing must not depend on layout.
     */
    private static final String REFUSED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<response status=\"ok\">\n"
            + "    <license_type>UNKNOWN</license_type>\n"
            + "\t<ui_message_code>license.activation.failed.online.service</ui_message_code>\n"
            + "    <expiration_date></expiration_date>\n"
            + "    <activation_status>ERROR</activation_status>\n"
            + "</response>";

    @Test
    public void receiverRepliesGiveStatusUrlAndMessage() {
        assertEquals("ok", ParserUtil.parseStatusFromXmlResponse(RECEIVED));
        assertEquals("http://localhost:8800/result/result-1", ParserUtil.parseLandingUrlFromXmlResponse(RECEIVED));
        assertEquals("", ParserUtil.parseMessageFromXmlResponse(RECEIVED));
        String rejected = "<response status=\"error\"><message>not a result package</message></response>";
        assertEquals("error", ParserUtil.parseStatusFromXmlResponse(rejected));
        assertEquals("not a result package", ParserUtil.parseMessageFromXmlResponse(rejected));
    }

    @Test
    public void missingOrForeignRepliesGiveEmptyValues() {
        assertEquals("", ParserUtil.parseStatusFromXmlResponse(null));
        assertEquals("", ParserUtil.parseMessageFromXmlResponse(null));
        // A JSON body with a similar key still gives an empty URL, since only XML is read.
        assertEquals("", ParserUtil.parseLandingUrlFromXmlResponse("{\"landingUri\":\"x\"}"));
        LicenseValidationResult result = new LicenseValidationResult();
        ParserUtil.parseLicenseValidation(result, null);
        assertFalse(result.isValid());
        VersionCheckResult version = new VersionCheckResult();
        ParserUtil.parseVersionCheckData(version, null);
        assertEquals("", version.getLatestVersion());
    }

    @Test
    public void licenseRepliesAreValidOnlyWithAnOkActivation() {
        LicenseValidationResult refused = new LicenseValidationResult();
        ParserUtil.parseLicenseValidation(refused, REFUSED);
        // The response status is ok but activation_status is ERROR, so the result stays invalid.
        // The ui_message_code is still copied into the message.
        assertFalse(refused.isValid());
        assertEquals("license.activation.failed.online.service", refused.getMessage());

        LicenseValidationResult accepted = new LicenseValidationResult();
        ParserUtil.parseLicenseValidation(accepted, "<response status=\"ok\"><license_type>PRO</license_type>"
                + "<ui_message_code>license.activation.ok</ui_message_code><expiration_date>20301231</expiration_date>"
                + "<activation_status>OK</activation_status></response>");
        assertTrue(accepted.isValid());
        assertEquals("PRO", accepted.getLicenseType());
        assertEquals("20301231", accepted.getExpirationDate());
        // getUiDate reads the expiration value with the yyyyMMdd pattern and writes it back with
        // dashes between year, month and day.
        assertEquals("2030-12-31", DateUtil.getUiDate(accepted.getExpirationDate(), "yyyyMMdd"));

        LicenseValidationResult failedStatus = new LicenseValidationResult();
        ParserUtil.parseLicenseValidation(failedStatus, "<response status=\"error\"><activation_status>OK</activation_status></response>");
        // The reverse case: an OK activation under an error status is invalid too, so validity
        // needs both to be OK.
        assertFalse(failedStatus.isValid());
    }
}
