/*
 * Builds the export XML in memory with DOM. Each package becomes a result element holding one test
 * element per test of its run state, each with the run-level scores that match the test. The whole
 * run state follows, serialized by JavaxDomResultXmlSerializerImpl and copied in. The document is
 * turned into bytes in one step at the end, so a failure part way through returns nothing.
 */
package com.nornetec.arielle.benchmarkresult.impl;

import com.nornetec.arielle.benchmarkresult.ExportService;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.scores.Score;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.resultpackage.impl.ResultPackageAsModelsFromZip;
import com.nornetec.arielle.serialization.xml.impl.JavaxDomResultXmlSerializerImpl;
import com.nornetec.arielle.util.ScoreUtility;
import com.nornetec.arielle.util.XmlUtil;
import com.google.common.collect.ImmutableList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.Map;

/**
 * The export document:
 * <pre>
 * &lt;results&gt;
 *   &lt;result name="..."&gt;
 *     &lt;test name="TIME_SPY_PERFORMANCE" version="1.0"&gt;
 *       &lt;score type="TIME_SPY_SCORE_P" value="5000.0" ui_value="5000" unit=""/&gt;
 *     &lt;/test&gt;
 *     &lt;benchmark_run&gt;...the run state...&lt;/benchmark_run&gt;
 *   &lt;/result&gt;
 * &lt;/results&gt;
 * </pre>
 * A test lists the run-level scores of its family and preset.
 */
public class ExportServiceImpl implements ExportService {

    @Override
    public byte[] exportAsXml(ImmutableList<ResultPackageAsModelsFromZip> results, BenchmarkResultConfig config) {
        Document document = XmlUtil.newDocument("results");
        Element root = XmlUtil.getRootElement(document);
        // Each package gets a result element before the state check, so a package without a run
        // state still appears, named but empty.
        for (ResultPackageAsModelsFromZip result : results) {
            Element resultElement = XmlUtil.addElement(root, "result");
            resultElement.setAttribute("name", result.getName());
            BenchmarkRunState state = result.getBenchmarkRunState();
            if (state == null) {
                continue;
            }
            for (BenchmarkTestInfoItem test : state.getBenchmarkTestInfoItems()) {
                Element testElement = XmlUtil.addElement(resultElement, "test");
                testElement.setAttribute("name", test.getTestAndPresetType().getJavaConstantName());
                // A test without a recorded version gets no version attribute at all.
                if (test.getBenchmarkTestVersion() != null) {
                    testElement.setAttribute("version", test.getBenchmarkTestVersion().getVersion().toString());
                }
                Preset preset = test.getTestAndPresetType().getPreset();
                // Only run-level scores (pass index -1) are candidates, narrowed by ScoreUtility
                // to the test's family, so tests of one family start from the same scores until
                // the preset check below.
                for (Map.Entry<ResultType, Score> score : ScoreUtility.filterByBenchmarkTest(state.getScoresForPassIndex(-1),
                        test.getTestAndPresetType().getBenchmarkTestFamily()).entrySet()) {
                    ResultType type = score.getKey();
                    // Keeps scores of the test's own preset and preset-independent ones (UNKNOWN);
                    // a score typed for another preset of the same family is left out.
                    if (type.getPreset() != preset && type.getPreset() != Preset.UNKNOWN) {
                        continue;
                    }
                    double value = score.getValue().getValue();
                    Element scoreElement = XmlUtil.addElement(testElement, "score");
                    scoreElement.setAttribute("type", type.getJavaConstantName());
                    // value keeps full precision through Double.toString, while ui_value is the
                    // formatter's display text without the unit suffix, which goes separately into
                    // unit.
                    scoreElement.setAttribute("value", Double.toString(value));
                    scoreElement.setAttribute("ui_value", type.getResultBaseType().getFormatter().formatForUiWithoutSuffixUnit(value));
                    scoreElement.setAttribute("unit", score.getValue().getUnitForUi());
                }
            }
            Document runState = new JavaxDomResultXmlSerializerImpl().serialize(state);
            // DOM does not allow appending nodes that belong to another Document, so the
            // serialized root is deep-copied into this document with importNode and placed after
            // the test elements.
            resultElement.appendChild(document.importNode(runState.getDocumentElement(), true));
        }
        return XmlUtil.documentToBytes(document);
    }
}
