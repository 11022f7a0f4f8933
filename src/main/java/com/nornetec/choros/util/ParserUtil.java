/*
 * Extracts single values from the online services' XML replies by XPath, parsing the reply into a
 * searchable document and trimming what each path yields. The one-value readers each reparse the
 * reply through read(), while the license and version parsers fill a result object the caller
 * owns. Null, empty or non-XML replies are logged at debug level and give empty strings, or leave
 * the result object untouched.
 */
package com.nornetec.choros.util;

import com.nornetec.arielle.util.DocumentSearcher;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.choros.model.online.LicenseValidationResult;
import com.nornetec.choros.model.online.VersionCheckResult;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Reads the XML replies of the online services, all of the form
 * {@code <response status="ok|error">...</response>}. A null or unreadable reply gives empty
 * values, never null.
 */
public class ParserUtil {

    private static final Logger logger = LoggerFactory.getLogger(ParserUtil.class);

    /**
     * The activation status the license server gives an accepted key.
     */
    private static final String ACTIVATION_OK = "OK";

    public static String parseStatusFromXmlResponse(String xml) {
        return read(xml, "/response/@status");
    }

    public static String parseMessageFromXmlResponse(String xml) {
        return read(xml, "/response/message");
    }

    public static String parseLandingUrlFromXmlResponse(String xml) {
        return read(xml, "/response/url");
    }

    /**
     * The result is valid only when the reply's status is "ok" and its activation status is OK;
     * the message is the reply's UI message code.
     */
    public static void parseLicenseValidation(LicenseValidationResult result, String xml) {
        // One parse serves all four lookups; if the reply is missing or not XML, the result keeps
        // whatever values it already had.
        DocumentSearcher searcher = searcher(xml);
        if (searcher == null) {
            return;
        }
        // The status attribute is compared exactly, without trimming, so only "ok" in that case
        // passes.
        result.setValid("ok".equals(searcher.xpath("/response/@status"))
                && ACTIVATION_OK.equals(searcher.xpath("/response/activation_status").trim()));
        result.setMessage(searcher.xpath("/response/ui_message_code").trim());
        result.setLicenseType(searcher.xpath("/response/license_type").trim());
        result.setExpirationDate(searcher.xpath("/response/expiration_date").trim());
    }

    public static void parseVersionCheckData(VersionCheckResult result, String xml) {
        result.setLatestVersion(read(xml, "/response/version"));
    }

    private static String read(String xml, String xpath) {
        DocumentSearcher searcher = searcher(xml);
        return searcher == null ? "" : searcher.xpath(xpath).trim();
    }

    /**
     * Returns null rather than throwing, so callers can fall back to empty values; each call
     * parses the whole reply anew.
     */
    private static DocumentSearcher searcher(String xml) {
        if (xml == null || xml.isEmpty()) {
            return null;
        }
        try {
            return new DocumentSearcher(XmlUtil.stringToDocument(xml));
        } catch (IOException | SAXException e) {
            logger.debug("reply is not XML: {}", e.getMessage());
            return null;
        }
    }
}
