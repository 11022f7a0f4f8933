/*
 * Pairs a product-version key with a test. The three-argument constructor builds the
 * product-version key itself.
 */
package com.nornetec.arielle.model.types;

import com.nornetec.arielle.model.Version;

/**
 * A test of a product at a version.
 */
public final class BenchmarkTestKey {
    private final ProductVersionKey productVersionKey;
    private final TestAndPresetType test;

    public BenchmarkTestKey(Product product, Version version, TestAndPresetType test) {
        this(new ProductVersionKey(product, version), test);
    }

    public BenchmarkTestKey(ProductVersionKey productVersionKey, TestAndPresetType test) {
        // Neither part is checked for null.
        this.productVersionKey = productVersionKey;
        this.test = test;
    }

    public ProductVersionKey getProductVersionKey() {
        return productVersionKey;
    }

    public TestAndPresetType getTest() {
        return test;
    }

    @Override
    public String toString() {
        // Renders as the key's text, a space, then the test's text.
        return productVersionKey + " " + test;
    }
}
