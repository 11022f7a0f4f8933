/*
 * Loads product definition JSON from classpath resources and turns it into model objects. Each
 * public method builds a resource path from the product and version, reads that file into a JSON
 * tree, then converts the tree or a part of it with the shared mapper. A missing DLC file means no
 * DLCs, while a missing test file is an error. findScoreFormulas picks the preset entry whose name
 * matches the key's preset.
 */
package com.nornetec.arielle.productdb;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.nornetec.arielle.model.structure.BenchmarkTest;
import com.nornetec.arielle.model.types.BenchmarkTestKey;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.arielle.util.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Reads the test, DLC and score definitions from the classpath: per product and major.minor
 * version, /productdb/&lt;PRODUCT&gt;/&lt;major.minor&gt;/dlcs.json and one &lt;FAMILY&gt;.json per
 * test family. Every call reads fresh objects, so callers may change what they get.
 */
public class ClasspathBenchmarkTestDefRepository {
    /**
     * Anonymous subclasses keep the generic target types, such as a list of DlcDefinition,
     * available to Jackson at run time.
     */
    private static final TypeReference<ImmutableList<DlcDefinition>> DLC_LIST = new TypeReference<ImmutableList<DlcDefinition>>() {
    };
    private static final TypeReference<BenchmarkTest> BENCHMARK_TEST = new TypeReference<BenchmarkTest>() {
    };
    private static final TypeReference<ImmutableMap<String, String>> FORMULAS = new TypeReference<ImmutableMap<String, String>>() {
    };

    /**
     * Resources are looked up through this class. Every path starts with "/", so it is absolute
     * and not relative to the class's package.
     */
    private final Class<?> anchor;
    private final ObjectMapper mapper = JsonUtil.getCommonMapper();

    public ClasspathBenchmarkTestDefRepository() {
        this(ClasspathBenchmarkTestDefRepository.class);
    }

    /**
     * @param anchor the class whose loader reads the resources
     */
    public ClasspathBenchmarkTestDefRepository(Class<?> anchor) {
        this.anchor = anchor;
    }

    /**
     * The product's DLCs in definition order; empty when the product and version have none.
     */
    public ImmutableList<DlcDefinition> findDlcDefinitions(ProductVersionKey key) {
        JsonNode dlcs = read(folder(key) + "dlcs.json");
        if (dlcs == null) {
            return ImmutableList.of();
        }
        return convert(dlcs, DLC_LIST);
    }

    /**
     * Throws IllegalArgumentException when the test has no definition.
     */
    public BenchmarkTest get(BenchmarkTestKey key) {
        return convert(readTest(key), BENCHMARK_TEST);
    }

    /**
     * Throws IllegalArgumentException when the test or its preset has no definition.
     */
    public ScoreFormulas findScoreFormulas(BenchmarkTestKey key) {
        // path never returns null. A test file without a presets array gives a missing node, which
        // iterates as empty, so the loop ends and the method throws.
        for (JsonNode preset : readTest(key).path("presets")) {
            // A preset entry without a preset field reads as an empty string and so never matches.
            if (preset.path("preset").asText().equals(key.getTest().getPreset().name())) {
                return new ScoreFormulas(convert(preset.path("passFormulas"), FORMULAS),
                        convert(preset.path("wholeRunFormulas"), FORMULAS));
            }
        }
        throw new IllegalArgumentException("no score formulas for " + key);
    }

    private JsonNode readTest(BenchmarkTestKey key) {
        JsonNode test = read(folder(key.getProductVersionKey()) + key.getTest().getBenchmarkTestFamily().name() + ".json");
        if (test == null) {
            throw new IllegalArgumentException("no definition for " + key);
        }
        return test;
    }

    private static String folder(ProductVersionKey key) {
        // The folder ends with "/", so callers append a bare file name such as dlcs.json or the
        // family's JSON name.
        return "/productdb/" + key.getProduct().name() + "/" + key.getVersion().getVersionString(2) + "/";
    }

    /**
     * Null when the resource does not exist.
     */
    private JsonNode read(String resource) {
        // A null stream from a missing resource is allowed in try-with-resources and is simply not
        // closed. An I/O or JSON parse error becomes UncheckedIOException.
        try (InputStream in = anchor.getResourceAsStream(resource)) {
            return in == null ? null : mapper.readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException("could not read " + resource, e);
        }
    }

    private <T> T convert(JsonNode node, TypeReference<T> type) {
        // A field absent from the JSON, such as a preset without wholeRunFormulas, arrives as a
        // missing node and is read as an empty JSON object instead of failing.
        if (node.isMissingNode()) {
            node = mapper.createObjectNode();
        }
        try {
            return mapper.readerFor(type).readValue(node);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
