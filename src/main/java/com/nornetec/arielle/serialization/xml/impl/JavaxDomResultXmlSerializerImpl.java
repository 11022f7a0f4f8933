/*
 * Converts a BenchmarkRunState to a DOM document and back, with one element per part of the run
 * under a benchmark_run root. serialize walks the state top-down and always writes every list
 * element, even when it is empty, plus a kind attribute on every setting, so its own output reads
 * back with exact value types. deserializeDocumentInvalid looks only at direct children, through
 * children and forEach, so any part may be missing or repeated. On reading, result types that
 * TestDb does not know are skipped with a warning, while other type names go straight through
 * valueOf.
 */
package com.nornetec.arielle.serialization.xml.impl;

import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunError;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.InfoItem;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadOutput;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.WorkloadSet;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.OutputItemType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.google.common.collect.ImmutableList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Run state to and from XML. The same dialect serves as the command-line definition file, which
 * is a run state with only some of its parts (usually tests and settings):
 * <pre>
 * &lt;benchmark_run&gt;
 *   &lt;application_info&gt;&lt;info type="APPLICATION_VERSION"&gt;1.0.0&lt;/info&gt;&lt;/application_info&gt;
 *   &lt;tests&gt;&lt;test name="TIME_SPY_PERFORMANCE" version="1.0" explicit="true"/&gt;&lt;/tests&gt;
 *   &lt;settings&gt;&lt;setting name="loop_count" kind="int"&gt;2&lt;/setting&gt;&lt;/settings&gt;
 *   &lt;workload_sets&gt;
 *     &lt;workload_set type="TIME_SPY_GT1"&gt;&lt;settings/&gt;
 *       &lt;workload type="TIME_SPY_GT1" demo="false"&gt;&lt;settings/&gt;
 *         &lt;result pass="0" status="OK"&gt;
 *           &lt;error_message/&gt;&lt;warning_message/&gt;&lt;checksum/&gt;
 *           &lt;primary_item result_type="TIME_SPY_GT1" value="60.5" deviation="0.2" status="OK"/&gt;
 *           &lt;secondary_item .../&gt;&lt;output type="CPU_INSTRUCTION_SET"&gt;AVX2&lt;/output&gt;
 *         &lt;/result&gt;
 *       &lt;/workload&gt;
 *     &lt;/workload_set&gt;
 *   &lt;/workload_sets&gt;
 *   &lt;scores&gt;&lt;score result_type="TIME_SPY_SCORE_P" pass="-1" value="5000.0"/&gt;&lt;/scores&gt;
 *   &lt;run_errors&gt;&lt;run_error status="ERROR"&gt;message&lt;/run_error&gt;&lt;/run_errors&gt;
 * &lt;/benchmark_run&gt;
 * </pre>
 * A setting's kind (bool, int, double, int_array, string) keeps its value type; without one, the
 * text of a known setting is read as a boolean, integer, number or "w,h" pair when it looks like
 * one. Settings of unknown names are kept as UNKNOWN settings with their raw names.
 */
public class JavaxDomResultXmlSerializerImpl {
    /**
     * Used only to warn about result types that are skipped on reading.
     */
    private static final Logger log = LoggerFactory.getLogger(JavaxDomResultXmlSerializerImpl.class);

    /**
     * Name of the root element; reading rejects any other root with IllegalArgumentException.
     */
    private static final String ROOT = "benchmark_run";

