/*
 * Maps the scanner's integer cache type to an enum by using the constant as an index into
 * values().
 */
package com.nornetec.izzy.results.systeminfo;

/**
 * Cache kinds by the scanner's constant, which follows the CPUID cache type field (1 data,
 * 2 instruction, 3 unified).
 */
public enum CacheType {
    UNKNOWN, DATA, INSTRUCTION, UNIFIED;

    /**
     * Any constant outside 1..3 gives UNKNOWN.
     */
    public static CacheType getBySystemInfoConstant(int constant) {
        // This works because each ordinal equals its constant: 2 gives values()[2], which is
        // INSTRUCTION, while 0 and 4 give UNKNOWN.
        return constant >= 1 && constant <= 3 ? values()[constant] : UNKNOWN;
    }
}
