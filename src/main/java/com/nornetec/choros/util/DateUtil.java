/*
 * Reformats a date string from a caller-given pattern into ISO yyyy-MM-dd, turning missing or
 * unparsable input into an empty string instead of an exception.
 */
package com.nornetec.choros.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

public class DateUtil {

    private static final DateTimeFormatter UI_DATE = DateTimeFormatter.ISO_LOCAL_DATE;

    /**
     * Converts a date written in inputPattern to the UI form (yyyy-MM-dd). A null, empty or
     * unparsable date gives an empty string.
     */
    public static String getUiDate(String date, String inputPattern) {
        if (date == null || date.isEmpty()) {
            return "";
        }
        try {
            // Locale.ROOT fixes how text fields such as month names are read, whatever the
            // machine's default locale is.
            return LocalDate.parse(date, DateTimeFormatter.ofPattern(inputPattern, Locale.ROOT)).format(UI_DATE);
        } catch (DateTimeParseException e) {
            return "";
        }
    }
}