    public Document serialize(BenchmarkRunState state) {
        Document document = XmlUtil.newDocument(ROOT);
        Element root = XmlUtil.getRootElement(document);

        Element info = XmlUtil.addElement(root, "application_info");
        // Info items are written as text with their type's name, matching the valueOf used on the
        // way back.
        for (InfoItem item : state.getApplicationInfo().getInfoItems()) {
            text(XmlUtil.addElement(info, "info"), item.getValue()).setAttribute("type", item.getType().name());
        }
        Element tests = XmlUtil.addElement(root, "tests");
        for (BenchmarkTestInfoItem item : state.getBenchmarkTestInfoItems()) {
            Element test = XmlUtil.addElement(tests, "test");
            // Tests are named by Java constant name, the key that readTest looks up in TestDb.
            test.setAttribute("name", item.getTestAndPresetType().getJavaConstantName());
            // A missing test version leaves out the attribute, and reading turns the resulting
            // empty string back into null.
            if (item.getBenchmarkTestVersion() != null) {
                test.setAttribute("version", item.getBenchmarkTestVersion().getVersion().toString());
            }
            // explicit is always written, although reading defaults it to true when it is absent.
            test.setAttribute("explicit", Boolean.toString(item.isExplicit()));
        }
        // Run-level settings go directly under the root, and sets and workloads each get their own
        // settings element, so readSettings finds each level's settings as direct children.
        writeSettings(root, state.getSettings());
        Element sets = XmlUtil.addElement(root, "workload_sets");
        for (WorkloadSet set : state.getSets()) {
            Element setElement = XmlUtil.addElement(sets, "workload_set");
            setElement.setAttribute("type", set.getType().name());
            writeSettings(setElement, set.getSettings());
            for (Workload workload : set.getWorkloads()) {
                writeWorkload(setElement, workload);
            }
        }
        Element scores = XmlUtil.addElement(root, "scores");
        for (BenchmarkResult result : state.getResults()) {
            Element score = XmlUtil.addElement(scores, "score");
            score.setAttribute("result_type", result.getResultType().getJavaConstantName());
            score.setAttribute("pass", Integer.toString(result.getPassIndex()));
            // Double.toString gives the shortest text that parses back to the same double, so
            // scores round-trip exactly, e.g. 5000.0 reads back as 5000.0.
            score.setAttribute("value", Double.toString(result.getValue()));
        }
        Element errors = XmlUtil.addElement(root, "run_errors");
        for (BenchmarkRunError error : state.getRunErrors()) {
            // Each run error stores its message as text and its status name as an attribute.
            text(XmlUtil.addElement(errors, "run_error"), error.getMessage()).setAttribute("status", error.getStatus().name());
        }
        return document;
    }

    /**
     * Replaces the element's content with the given text and returns the element, so callers can
     * chain setAttribute.
     */
    private static Element text(Element element, String text) {
        element.setTextContent(text);
        return element;
    }

    private static void writeSettings(Element parent, ImmutableList<ConcreteSetting> settings) {
        Element settingsElement = XmlUtil.addElement(parent, "settings");
        for (ConcreteSetting setting : settings) {
            // The value is written in its string form, and the kind attribute added below tells
            // readSetting how to parse it back.
            Element element = text(XmlUtil.addElement(settingsElement, "setting"), setting.getStringValue());
            element.setAttribute("name", setting.getRawName());
            // kind is always written, so reading never falls back to guessKind for settings this
            // class wrote.
            element.setAttribute("kind", kindOf(setting.getValue()));
            // units appears only when it is non-empty; reading gets "" for a missing attribute, so
            // an empty unit still round-trips.
            if (!setting.getUnits().isEmpty()) {
                element.setAttribute("units", setting.getUnits());
            }
        }
    }

    /**
     * Maps a setting value to the kind name that readSetting switches on. Integer is tested before
     * Number, so an Integer becomes int and any other Number, such as Long or Double, becomes
     * double; anything unmatched, null included, becomes string.
     */
    private static String kindOf(Object value) {
        if (value instanceof Boolean) {
            return "bool";
        } else if (value instanceof Integer) {
            return "int";
        } else if (value instanceof Number) {
            return "double";
        } else if (value instanceof Integer[]) {
            return "int_array";
        }
        return "string";
    }

