/*
 * Pairs a product with a version cut down to major and minor; the constructor builds a fresh
 * two-part Version, so anything finer in the given version is dropped.
 */
package com.nornetec.arielle.model.types;

import com.nornetec.arielle.model.Version;

/**
 * A product at a major.minor version: "1.0.0 s64", "1.0.0" and "1.0" give the same key.
 */
public final class ProductVersionKey {
    private final Product product;
    private final Version version;

    public ProductVersionKey(Product product, Version version) {
        this.product = product;
        // A null version throws NullPointerException here, before any field of the key is usable.
        this.version = new Version(version.getMajor(), version.getMinor());
    }

    public Product getProduct() {
        return product;
    }

    /**
     * Major and minor only.
     */
    public Version getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return product + " " + version;
    }
}
