package com.nornetec.choros.model;

/**
 * A benchmark run as the command-line runner would read it from a result file; the runner reads
 * none yet (runModelFromFile returns null), so it has no members.
 */
public class BenchmarkRunModel {
}