    private static void writeWorkload(Element setElement, Workload workload) {
        Element element = XmlUtil.addElement(setElement, "workload");
        element.setAttribute("type", workload.getType().name());
        element.setAttribute("demo", Boolean.toString(workload.isDemo()));
        // Only the workload's own settings are written, not ones it may inherit from its set or
        // the run.
        writeSettings(element, workload.getOwnSettings());
        for (WorkloadResult result : workload.getResults()) {
            // One result element per pass, holding its pass index and status name.
            Element resultElement = XmlUtil.addElement(element, "result");
            resultElement.setAttribute("pass", Integer.toString(result.getPassIndex()));
            resultElement.setAttribute("status", result.getStatus().name());
            // The three message elements are always written, possibly empty, and reading takes the
            // first of each, or "" when one is missing.
            text(XmlUtil.addElement(resultElement, "error_message"), result.getErrorMessage());
            text(XmlUtil.addElement(resultElement, "warning_message"), result.getWarningMessage());
            text(XmlUtil.addElement(resultElement, "checksum"), result.getChecksum());
            // A missing primary item leaves out primary_item, so reading never calls
            // setPrimaryResultItem for it.
            if (result.getPrimaryResultItem() != null) {
                writeItem(resultElement, "primary_item", result.getPrimaryResultItem());
            }
            for (WorkloadResultItem item : result.getSecondaryResultItems()) {
                writeItem(resultElement, "secondary_item", item);
            }
            for (WorkloadOutput output : result.getOutputs()) {
                text(XmlUtil.addElement(resultElement, "output"), output.getValue()).setAttribute("type", output.getType().name());
            }
        }
    }

    /**
     * Writes one result item under the given element name. Only a TypedWorkloadResultItem
     * contributes value, deviation, status and an optional unit; any other kind of item gets
     * result_type alone.
     */
    private static void writeItem(Element parent, String name, WorkloadResultItem item) {
        Element element = XmlUtil.addElement(parent, name);
        element.setAttribute("result_type", item.getResultType().getJavaConstantName());
        if (item instanceof TypedWorkloadResultItem) {
            TypedWorkloadResultItem typed = (TypedWorkloadResultItem) item;
            element.setAttribute("value", Double.toString(typed.getValue()));
            element.setAttribute("deviation", Double.toString(typed.getDeviation()));
            element.setAttribute("status", typed.getStatus().name());
            // unit is left out when null, and readItem turns a missing unit back into null.
            if (typed.getUnit() != null) {
                element.setAttribute("unit", typed.getUnit());
            }
        }
    }

    /**
     * Reads a run state without validating the document against a schema: every part is optional.
     * Throws IllegalArgumentException for a root other than benchmark_run, an unknown test name or
     * a malformed number.
     */
    public BenchmarkRunState deserializeDocumentInvalid(Document document) {
        Element root = document.getDocumentElement();
        // Only the root's tag name is checked; everything below it is optional and is read
        // leniently.
        if (!ROOT.equals(root.getTagName())) {
            throw new IllegalArgumentException("Not a run state: " + root.getTagName());
        }
        BenchmarkRunState state = new BenchmarkRunState();
        forEach(root, "application_info", "info", info -> state.getApplicationInfo().setInfo(
                new InfoItemImpl(InfoItemType.valueOf(info.getAttribute("type")), info.getTextContent())));
        forEach(root, "tests", "test", test -> state.addBenchmarkTestInfoItem(readTest(test)));
        // Run-level settings come only from settings elements that are direct children of the
        // root, not from those nested in sets or workloads.
        readSettings(root).forEach(state::setSetting);
        forEach(root, "workload_sets", "workload_set", setElement -> {
            WorkloadSet set = new WorkloadSet(WorkloadType.valueOf(setElement.getAttribute("type")));
            readSettings(setElement).forEach(set::setSetting);
            // Workloads are read in document order and added to the set before the set itself is
            // added to the state.
            for (Element workloadElement : children(setElement, "workload")) {
                set.addWorkload(readWorkload(workloadElement));
            }
            state.addSet(set);
        });
        // Scores are collected first and handed over in a single setResults call; scores with
        // unknown result types are left out.
        List<BenchmarkResult> results = new ArrayList<>();
        forEach(root, "scores", "score", score -> {
            ResultType type = resultType(score.getAttribute("result_type"));
            if (type != null) {
                // pass and value must be numeric; an empty or malformed attribute throws
                // NumberFormatException, which is an IllegalArgumentException.
                results.add(new BenchmarkResult(type, Integer.parseInt(score.getAttribute("pass")),
                        Double.parseDouble(score.getAttribute("value"))));
            }
        });
        state.setResults(results);
        forEach(root, "run_errors", "run_error", error -> state.addRunError(
                new BenchmarkRunError(Status.valueOf(error.getAttribute("status")), error.getTextContent())));
        return state;
    }

