/*
 * Immutable value for one CPU cache level, fixed in the constructor and read through getters.
 * CentralProcessingUnit collects these through addCache.
 */
package com.nornetec.izzy.results.systeminfo;

/**
 * One CPU cache level. Size is in the unit the scanner writes (KB).
 */
public class Cache {

    private final int level;
    private final CacheType type;
    /**
     * The number of caches of this level and type. The constructor checks no ranges, so zero or
     * negative values are stored as given.
     */
    private final int count;
    private final int size;
    private final int associativity;
    private final int lineSize;

    public Cache(int level, CacheType type, int count, int size, int associativity, int lineSize) {
        this.level = level;
        this.type = type;
        this.count = count;
        this.size = size;
        this.associativity = associativity;
        this.lineSize = lineSize;
    }

    public int getLevel() {
        return level;
    }

    public CacheType getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public int getSize() {
        return size;
    }

    public int getAssociativity() {
        return associativity;
    }

    public int getLineSize() {
        return lineSize;
    }
}
