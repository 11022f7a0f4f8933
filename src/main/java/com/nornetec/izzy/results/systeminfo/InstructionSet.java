/*
 * Names the instruction set extensions and maps the scanner's element names onto them.
 */
package com.nornetec.izzy.results.systeminfo;

/**
 * CPU instruction set extensions, named as the children of the scanner's
 * Processor_Instruction_Sets element. Names the scanner writes that are not listed here map to
 * UNKNOWN.
 */
public enum InstructionSet {
    MMX, SSE, SSE2, SSE3, SSSE3, SSE41, SSE42, AVX, AVX2, AVX512F, FMA3, AES, UNKNOWN;

    /**
     * Matches the enum name exactly and case-sensitively, so "SSE4.1" or "sse2" gives UNKNOWN.
     * Null also gives UNKNOWN, because equals(null) is false.
     */
    public static InstructionSet getBySetConstantName(String xmlElementName) {
        for (InstructionSet set : values()) {
            if (set.name().equals(xmlElementName)) {
                return set;
            }
        }
        return UNKNOWN;
    }
}
