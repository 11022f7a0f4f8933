/*
 * Registers a Spring component implementing ResultService in which both the single-id lookup and
 * the full listing return null.
 */
package com.nornetec.choros.service;

import com.nornetec.choros.resultdb.BenchmarkResultDbEntry;
import com.nornetec.choros.resultdb.ResultService;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ResultServiceImpl implements ResultService {

	@Override
	public BenchmarkResultDbEntry getResultById(long id) {
		return null;
	}

	@Override
	public List<BenchmarkResultDbEntry> getResults() {
		return null;
	}
}
