/*
 * Tests the monitoring CSV path both ways: CsvReader turns bytes into MonitoringData, CsvWriter
 * merges separately timed series and events onto one timeline, and UiDataBuilder turns one series
 * into text or numeric samples. The reader keeps every cell as text, so empty cells read as null
 * and NaN stays the literal string. The writer test feeds values out of time order and reads its
 * own bytes back to check the row layout.
 */
package com.nornetec.arielle.csv;

import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.Series;
import com.nornetec.arielle.monitoring.SeriesKeyUtil;
import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;
import com.nornetec.arielle.monitoring.keys.EventSeriesKey;
import com.nornetec.arielle.monitoring.keys.FpsSeriesKey;
import com.nornetec.arielle.monitoring.ui.UiDataBuilder;
import com.nornetec.arielle.monitoring.ui.UiDataParameters;
import com.nornetec.arielle.monitoring.ui.UiDataTypeSimple;
import com.nornetec.arielle.monitoring.ui.UiDataTypeText;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MonitoringCsvTest {

    private static MonitoringData read(byte[] csv) throws Exception {
        // Wraps the bytes in an in-memory stream so each test parses a literal without touching
        // files.
        return new CsvReader(new ByteArrayInputStream(csv)).parseMonitoringData(Integer.MAX_VALUE);
    }

    @Test(timeout = 30000)
    public void readsEmptyCellsNanAndEventCells() throws Exception {
        // Covers a quoted event cell with an embedded comma and doubled quotes, a trailing empty
        // cell, a NaN time, and a final CRLF line ending.
        String text = "Time,Benchmark/FPS,Events,Cpu/Processor/0/ProcessorTemperature\n"
                + "0.0,60.0,,\n"
                + "0.5,,\"RANGE_START|TIME_SPY_GT1|TIME_SPY_GT1|0|1|fog, \"\"near\"\"\",\n"
                + "NaN,NaN,,55\r\n";
        MonitoringData data = read(text.getBytes(StandardCharsets.UTF_8));

        assertEquals(3, data.getSampleCount());
        // A NaN time is kept as a row, not dropped, giving three samples in all.
        assertTrue(Double.isNaN(data.getTime(2)));
        Series fps = data.getSeriesMap().get(new FpsSeriesKey());
        assertEquals("60.0", fps.getValue(0));
        assertNull(fps.getValue(1));
        assertEquals("NaN", fps.getValue(2));
        // The event cell is pipe-separated: type, two workload names, 0, 1 and the name; the 1 is
        // what repeatIndex reads back.
        Event event = new Event(data.getSeriesMap().get(EventSeriesKey.INSTANCE).getValue(1));
        assertSame(BenchmarkEventType.RANGE_START, event.getType());
        assertSame(WorkloadType.TIME_SPY_GT1, event.getWorkloadType());
        assertEquals(1, event.repeatIndex);
        // Standard CSV unescaping turns the doubled quotes into single ones and keeps the comma
        // inside the name.
        assertEquals("fog, \"near\"", event.getName());
        // Series keys follow the header column order, and the Time column is not a series.
        assertEquals(Arrays.asList(VariableType.FRAMES_PER_SECOND, VariableType.EVENTS, VariableType.CPU_TEMPERATURE),
                data.getSeriesKeys().stream().map(key -> key.getVariableType()).collect(java.util.stream.Collectors.toList()));
        // Empty input gives zero samples rather than an error.
        assertEquals(0, read(new byte[0]).getSampleCount());

        // Text samples come for every row (null where empty), numbers only where the series has one.
        List<String> texts = new ArrayList<>();
        UiDataParameters<String> textParameters = new UiDataParameters<>();
        textParameters.UiDataType = new UiDataTypeText(UnitType.FRAMES_PER_SECOND, VariableType.FRAMES_PER_SECOND, DataVariant.RAW);
        new UiDataBuilder<>(textParameters, data).build((builder, index, time, value) -> texts.add(value));
        assertEquals(Arrays.asList("60.0", null, "NaN"), texts);
        List<Double> numbers = new ArrayList<>();
        UiDataParameters<Double> numberParameters = new UiDataParameters<>();
        numberParameters.UiDataType = new UiDataTypeSimple(UnitType.FRAMES_PER_SECOND, VariableType.FRAMES_PER_SECOND, DataVariant.RAW);
        new UiDataBuilder<>(numberParameters, data).build((builder, index, time, value) -> numbers.add(value));
        // Row 1 has no number and is skipped; NaN is kept, and this list equality holds because
        // Double.equals treats NaN as equal to NaN.
        assertEquals(Arrays.asList(60.0, Double.NaN), numbers);
    }

    @Test(timeout = 30000)
    public void theWriterMergesSeriesOntoOneTimelineTheReaderReadsBack() throws Exception {
        CsvWriter writer = new CsvWriter();
        // Added out of time order: 50 at 1.0 before 60 at 0.0.
        writer.addValue(new FpsSeriesKey().getName(), 1.0, 50);
        writer.addValue(new FpsSeriesKey().getName(), 0.0, 60);
        // Shares time 1.0 with the fps value of 50, so both land in the same row.
        writer.addValue("Gpu/Adapter/0/GpuMemoryClock", 1.0, 7000);
        // Two events at the same time 0.0; the fps value of 60 at 0.0 lands in the first of their
        // two rows.
        writer.addEvent(new Event(BenchmarkEventType.BEGIN_WORKLOAD_WORK, WorkloadType.TIME_SPY_GT2, WorkloadType.TIME_SPY_GT2, 1, 0), 0.0);
        writer.addEvent(new Event(BenchmarkEventType.INDICATOR, WorkloadType.TIME_SPY_GT2, WorkloadType.TIME_SPY_GT2, 0, 0, "a,b"), 0.0);
        MonitoringData data = read(writer.toBytes());

        // Two events at 0.0 need two rows; the values at 1.0 share one.
        assertEquals(3, data.getSampleCount());
        assertEquals(Arrays.asList(0.0, 0.0, 1.0), Arrays.asList(data.getTime(0), data.getTime(1), data.getTime(2)));
        Series events = data.getSeriesMap().get(EventSeriesKey.INSTANCE);
        assertSame(BenchmarkEventType.BEGIN_WORKLOAD_WORK, new Event(events.getValue(0)).getType());
        assertEquals("a,b", new Event(events.getValue(1)).getName());
        // The integer 7000 comes back as the text 7000.0.
        assertEquals("7000.0", data.getSeriesMap().get(SeriesKeyUtil.parseByName("Gpu/Adapter/0/GpuMemoryClock")).getValue(2));
        assertSame(VariableType.GPU_MEMORY_CLOCK, SeriesKeyUtil.parseByName("Gpu/Adapter/0/GpuMemoryClock").getVariableType());
        // GpuCoreClock maps to GPU_SHADER_FREQUENCY, so the variable type does not follow the last
        // path segment's wording.
        assertSame(VariableType.GPU_SHADER_FREQUENCY, SeriesKeyUtil.parseByName("Gpu/Adapter/0/GpuCoreClock").getVariableType());
        assertEquals("60.0", data.getSeriesMap().get(new FpsSeriesKey()).getValue(0));
        assertEquals("50.0", data.getSeriesMap().get(new FpsSeriesKey()).getValue(2));
    }
}
