/*
 * Round-trips a DM result package. A Time Spy run state is built with the definition repository,
 * given workload results and monitoring samples, and written by ResultPackageWriter. It is then
 * opened by ResultPackageOpenServiceImpl and exported as XML, and each stage is compared with what
 * went in. A second test deserializes a bare run definition, typing known settings and keeping an
 * unknown one, and shows that bytes that are not a zip are rejected with IllegalArgumentException.
 */
package com.nornetec.arielle.resultpackage;

import com.nornetec.arielle.benchmarkresult.impl.BenchmarkResultConfig;
import com.nornetec.arielle.benchmarkresult.impl.ExportServiceImpl;
import com.nornetec.arielle.csv.CsvWriter;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdbloaders.AllTestAndPresetTypes;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.resultpackage.impl.ResultPackageAsModelsFromZip;
import com.nornetec.arielle.resultpackage.impl.ResultPackageOpenServiceImpl;
import com.nornetec.arielle.serialization.xml.impl.JavaxDomResultXmlSerializerImpl;
import com.nornetec.arielle.util.BenchmarkRunStateBuilder;
import com.nornetec.arielle.util.DocumentSearcher;
import com.nornetec.arielle.util.XmlUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ResultPackageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 30000)
    public void aWrittenPackageOpensWithTheSameTestsSettingsAndScoresAndExportsThem() throws Exception {
        // Loads every test definition into TestDb so the lookups by constant name below find their
        // types.
        TestDb.loadAllBenchmarkTests();
        // Passed as the chops path; the DLC's launch binaries are resolved under this folder.
        File chops = tmp.newFolder("chops");
        BenchmarkRunState state = new BenchmarkRunState();
        state.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.APPLICATION_VERSION, "1.0.0 s64"));
        state.addBenchmarkTestInfoItem(new BenchmarkTestInfoItem(AllTestAndPresetTypes.TIME_SPY_PERFORMANCE, null, true));
        state.setSetting(new ConcreteSetting(SettingType.LOOP_COUNT, 2));
        // Without the CPU test the run has two workloads, and no overall score.
        BenchmarkRunStateBuilder.complementBenchmarkRunState(state, new ClasspathBenchmarkTestDefRepository(),
                type -> type != WorkloadType.TIME_SPY_CPU, null,
                BenchmarkRunStateBuilder.createEnvironmentParameters(4, chops.getPath(), null, 0, 1920, 1080, false, Product.DM));
        // The filter given to complementBenchmarkRunState drops TIME_SPY_CPU, leaving GT1 at index
        // 0 and GT2 at index 1, which addResult checks by type.
        assertEquals(2, state.getWorkloadCount());
        addResult(state.findByIndex(0), WorkloadType.TIME_SPY_GT1, 60);
        addResult(state.findByIndex(1), WorkloadType.TIME_SPY_GT2, 40);
        // Set on the first workload only, to show after reopening that a workload's settings stay
        // with that workload.
        state.findByIndex(0).setSetting(new ConcreteSetting(SettingType.DEVICE_NAME, "gpu 0"));

        CsvWriter csv = new CsvWriter();
        // One work-begin event for GT1 at 0.5 s and one core clock sample of 1500 at 1.0 s; the
        // sample is read back by name from the reopened raw monitoring model.
        csv.addEvent(new Event(BenchmarkEventType.BEGIN_WORKLOAD_WORK, WorkloadType.TIME_SPY_GT1, WorkloadType.TIME_SPY_GT1, 0, 0), 0.5);
        csv.addValue("Gpu/Adapter/0/GpuCoreClock", 1.0, 1500);
        byte[] monitoring = csv.toBytes();
        // fileName adds the product's extension, so "result" becomes "result.dm-result" as checked
        // below.
        File file = new File(tmp.getRoot(), ResultPackageWriter.fileName("result", Product.DM));
        // Written with an empty System_Info document, whose root tag is checked after reopening.
        new ResultPackageWriter().write(file, Product.DM, state, XmlUtil.newDocument("System_Info"), monitoring);
        assertEquals("result.dm-result", file.getName());

        ResultPackageAsModelsFromZip models = new ResultPackageOpenServiceImpl().openZip(Files.asByteSource(file), Product.DM, file.getPath());
        BenchmarkRunState opened = models.getBenchmarkRunState();
        assertEquals(ImmutableList.of(AllTestAndPresetTypes.TIME_SPY_PERFORMANCE), opened.getTests());
        // The info item was added with a null version, so the 1.0 read back was filled in on the
        // way through complementing and writing.
        assertEquals("1.0", opened.findFirstExplicitBenchmarkTestInfoitem().getBenchmarkTestVersion().getVersion().toString());
        assertEquals("1.0.0 s64", opened.getApplicationInfo().getInfoItem(InfoItemType.APPLICATION_VERSION).getValue());

        Workload gt1 = opened.findByIndex(0);
        assertSame(WorkloadType.TIME_SPY_GT1, gt1.getType());
        assertSame(WorkloadType.TIME_SPY_GT1, gt1.getParentWorkload().getType());
        // The definition's relative "bin/workload" is resolved under the chops folder at
        // dlc/time-spy-test.
        assertEquals(new File(chops, "dlc/time-spy-test/bin/workload").getPath(), gt1.getSettingByType(SettingType.LAUNCH_BINARY).getStringValue());
        assertArrayEquals(new Integer[]{2560, 1440}, (Integer[]) gt1.getSettingByType(SettingType.RENDERING_RESOLUTION).getValue());
        assertEquals(2, gt1.getSettingByType(SettingType.LOOP_COUNT).getValue()); // the run's value wins over the test's 1
        assertEquals("gpu 0", gt1.getSettingByType(SettingType.DEVICE_NAME).getStringValue());
        assertNull(opened.findByIndex(1).getSettingByType(SettingType.DEVICE_NAME));
        WorkloadResult result = gt1.getResults().get(0);
        assertEquals(Status.OK, result.getStatus());
        assertEquals(60, ((TypedWorkloadResultItem) result.getPrimaryResultItem()).getValue(), 0);
        assertEquals("", result.getWarningMessage());

        // Pass index -1 is queried for the run-level scores, where the graphics score is 4800 and
        // the overall score is absent; index 0 holds the per-pass graphics score.
        assertEquals(4800, opened.getScoresForPassIndex(-1).get(TestDb.findResultTypeByJavaConstantName("TIME_SPY_GRAPHICS_SCORE_P")).getValue(), 1e-9);
        assertFalse(opened.getScoresForPassIndex(-1).containsKey(TestDb.findResultTypeByJavaConstantName("TIME_SPY_SCORE_P")));
        assertTrue(opened.getScoresForPassIndex(0).containsKey(TestDb.findResultTypeByJavaConstantName("TIME_SPY_GRAPHICS_SCORE_FOR_PASS")));

        assertEquals("System_Info", models.getSystemInfoXml().getDocumentElement().getTagName());
        assertArrayEquals(monitoring, models.getMonitoringData());
        assertEquals(ImmutableList.of(1500.0), models.getRawMonitoringDataModel().get("Gpu/Adapter/0/GpuCoreClock"));
        // The stream is read to its end here, yet the next call still reports the whole file as
        // available, so each call hands out a stream from the start.
        assertArrayEquals(Files.toByteArray(file), ByteStreams.toByteArray(models.getOriginalStream()));
        assertEquals(file.length(), models.getOriginalStream().available());

        // The export carries both the score as its ui_value and GT1's primary result of 60.
        byte[] export = new ExportServiceImpl().exportAsXml(ImmutableList.of(models), BenchmarkResultConfig.ALL_TESTS_XML_DEFAULTS);
        DocumentSearcher searcher = new DocumentSearcher(XmlUtil.streamToDocument(new ByteArrayInputStream(export)));
        assertEquals("4800", searcher.xpath("/results/result/test[@name='TIME_SPY_PERFORMANCE']/score[@type='TIME_SPY_GRAPHICS_SCORE_P']/@ui_value"));
        assertEquals("60.0", searcher.xpath("/results/result/benchmark_run//workload[@type='TIME_SPY_GT1']/result/primary_item/@value"));
    }

    /**
     * Checks the workload's type, then adds one OK result whose primary item has the result type
     * named like the workload type and the given fps as its value.
     */
    private static void addResult(Workload workload, WorkloadType type, double fps) {
        assertSame(type, workload.getType());
        WorkloadResult result = new WorkloadResult(0, Status.OK);
        result.setPrimaryResultItem(new TypedWorkloadResultItem(TestDb.findResultTypeByJavaConstantName(type.name()), fps, 0.5, Status.OK, null));
        workload.addResult(result);
    }

    @Test(timeout = 30000)
    public void aDefinitionFileTypesKnownSettingsAndKeepsUnknownOnes() throws Exception {
        String definition = "<benchmark_run><tests><test name='TIME_SPY_EXTREME'/></tests><settings>"
                + "<setting name='loop_count'>3</setting><setting name='rendering_resolution'>1920,1080</setting>"
                + "<setting name='scaling_mode'>centered</setting><setting name='no_such_setting'>5</setting>"
                + "</settings></benchmark_run>";
        // deserializeDocumentInvalid accepts a bare definition without results; setting names are
        // matched to SettingType and their text is typed, so "3" becomes an integer and
        // "1920,1080" an Integer array.
        BenchmarkRunState state = new JavaxDomResultXmlSerializerImpl().deserializeDocumentInvalid(XmlUtil.stringToDocument(definition));

        assertSame(AllTestAndPresetTypes.TIME_SPY_EXTREME, state.findFirstExplicitBenchmarkTestInfoitem().getTestAndPresetType());
        assertEquals(3, state.getSettingByType(SettingType.LOOP_COUNT).getValue());
        assertArrayEquals(new Integer[]{1920, 1080}, (Integer[]) state.getSettingByType(SettingType.RENDERING_RESOLUTION).getValue());
        assertEquals("centered", state.getSettingByType(SettingType.SCALING_MODE).getValue());
        // An unrecognised setting name is kept under SettingType.UNKNOWN with its raw name, and
        // removing it leaves no UNKNOWN setting behind.
        assertEquals("no_such_setting", state.getSettingByType(SettingType.UNKNOWN).getRawName());
        state.removeSettingByType(SettingType.UNKNOWN);
        assertNull(state.getSettingByType(SettingType.UNKNOWN));
        // A definition without workloads gives no sets.
        assertTrue(state.getSets().isEmpty());

        try {
            // This overload takes only the source and a name; content that is not a zip fails with
            // IllegalArgumentException.
            new ResultPackageOpenServiceImpl().openZip(ByteSource.wrap("not a zip".getBytes(StandardCharsets.UTF_8)), "x.zip");
            fail();
        } catch (IllegalArgumentException expected) {
            // not a result package
        }
    }
}
