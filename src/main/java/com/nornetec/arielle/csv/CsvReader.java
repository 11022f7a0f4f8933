/*
 * Parses monitoring CSV text into MonitoringData. readRow splits the UTF-8 input into records one
 * character at a time, and the first record names the series. parseMonitoringData turns the first
 * cell of each later record into a time and every other column into a Series of nullable strings.
 * The stream given to a constructor is closed only by parseMonitoringData, so each reader parses
 * once.
 */
package com.nornetec.arielle.csv;

import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.Series;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.SeriesKeyUtil;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the monitoring CSV that {@link CsvWriter} writes: a header row "Time,&lt;series name&gt;,..."
 * and one row per sample. Cells may be quoted (RFC 4180); an empty cell means no sample. An empty
 * input gives data with no series and no samples.
 */
public class CsvReader {
    private final InputStream stream;

    public CsvReader(InputStream stream) {
        this.stream = stream;
    }

    /**
     * Opens the file at once; the stream stays open until parseMonitoringData is called.
     */
    public CsvReader(File file) throws IOException {
        this(new FileInputStream(file));
    }

    /**
     * Reads at most limit sample rows and closes the stream.
     */
    public MonitoringData parseMonitoringData(int limit) throws IOException {
        try (Reader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            List<String> header = readRow(reader);
            if (header == null) {
                return new MonitoringData(new double[0], ImmutableMap.of());
            }
            List<List<String>> rows = new ArrayList<>();
            List<String> row;
            // Stops after limit records even if more follow; a limit of zero or less reads only
            // the header.
            while (rows.size() < limit && (row = readRow(reader)) != null) {
                rows.add(row);
            }
            double[] times = new double[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                // Every record has at least one cell, because readRow adds one before returning,
                // so get(0) cannot fail; an empty or non-numeric time becomes NaN.
                times[i] = parseTime(rows.get(i).get(0));
            }
            ImmutableMap.Builder<SeriesKey, Series> series = ImmutableMap.builder();
            for (int column = 1; column < header.size(); column++) {
                String[] values = new String[rows.size()];
                for (int i = 0; i < rows.size(); i++) {
                    List<String> cells = rows.get(i);
                    // Short rows are padded: a missing cell counts as empty, and an empty cell
                    // becomes null, meaning no sample at that time.
                    String cell = column < cells.size() ? cells.get(column) : "";
                    values[i] = cell.isEmpty() ? null : cell;
                }
                SeriesKey key = SeriesKeyUtil.parseByName(header.get(column));
                series.put(key, new Series(values));
            }
            // If two header columns name the same key, only the later column's series is kept.
            return new MonitoringData(times, series.buildKeepingLast());
        }
    }

    private static double parseTime(String cell) {
        try {
            return cell.isEmpty() ? Double.NaN : Double.parseDouble(cell);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * One record, or null at the end of input. Line ends are \n or \r\n; quoted cells may hold
     * commas, quotes ("") and line breaks.
     */
    private static List<String> readRow(Reader reader) throws IOException {
        // Reading -1 before any character means end of input; a blank line instead gives a record
        // with one empty cell.
        int c = reader.read();
        if (c == -1) {
            return null;
        }
        List<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        while (true) {
            if (quoted) {
                if (c == -1) {
                    throw new IOException("Unterminated quoted cell");
                }
                if (c == '"') {
                    // After a quote inside a quoted cell one character is peeked. A second quote
                    // is an escaped quote; anything else ends the quoted part and is pushed back
                    // with reset so the loop reads it again. For example "a""b",c gives the cells
                    // a"b and c. mark works because parseMonitoringData wraps the input in a
                    // BufferedReader.
                    reader.mark(1);
                    int next = reader.read();
                    if (next == '"') {
                        cell.append('"');
                    } else {
                        quoted = false;
                        reader.reset();
                    }
                } else {
                    cell.append((char) c);
                }
            } else if (c == -1 || c == '\n') {
                cells.add(cell.toString());
                return cells;
            } else if (c == ',') {
                cells.add(cell.toString());
                cell.setLength(0);
            } else if (c == '"') {
                quoted = true;
            } else if (c != '\r') {
                cell.append((char) c);
            }
            c = reader.read();
        }
    }
}
