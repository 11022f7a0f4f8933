package com.nornetec.choros.resultdb;

/**
 * One stored result as ResultService lists it.
 */
public class BenchmarkResultDbEntry {
}
