/*
 * Holds result-type constants looked up by constant name through TestDb when the class
 * initialises, which loads the catalogue. A name absent from it leaves the constant null.
 */
package com.nornetec.arielle.model.testdbloaders;

import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.ResultType;

/**
 * Result types the code names, looked up once from TestDb.
 */
public final class AllResultTypes {

    /**
     * The type of results and sub-scores that have no known type.
     */
    public static final ResultType UNKNOWN = TestDb.findResultTypeByJavaConstantName("UNKNOWN");

    private AllResultTypes() {
    }
}
