/*
 * Has one output item kind, the CPU instruction set.
 */
package com.nornetec.arielle.model.types;

public enum OutputItemType {
    CPU_INSTRUCTION_SET
}
