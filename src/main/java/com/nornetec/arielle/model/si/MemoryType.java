/*
 * Maps the scanner's numeric memory codes to constants by ordinal, so the constant order must
 * follow the codes.
 */
package com.nornetec.arielle.model.si;

/**
 * Memory module types, numbered as the system-information scanner reports them (0 is unknown).
 */
public enum MemoryType {
    UNKNOWN,
    SDRAM,
    DDR,
    RDRAM,
    DDR2,
    DDR3,
    DDR4,
    DDR5,
    LPDDR4,
    LPDDR5;

    /**
     * UNKNOWN for codes the scanner does not define.
     */
    public static MemoryType getByCpuZConstant(int code) {
        // Code 5 gives DDR3, ordinal 5. Zero, negatives and codes from 10 up give UNKNOWN.
        return code > 0 && code < values().length ? values()[code] : UNKNOWN;
    }
}
