// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.values;

import java.util.Objects;

/**
 * Names a DLC of the product; two keys with the same name are equal.
 */
public final class ChopsDlcToProductBindingKey {

    private final String name;

    public ChopsDlcToProductBindingKey(String name) {
        this.name = Objects.requireNonNull(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChopsDlcToProductBindingKey && name.equals(((ChopsDlcToProductBindingKey) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
