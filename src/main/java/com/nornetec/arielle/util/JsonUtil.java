/*
 * Holds one Jackson ObjectMapper for the whole application, set up for Guava collections and
 * java.time, and wraps it in helpers for reading and writing JSON. Reading from a string returns
 * null on failure, while the string writers turn processing errors into UncheckedIOException, so
 * callers choose between lenient and strict handling by the method they call.
 */
package com.nornetec.arielle.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * One shared Jackson mapper that knows Guava's immutable collections and java.time.
 */
public final class JsonUtil {
    private static final Logger LOG = LoggerFactory.getLogger(JsonUtil.class);

    /**
     * Built once and shared by every caller through getCommonMapper. It ignores unknown properties
     * when reading, writes beans with no properties as {} instead of failing, and writes java.time
     * values as ISO strings instead of numeric timestamps.
     */
    private static final ObjectMapper COMMON_MAPPER = new ObjectMapper()
            .registerModule(new GuavaModule())
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private JsonUtil() {
    }

    public static ObjectMapper getCommonMapper() {
        return COMMON_MAPPER;
    }

    /**
     * Returns null when the text is not valid JSON for the class.
     */
    public static <T> T deserialize(String json, Class<T> clazz) {
        // A null string gives null without touching the mapper.
        if (json == null) {
            return null;
        }
        try {
            return COMMON_MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            LOG.warn("Could not parse {}: {}", clazz.getSimpleName(), e.getMessage());
            return null;
        }
    }

    /**
     * Throws when the file is missing, empty or not valid JSON for the class.
     */
    public static <T> T deserialize(Class<T> clazz, File file) throws IOException {
        T value = COMMON_MAPPER.readValue(file, clazz);
        // readValue returns null when the file holds the JSON literal null, and that case is
        // turned into an IOException here too.
        if (value == null) {
            throw new IOException("No content in " + file);
        }
        return value;
    }

    public static String serialize(Object value) {
        return serializeObjectToJsonString(value);
    }

    public static String serializeObjectToJsonString(Object value) {
        try {
            return COMMON_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // Writing to a String does no real I/O, so the checked exception is rethrown
            // unchecked.
            throw new UncheckedIOException(e);
        }
    }

    public static String serializeObjectToPrettyJsonString(Object value) {
        try {
            return COMMON_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Unlike the string writers, this one passes IOException through as a checked exception.
     */
    public static byte[] serializeObjectToJsonBytes(Object value) throws IOException {
        return COMMON_MAPPER.writeValueAsBytes(value);
    }
}