    /**
     * Looks a test up by its Java constant name; on a miss it loads every benchmark test into
     * TestDb and tries once more before throwing IllegalArgumentException. A missing explicit
     * attribute counts as true, and a missing or empty version becomes null, so <test name="X"/>
     * gives an explicit test with no version.
     */
    private static BenchmarkTestInfoItem readTest(Element test) {
        String name = test.getAttribute("name");
        TestAndPresetType type = TestDb.getTestByJavaConstantName(name);
        if (type == null) {
            TestDb.loadAllBenchmarkTests();
            type = TestDb.getTestByJavaConstantName(name);
        }
        if (type == null) {
            throw new IllegalArgumentException("Unknown test " + name);
        }
        String version = test.getAttribute("version");
        boolean explicit = !test.hasAttribute("explicit") || Boolean.parseBoolean(test.getAttribute("explicit"));
        return new BenchmarkTestInfoItem(type, version.isEmpty() ? null : new BenchmarkTestVersion(new Version(version)), explicit);
    }

    /**
     * Returns null for a name TestDb does not know, after logging a warning, and callers then drop
     * that score or item.
     */
    private static ResultType resultType(String name) {
        ResultType type = TestDb.findResultTypeByJavaConstantName(name);
        if (type == null) {
            log.warn("Skipping result of unknown type {}", name);
        }
        return type;
    }

    private static Workload readWorkload(Element element) {
        Workload workload = new Workload(WorkloadType.valueOf(element.getAttribute("type")),
                Boolean.parseBoolean(element.getAttribute("demo")));
        readSettings(element).forEach(workload::setSetting);
        for (Element resultElement : children(element, "result")) {
            WorkloadResult result = new WorkloadResult(Integer.parseInt(resultElement.getAttribute("pass")),
                    Status.valueOf(resultElement.getAttribute("status")));
            result.setErrorMessage(childText(resultElement, "error_message"));
            result.setWarningMessage(childText(resultElement, "warning_message"));
            result.setChecksum(childText(resultElement, "checksum"));
            // Each primary_item replaces the previous one, so the last one wins, and one with an
            // unknown result type passes null.
            for (Element item : children(resultElement, "primary_item")) {
                result.setPrimaryResultItem(readItem(item));
            }
            // Secondary items with unknown result types are dropped rather than stored as null.
            for (Element item : children(resultElement, "secondary_item")) {
                WorkloadResultItem secondary = readItem(item);
                if (secondary != null) {
                    result.addSecondaryResultItem(secondary);
                }
            }
            // Outputs are gathered into an immutable list and set once, after all output elements
            // have been read.
            ImmutableList.Builder<WorkloadOutput> outputs = ImmutableList.builder();
            for (Element output : children(resultElement, "output")) {
                outputs.add(new WorkloadOutput(OutputItemType.valueOf(output.getAttribute("type")), output.getTextContent()));
            }
            result.setOutputs(outputs.build());
            workload.addResult(result);
        }
        return workload;
    }

    /**
     * Builds a TypedWorkloadResultItem from the attributes that serialize writes; value and
     * deviation must parse as doubles, and a missing unit becomes null rather than "".
     */
    private static WorkloadResultItem readItem(Element element) {
        ResultType type = resultType(element.getAttribute("result_type"));
        if (type == null) {
            return null;
        }
        return new TypedWorkloadResultItem(type,
                Double.parseDouble(element.getAttribute("value")),
                Double.parseDouble(element.getAttribute("deviation")),
                Status.valueOf(element.getAttribute("status")),
                element.hasAttribute("unit") ? element.getAttribute("unit") : null);
    }

