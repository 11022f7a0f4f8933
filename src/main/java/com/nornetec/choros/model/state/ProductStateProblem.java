/*
 * Problems a product state can report; DX_INFO_MISSING is the only one declared.
 */
package com.nornetec.choros.model.state;

public enum ProductStateProblem {
    DX_INFO_MISSING
}
