/*
 * Read access to stored results: one by numeric id, or all as a list.
 */
package com.nornetec.choros.resultdb;

import java.util.List;

/**
 * Stored results, looked up by id or listed.
 */
public interface ResultService {

    BenchmarkResultDbEntry getResultById(long id);

    List<BenchmarkResultDbEntry> getResults();
}
