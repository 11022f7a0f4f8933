/*
 * Writes workload-result XML to a temporary file and parses it with StreamingResultParser for
 * TIME_SPY_GT1 and a start instant. The tests check the typed outputs, the FPS series built from
 * monitoring samples, and the failure reported for an untyped secondary result. Sample timestamps
 * are local wall-clock times that the parser turns into seconds after start.
 */
package com.nornetec.choros.runner;

import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.keys.FpsSeriesKey;
import com.nornetec.arielle.util.Pair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StreamingResultParserTest {

    /**
     * The pattern carries no zone, so samples are written in the system zone, matching the
     * ZoneId.systemDefault conversion in sample.
     */
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Truncating to whole seconds makes start exactly representable with milliseconds, so each
     * sample offset becomes an exact number of seconds.
     */
    private final Instant start = Instant.now().truncatedTo(ChronoUnit.SECONDS);

    private String sample(long msAfterStart, double fps) {
        String time = LocalDateTime.ofInstant(start.plusMillis(msAfterStart), ZoneId.systemDefault()).format(LOCAL);
        return "<sample><timestamp>" + time + "</timestamp><fps>" + fps + "</fps></sample>";
    }

    private Pair<Boolean, WorkloadRunResult> parse(String xml) throws Exception {
        // newFile fails if the file already exists, so parse can be called only once per test.
        File file = tmp.newFile("result.tempresult");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        Pair<Boolean, WorkloadRunResult> parsed = StreamingResultParser.parse(file, WorkloadType.TIME_SPY_GT1, start);
        assertFalse("the parser removes the result file", file.exists());
        return parsed;
    }

    @Test
    public void readsTypedResultsAndAveragesFpsPerLoop() throws Exception {
        Pair<Boolean, WorkloadRunResult> parsed = parse("<workload_result>"
                + "<primary_result>61.5</primary_result>"
                + "<secondary_result result_type=\"TimeSpyGraphicsScoreC\">4200</secondary_result>"
                + "<time_deviation>1.25</time_deviation><checksum>abc123</checksum><vendor>R&amp;D Labs</vendor>"
                + "<monitoring_data>"
                + sample(1000, 60) + sample(1500, 62) + sample(2000, 58) + sample(2500, -1)
                + sample(3000, 50) + sample(3500, 52)
                + "</monitoring_data></workload_result>");

        assertTrue(parsed.first);
        WorkloadRunResult result = parsed.second;
        assertSame(WorkloadStatus.WorkloadStatusCode.SUCCESS, result.getStatus().getStatusCode());
        // Two typed results plus one time series built from the monitoring data.
        assertEquals(3, result.getOutputs().size());

        // No result_type: the workload's own result. A name ending in C is the Custom result.
        TypedOutput primary = (TypedOutput) result.getOutputs().get(0);
        TypedOutput secondary = (TypedOutput) result.getOutputs().get(1);
        // The primary result takes the type named by the workload type, TIME_SPY_GT1.
        // TimeSpyGraphicsScoreC maps to TIME_SPY_GRAPHICS_SCORE_CUSTOM.
        assertSame(TestDb.findResultTypeByJavaConstantName("TIME_SPY_GT1"), primary.getResultType());
        assertSame(TestDb.findResultTypeByJavaConstantName("TIME_SPY_GRAPHICS_SCORE_CUSTOM"), secondary.getResultType());
        assertEquals(61.5, primary.getValue(), 0);
        assertEquals(4200, secondary.getValue(), 0);
        // Deviation, checksum and vendor given after the results apply to each of them; text that
        // the parser hands on in pieces (here around the &amp;) is read whole.
        for (TypedOutput typed : new TypedOutput[] {primary, secondary}) {
            assertEquals(1.25, typed.getDeviation(), 0);
            assertEquals("abc123", typed.getCheckSum());
            assertEquals("R&D Labs", typed.getVendor());
        }

        // Each loop becomes its time-weighted average; the -1 loop end is kept as it is.
        TimeSeriesOutput fps = (TimeSeriesOutput) result.getOutputs().get(2);
        assertEquals(new FpsSeriesKey().getName(), fps.getOutputName());
        // For example, 60 and 62 each hold for 0.5 s between 1.0 and 2.0, averaging 61 at the
        // midpoint 1.5. The loop from 3.0 to 3.5 holds 50, giving 50 at 3.25.
        assertArrayEquals(new double[] {1.5, 2.5, 3.25}, fps.getTimes(), 1e-9);
        assertArrayEquals(new double[] {61, -1, 50}, fps.getValues(), 1e-9);
    }

    @Test
    public void aSecondaryResultWithoutTypeFailsTheParse() throws Exception {
        Pair<Boolean, WorkloadRunResult> parsed = parse("<workload_result>"
                + "<secondary_result>4200</secondary_result></workload_result>");

        // A false first element reports the failure, and the result is left without any status
        // rather than an error status.
        assertFalse(parsed.first);
        assertNull(parsed.second.getStatus());
    }
}
