/*
 * Hardware subsystems a result depends on; NONE is a shared immutable empty set of them.
 */
package com.nornetec.arielle.model.types;

import com.google.common.collect.ImmutableSet;

public enum ResultTargetSubsystem {
    CPU,
    GPU;

    /**
     * No subsystem is affected.
     */
    public static final ImmutableSet<ResultTargetSubsystem> NONE = ImmutableSet.of();
}
