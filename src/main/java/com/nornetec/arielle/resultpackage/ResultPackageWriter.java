/*
 * Builds a result package file from a finished run. write first fills in the run's scores from the
 * product definitions and the monitoring CSV, then serializes the changed run state, and only then
 * streams the entries into the zip. The stored run state therefore carries the freshly calculated
 * scores. The CSV is parsed with the same method the opener uses, so the scores come from the same
 * samples a reader of the package gets.
 */
package com.nornetec.arielle.resultpackage;

import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.InfoItem;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.scores.EvaluationMode;
import com.nornetec.arielle.model.scores.ScoreEvaluator;
import com.nornetec.arielle.model.scores.VirtualMachineState;
import com.nornetec.arielle.model.types.BenchmarkTestKey;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.productdb.ScoreFormulas;
import com.nornetec.arielle.resultpackage.impl.ResultPackageOpenServiceImpl;
import com.nornetec.arielle.serialization.xml.impl.JavaxDomResultXmlSerializerImpl;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.arielle.util.ZipUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import javax.annotation.Nullable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipOutputStream;

/**
 * Writes the result package of a run: a zip named {@code <name>.<product name lower-case>-result}
 * holding the run state XML ({@value #RUN_STATE_ENTRY}), the system information XML
 * ({@value #SYSTEM_INFO_ENTRY}, left out when there is none) and the monitoring CSV
 * ({@value #MONITORING_ENTRY}). Before writing, the scores of the run's tests are calculated into
 * the run state.
 */
public class ResultPackageWriter {
    private static final Logger log = LoggerFactory.getLogger(ResultPackageWriter.class);

    public static final String RUN_STATE_ENTRY = "Result.xml";
    public static final String SYSTEM_INFO_ENTRY = "SystemInfo.xml";
    public static final String MONITORING_ENTRY = "Monitoring.csv";

    public static String fileName(String name, Product product) {
        // Locale.ROOT keeps lower-casing the same under every system locale. For example, name
        // "run1" and a product named "Demo" give run1.demo-result.
        return name + "." + product.getName().toLowerCase(Locale.ROOT) + "-result";
    }

    /**
     * Calculates the scores, then writes the package to target (replacing it).
     */
    public void write(File target, Product product, BenchmarkRunState state, @Nullable Document systemInfo,
            byte[] monitoringCsv) throws IOException {
        // This call changes state before it is serialized; swapping this line with the next would
        // write the old results.
        calculateScores(product, state, ResultPackageOpenServiceImpl.rawMonitoringData(monitoringCsv));
        byte[] runState = XmlUtil.documentToBytes(new JavaxDomResultXmlSerializerImpl().serialize(state));
        // FileOutputStream truncates an existing target. Try-with-resources finishes and closes
        // the zip even when a write fails.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(target))) {
            ZipUtil.writeEntry(zos, RUN_STATE_ENTRY, ByteSource.wrap(runState));
            if (systemInfo != null) {
                ZipUtil.writeEntry(zos, SYSTEM_INFO_ENTRY, ByteSource.wrap(XmlUtil.documentToBytes(systemInfo)));
            }
            // Always written, even when the CSV bytes are empty.
            ZipUtil.writeEntry(zos, MONITORING_ENTRY, ByteSource.wrap(monitoringCsv));
        }
    }

    /**
     * Replaces the run's scores with those the definitions' formulas give for each of its tests, at
     * the application version the run records. A test without formulas gets no scores.
     */
    void calculateScores(Product product, BenchmarkRunState state,
            ImmutableMap<String, ImmutableList<Double>> rawMonitoringData) {
        // The version is read from the run's recorded application info, so the formulas looked up
        // are those of the version that produced the run.
        InfoItem versionItem = state.getApplicationInfo().getInfoItem(InfoItemType.APPLICATION_VERSION);
        if (versionItem == null) {
            log.warn("run has no application version, no scores calculated");
            // Returning here leaves any results the state already holds untouched; only the path
            // below replaces them.
            return;
        }
        Version version = new Version(versionItem.getValue());
        ClasspathBenchmarkTestDefRepository repository = new ClasspathBenchmarkTestDefRepository();
        // One STRICT evaluator and one repository serve all tests of the run.
        ScoreEvaluator evaluator = new ScoreEvaluator(EvaluationMode.STRICT);
        List<BenchmarkResult> results = new ArrayList<>();
        for (TestAndPresetType test : state.getTests()) {
            try {
                // Any IllegalArgumentException, whether from a missing definition, a missing
                // preset or the evaluator, skips only this test; the other tests still get scores.
                ScoreFormulas formulas = repository.findScoreFormulas(new BenchmarkTestKey(product, version, test));
                // Each returned virtual machine state adds its calculated results in order. The
                // repository's class is passed to the evaluator together with both formula maps.
                for (VirtualMachineState vm : evaluator.evaluate(state, repository.getClass(), formulas.getPassFormula(),
                        formulas.getWholeRunFormulas(), rawMonitoringData)) {
                    results.addAll(vm.getCalculatedResults());
                }
            } catch (IllegalArgumentException e) {
                log.warn("no scores for {}: {}", test, e.getMessage());
            }
        }
        // Replaces the results wholesale, so a run in which no test has formulas ends with an
        // empty result list.
        state.setResults(results);
    }
}