    /**
     * Gathers setting elements from every settings element directly under parent, in document
     * order, so repeated settings blocks merge into one list.
     */
    private static List<ConcreteSetting> readSettings(Element parent) {
        List<ConcreteSetting> settings = new ArrayList<>();
        for (Element settingsElement : children(parent, "settings")) {
            for (Element element : children(settingsElement, "setting")) {
                settings.add(readSetting(element));
            }
        }
        return settings;
    }

    /**
     * Parses one setting according to its kind attribute, or by the kind guessed from its name and
     * trimmed text when the attribute is absent. Numbers, booleans and arrays are parsed from the
     * trimmed text, while strings keep the text exactly, whitespace included.
     */
    private static ConcreteSetting readSetting(Element element) {
        String name = element.getAttribute("name");
        String text = element.getTextContent();
        String kind = element.hasAttribute("kind") ? element.getAttribute("kind") : guessKind(name, text.trim());
        Object value;
        switch (kind) {
            case "bool":
                // Boolean.parseBoolean never throws: any text other than "true", in any case,
                // gives false.
                value = Boolean.parseBoolean(text.trim());
                break;
            case "int":
                // A non-integer or out-of-range text throws NumberFormatException here.
                value = Integer.parseInt(text.trim());
                break;
            case "double":
                value = Double.parseDouble(text.trim());
                break;
            case "int_array":
                // An empty text gives an empty list; otherwise each comma-separated part is
                // trimmed and parsed, e.g. "1920, 1080" gives [1920, 1080].
                value = text.trim().isEmpty() ? ImmutableList.of()
                        : Arrays.stream(text.trim().split(",")).map(part -> Integer.valueOf(part.trim())).collect(ImmutableList.toImmutableList());
                break;
            default:
                value = text;
                break;
        }
        // The setting is built through the shared Jackson mapper from a map with the properties
        // rawName, value and units; a missing units attribute gives "".
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("rawName", name);
        json.put("value", value);
        json.put("units", element.getAttribute("units"));
        return JsonUtil.getCommonMapper().convertValue(json, ConcreteSetting.class);
    }

    /**
     * Picks a kind for a setting written without one. A name that the ConcreteSetting constructor
     * maps to UNKNOWN always stays a string. Otherwise the checks run in order: "true" or "false"
     * is bool; up to nine digits with an optional minus is int, which stays within int range
     * (999999999 < 2147483647); digits, a point and digits is double, so "2.5" is double but "2."
     * and "1e5" stay strings; two unsigned numbers of up to nine digits around a comma, such as
     * "1920,1080", is int_array.
     */
    private static String guessKind(String rawName, String text) {
        if (new ConcreteSetting(rawName, text).getType() == SettingType.UNKNOWN) {
            return "string";
        } else if (text.equals("true") || text.equals("false")) {
            return "bool";
        } else if (text.matches("-?\\d{1,9}")) {
            return "int";
        } else if (text.matches("-?\\d+\\.\\d+")) {
            return "double";
        } else if (text.matches("\\d{1,9}\\s*,\\s*\\d{1,9}")) {
            return "int_array";
        }
        return "string";
    }

    /**
     * Runs action on every itemName child of every listName child of root, in document order; a
     * missing list element means no calls, and repeated list elements are all visited.
     */
    private static void forEach(Element root, String listName, String itemName, Consumer<Element> action) {
        for (Element list : children(root, listName)) {
            for (Element item : children(list, itemName)) {
                action.accept(item);
            }
        }
    }

    /**
     * Collects only direct element children with exactly this tag name, unlike
     * getElementsByTagName, which would also return nested descendants, such as the workloads'
     * settings when searching under a set.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(((Element) node).getTagName())) {
                children.add((Element) node);
            }
        }
        return children;
    }

    /**
     * Returns the text of the first child with the given name, or "" when there is none.
     */
    private static String childText(Element parent, String name) {
        List<Element> children = children(parent, name);
        return children.isEmpty() ? "" : children.get(0).getTextContent();
    }
}
