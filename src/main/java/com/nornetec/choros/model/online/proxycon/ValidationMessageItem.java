/*
 * Immutable message built by Jackson through the annotated constructor, so the four JSON
 * properties map by name and the fields can stay final. A missing "translated" becomes false and
 * the other missing properties become null; Jackson reads locale from its JSON string, e.g.
 * "en_US".
 */
package com.nornetec.choros.model.online.proxycon;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;

/**
 * One validation message for a test: a message code and the text in the given locale.
 */
public class ValidationMessageItem {

    private final boolean translated;
    private final String code;
    private final Locale locale;
    private final String message;

    @JsonCreator
    public ValidationMessageItem(@JsonProperty("translated") boolean translated,
                                 @JsonProperty("code") String code,
                                 @JsonProperty("locale") Locale locale,
                                 @JsonProperty("message") String message) {
        this.translated = translated;
        this.code = code;
        this.locale = locale;
        this.message = message;
    }

    public boolean isTranslated() {
        return translated;
    }

    public String getCode() {
        return code;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getMessage() {
        return message;
    }
}
