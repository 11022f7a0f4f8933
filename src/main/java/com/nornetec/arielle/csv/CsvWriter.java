/*
 * Collects timestamped values in memory and renders them as UTF-8 CSV in toBytes. addValue gives
 * each new series name the next column in first-seen order. toBytes sorts a copy of all cells by
 * time and packs them into rows, starting a new row when the time changes or the cell's column is
 * already taken. The collected data is left intact, so toBytes can be called again after more
 * values are added.
 */
package com.nornetec.arielle.csv;

import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.monitoring.keys.EventSeriesKey;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the monitoring CSV that {@link CsvReader} reads. Values of all series are merged onto one
 * timeline sorted by time (seconds since the benchmark started; NaN times last): values at the same
 * time share a row unless their column is already filled in it. Events go to the events column in
 * their string form.
 */
public class CsvWriter {
    private static final String TIME_COLUMN = "Time";

    private static final class Cell {
        final int column;
        final double time;
        final String value;

        Cell(int column, double time, String value) {
            this.column = column;
            this.time = time;
            this.value = value;
        }
    }

    /**
     * Maps a series name to its zero-based data column; the CSV column is one more, because column
     * 0 holds the time.
     */
    private final Map<String, Integer> columns = new LinkedHashMap<>();
    private final List<Cell> cells = new ArrayList<>();

    public void addValue(String seriesName, double timeSeconds, double value) {
        addValue(seriesName, timeSeconds, Double.toString(value));
    }

    public void addValue(String seriesName, double timeSeconds, String value) {
        int column = columns.computeIfAbsent(seriesName, name -> columns.size());
        cells.add(new Cell(column, timeSeconds, value));
    }

    public void addEvent(Event event, double timeSeconds) {
        addValue(EventSeriesKey.INSTANCE.getName(), timeSeconds, event.toString());
    }

    public byte[] toBytes() {
        StringBuilder out = new StringBuilder();
        List<String> header = new ArrayList<>();
        header.add(TIME_COLUMN);
        header.addAll(columns.keySet());
        appendRow(out, header);

        List<Cell> sorted = new ArrayList<>(cells);
        // List.sort is stable, so values at the same time keep the order they were added in.
        sorted.sort(Comparator.comparingDouble(cell -> Double.isNaN(cell.time) ? Double.POSITIVE_INFINITY : cell.time));
        String[] row = null;
        double rowTime = 0;
        for (Cell cell : sorted) {
            // Double.compare treats NaN as equal to NaN, unlike ==, so all NaN-timed cells pack
            // together at the end. Example: A=1 and B=2 at 1.0, then A=3 at 1.0, give the rows
            // 1.0,1,2 and 1.0,3, because A's slot in the first row is already filled.
            boolean sameTime = row != null && (Double.compare(rowTime, cell.time) == 0);
            if (!sameTime || row[cell.column + 1] != null) {
                if (row != null) {
                    appendRow(out, row);
                }
                // Rows are sized from the final column count, so a series first seen at a later
                // time still gets an empty slot in earlier rows.
                row = new String[columns.size() + 1];
                rowTime = cell.time;
                // The time goes through Double.toString, so a NaN time is written as NaN, which
                // CsvReader's parseTime reads back as NaN.
                row[0] = Double.toString(cell.time);
            }
            row[cell.column + 1] = cell.value;
        }
        // With no values at all, only the header line Time is written.
        if (row != null) {
            appendRow(out, row);
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void appendRow(StringBuilder out, String[] row) {
        appendRow(out, Arrays.asList(row));
    }

    private static void appendRow(StringBuilder out, List<String> row) {
        for (int i = 0; i < row.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            String value = row.get(i) == null ? "" : row.get(i);
            // Cells holding a comma, quote or line break are quoted with inner quotes doubled, the
            // form CsvReader's readRow undoes; null cells print as empty.
            if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
                out.append('"').append(value.replace("\"", "\"\"")).append('"');
            } else {
                out.append(value);
            }
        }
        out.append('\n');
    }
}
