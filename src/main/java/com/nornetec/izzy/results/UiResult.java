/*
 * Builds a display-ready summary of one benchmark run: the test type, a version label, the scores
 * and the list of settings to show. The five-argument constructor first turns the run's concrete
 * settings into setting templates, then tries to re-evaluate the test's score formulas over the
 * run state and raw monitoring data. Setting templates come from the preset template of the
 * matching DLC-provided test and are filtered by group, visibility and whether the run holds a
 * value. A screen-resolution entry is built from whichever resolution settings the run carries.
 * Each shown template is a new template that carries the run's actual value.
 */
package com.nornetec.izzy.results;

import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.scores.EvaluationMode;
import com.nornetec.arielle.model.scores.ScoreEvaluator;
import com.nornetec.arielle.model.scores.VirtualMachineState;
import com.nornetec.arielle.model.structure.BenchmarkTest;
import com.nornetec.arielle.model.structure.ChangeBehaviour;
import com.nornetec.arielle.model.structure.PresetTemplate;
import com.nornetec.arielle.model.structure.SelectableValue;
import com.nornetec.arielle.model.structure.SettingClassifier;
import com.nornetec.arielle.model.structure.SettingTemplate;
import com.nornetec.arielle.model.structure.TextValue;
import com.nornetec.arielle.model.structure.ValuePrototype;
import com.nornetec.arielle.model.structure.ValueSet;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.BenchmarkTestKey;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.productdb.DlcDefinition;
import com.nornetec.arielle.productdb.DlcProvidedBenchmarkTest;
import com.nornetec.arielle.productdb.ScoreFormulas;
import com.nornetec.izzy.results.systeminfo.DisplayResolution;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain holder with a no-argument constructor and setters, plus constructors that compute the
 * fields from a finished run.
 */
public class UiResult {

    private final static Logger log = LoggerFactory.getLogger(UiResult.class);

    private TestAndPresetType testName;
    /**
     * Set by the constructor to "v" followed by the version's string form.
     */
    private String testVersion;
    private BenchmarkScore scores;
    private String device;
    /**
     * Ordered as built by getSettingTemplates: general options, then resolution, then the pass
     * limit, then rendering-quality entries.
     */
    private ImmutableList<SettingTemplate> settings;

    public UiResult(){

    }

    public UiResult(BenchmarkRunState runState, Product product, Version applicationVersion, BenchmarkTestInfoItem test){
        // Passes an empty monitoring map, so formulas are evaluated from the run state alone.
        this(runState, product, applicationVersion, test, new ImmutableMap.Builder<String, ImmutableList<Double>>().build());
    }

    public UiResult(BenchmarkRunState runState, Product product, Version applicationVersion, BenchmarkTestInfoItem test, ImmutableMap<String, ImmutableList<Double>> rawMonitoringData){

        testName = test.getTestAndPresetType();
        Version version = test.getBenchmarkTestVersion().getVersion();
        testVersion = "v" + version;

        // Failures here are logged inside the call and yield an empty list, so construction
        // continues.
        settings = getSettingTemplatesFromRunState(test.getTestAndPresetType(), runState.getSettingsFromWorkloads(), product, applicationVersion);

        final ImmutableList.Builder<VirtualMachineState> virtualMachineStates = ImmutableList.builder();

        // Any exception, such as missing formulas or a failed evaluation, is only logged at trace
        // level; addAll is then never reached and the score is built from an empty list of machine
        // states.
        try {
            final ClasspathBenchmarkTestDefRepository testDefRepository = new ClasspathBenchmarkTestDefRepository();
            // Formulas are looked up by product, application version and the test type set just
            // above, so testName must be assigned first.
            final ScoreFormulas formulas = testDefRepository.findScoreFormulas(new BenchmarkTestKey(product, applicationVersion, testName));
            final ScoreEvaluator evaluator = new ScoreEvaluator(EvaluationMode.STRICT);
            virtualMachineStates.addAll(evaluator.evaluate(runState, testDefRepository.getClass(),
                    formulas.getPassFormula(), formulas.getWholeRunFormulas(), rawMonitoringData));
        } catch (Exception e){
            log.trace("failed to recalculate scores", e);
        }

        scores = new BenchmarkScore(runState, testName, virtualMachineStates.build());
    }

    public TestAndPresetType getTestName() {
        return testName;
    }

    public void setTestName(TestAndPresetType testName) {
        this.testName = testName;
    }

    public String getTestVersion() {
        return testVersion;
    }

    public void setTestVersion(String testVersion) {
        this.testVersion = testVersion;
    }

    public BenchmarkScore getScores() {
        return scores;
    }

    public void setScores(BenchmarkScore scores) {
        this.scores = scores;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getDevice() {
        return device;
    }

    public ImmutableList<SettingTemplate> getSettings() {
        return settings;
    }

    /**
     * Scans every DLC definition for the product version and, for each provided test whose type
     * matches, rebuilds the list; if several match, the last one wins because each match
     * overwrites the result. Returns an empty list when definitions are null, nothing matches or
     * any step throws.
     */
    public ImmutableList<SettingTemplate> getSettingTemplatesFromRunState(TestAndPresetType testAndPresetType, List<ConcreteSetting> sourceSettings, Product product, Version version) {

        ImmutableList<SettingTemplate> settings = ImmutableList.of();

        try {
            final ClasspathBenchmarkTestDefRepository testDefRepository = new ClasspathBenchmarkTestDefRepository();
            ImmutableList<DlcDefinition> dlcDefinitions = testDefRepository.findDlcDefinitions(new ProductVersionKey(product, version));

            if (dlcDefinitions != null) {
                for (DlcDefinition dlcDefinition : dlcDefinitions) {
                    for (DlcProvidedBenchmarkTest benchmarkTest : dlcDefinition.getProvidedBenchmarkTests()) {
                        if(benchmarkTest.getBenchmarkTest() == testAndPresetType) {
                            settings = getSettingTemplates(benchmarkTest, sourceSettings, product, version);
                        }
                    }
                }
            }
        } catch (Exception e){
            log.trace("could not gather custom settings", e);
        }

        return settings;
    }

    /**
     * Returns entries in four sections, each following the preset's order index: accepted option
     * groups, one synthesized resolution entry, the pass limit, then rendering-quality settings.
     * Only templates the run has a concrete value for are included.
     */
    public ImmutableList<SettingTemplate> getSettingTemplates(DlcProvidedBenchmarkTest benchmarkTest, List<ConcreteSetting> sourceSettings, Product product, Version version){

        ClasspathBenchmarkTestDefRepository repository = new ClasspathBenchmarkTestDefRepository();
        BenchmarkTest test = repository.get(new BenchmarkTestKey(new ProductVersionKey(product, version), benchmarkTest.getBenchmarkTest()));
        TestAndPresetType testAndPresetType = benchmarkTest.getBenchmarkTest();
        PresetTemplate presetTemplate = test.getPresetTemplate(testAndPresetType);

        ImmutableList.Builder<SettingTemplate> builder = ImmutableList.builder();

        List<SettingTemplate> allForPlatform = new ArrayList<>();
        allForPlatform.addAll(presetTemplate.getSettings());
        // Sorted ascending by order index so that every section below lists settings in the same
        // order.
        allForPlatform.sort((a,b) -> a.getOrderIndex() - b.getOrderIndex());

        ImmutableSet<String> acceptedSettingGroups = ImmutableSet.of("options", "custom_options", "servermark_clients", "servermark_server_connection");

        // Tests of the FARANDOLE family skip the general options section entirely.
        if (testAndPresetType.getBenchmarkTestFamily() != BenchmarkTestFamily.FARANDOLE) {
            for (SettingTemplate st : allForPlatform) {
                ConcreteSetting realSetting = getSetting(st.getType(), sourceSettings);
                // Screen width and height are left out here because they are reported together as
                // the single resolution entry.
                if (realSetting != null && !st.isHidden() && st.getGroup() != null && acceptedSettingGroups.contains(st.getGroup()) && !isResolutionSetting(st.getType())) {
                    builder.add(createSettingTemplate(st, realSetting));
                }
            }
        }

        // Precedence: screen width and height first; a zero width falls back to the rendering
        // width; then a VR or plain rendering resolution pair overrides both. A missing setting
        // reads as 0.
        int width = getResolutionFromSetting(getSetting(SettingType.SCREEN_WIDTH, sourceSettings));
        int height = getResolutionFromSetting(getSetting(SettingType.SCREEN_HEIGHT, sourceSettings));
        if (width == 0) {
            // Only the rendering width is known; assume a 16:9 aspect ratio
            width = getResolutionFromSetting(getSetting(SettingType.RENDERING_RESOLUTION_WIDTH, sourceSettings));
            // Scaled before the integer division truncates: 1920 gives 1080, and 1366 gives 768.
            height = width * 9 / 16;
        }
        // The VR pair wins over the plain rendering pair; index 0 is taken as width and index 1 as
        // height.
        if (getSetting(SettingType.VR_RENDERING_RESOLUTION, sourceSettings) != null) {
            ConcreteSetting resolution = getSetting(SettingType.VR_RENDERING_RESOLUTION, sourceSettings);
            Integer[] intArr = resolution.getIntegerArrayValue();
            width = intArr[0];
            height = intArr[1];
        }
        else if (getSetting(SettingType.RENDERING_RESOLUTION, sourceSettings) != null) {
            ConcreteSetting resolution = getSetting(SettingType.RENDERING_RESOLUTION, sourceSettings);
            Integer[] intArr = resolution.getIntegerArrayValue();
            width = intArr[0];
            height = intArr[1];
        }

        DisplayResolution currentResolution = new DisplayResolution(width, height);

        // Skips the resolution entry when either side is 0, for example when the run has none of
        // the resolution settings.
        if(currentResolution.getWidth() != 0 && currentResolution.getHeight() != 0){
            final String resolutionValue = currentResolution.toJson();
            // The only selectable value is the JSON form, labelled with the display string, and
            // the entry sits in the rendering_quality group at order 0.
            SettingTemplate resolutionSetting = new SettingTemplate(SettingClassifier.USER_EDITABLE_REGULAR, SettingType.UI_SETTING_SCREEN_RESOLUTION, new TextValue(resolutionValue, false, ImmutableList.of(new SelectableValue(resolutionValue, null, currentResolution.toFlairString()))), ChangeBehaviour.NO_BEHAVIOUR, false, "rendering_quality", 0, null, null, false);

            builder.add(resolutionSetting);
        }

        // The two VDI server families get no pass-limit entry.
        if ((testAndPresetType.getBenchmarkTestFamily() != BenchmarkTestFamily.SERVERMARK_VDI_VMWARE_BENCHMARK) && (testAndPresetType.getBenchmarkTestFamily() != BenchmarkTestFamily.SERVERMARK_VDI_UNIVERSAL_BENCHMARK)) {
            for (SettingTemplate st : allForPlatform) {
                ConcreteSetting realSetting = getSetting(st.getType(), sourceSettings);
                if (realSetting != null) {
                    // Only LIMIT_PASSING is added here, without the hidden or group checks used by
                    // the other sections.
                    if (realSetting.getType() == SettingType.LIMIT_PASSING) {
                        builder.add(createSettingTemplate(st, realSetting));
                    }
                }
            }
        }

        // Rendering-quality settings come last, after the resolution entry that shares their
        // group.
        for(SettingTemplate st : allForPlatform) {
            ConcreteSetting realSetting = getSetting(st.getType(), sourceSettings);
            if(realSetting != null && !st.isHidden() && st.getGroup() != null && st.getGroup().equals("rendering_quality") && !isResolutionSetting(st.getType())) {
                builder.add(createSettingTemplate(st, realSetting));
            }
        }

        return builder.build();
    }

    private boolean isResolutionSetting(SettingType type) {
        return type == SettingType.SCREEN_HEIGHT || type == SettingType.SCREEN_WIDTH;
    }

    /**
     * Stores the run's value in the template's value set: as a number when it parses and the
     * prototype is numeric, otherwise as a string. The new template always uses NO_BEHAVIOUR and
     * keeps the original's group, order index, variant and validator.
     */
    private SettingTemplate createSettingTemplate(SettingTemplate st, ConcreteSetting realSetting){

        ValueSet newValueSet = st.getValueSet();

        Object numberValue = getNumberValue(st.getValuePrototype(), realSetting.getStringValue());

        if (numberValue != null) {
            // Saturation is scaled by 100 for display; for a float prototype a stored 0.75 becomes
            // 75.0.
            if (realSetting.getType() == SettingType.COLOR_SATURATION) {
                newValueSet.trySet((double)numberValue * 100);
            } else {
                newValueSet.trySet(numberValue);
            }
        } else {
            newValueSet.trySetString(realSetting.getStringValue());
        }

        SettingTemplate template = new SettingTemplate(st.getSettingClassifier(), st.getType(), newValueSet, ChangeBehaviour.NO_BEHAVIOUR, false, st.getGroup(), st.getOrderIndex(), st.getVariant(), st.getValidator(), false);

        // Units are overridden only when the run supplies a non-empty string; otherwise the
        // template keeps whatever it had.
        if (realSetting.getUnits().length() > 0) {
            template.setUnits(realSetting.getUnits());
        }

        return template;
    }

    /**
     * Tries an integer parse, then a double parse, and converts the number to the prototype's
     * type: "2.7" with an INTEGER prototype gives 2 through intValue truncation, and "42" with
     * FLOAT gives 42.0. Returns null for text that is not a number, for a null string and for any
     * other prototype, so the caller stores the raw string.
     */
    private Object getNumberValue(ValuePrototype valuePrototype, String settingString) {

        Number number = null;

        try {
            number = Integer.parseInt(settingString);
        } catch (Exception e) {
            try {
                number = Double.parseDouble(settingString);
            } catch (Exception e1) {
            }
        }

        if (number != null) {
            // Prototypes other than INTEGER and FLOAT match no case and fall through to the null
            // return.
            switch (valuePrototype) {
                case INTEGER:
                    return number.intValue();
                case FLOAT:
                    return number.doubleValue();
            }
        }

        return null;
    }

    /**
     * A missing setting reads as 0, which the caller treats as "unknown" and which triggers the
     * fallback resolutions.
     */
    private int getResolutionFromSetting(ConcreteSetting setting) {
        return (setting != null ? setting.getIntValue() : 0);
    }

    /**
     * Linear scan that returns the first setting of the given type, or null when the run has none.
     */
    private ConcreteSetting getSetting(SettingType type, List<ConcreteSetting> sourceSettings) {
        for (ConcreteSetting cs : sourceSettings) {
            if (cs.getType() == type) {
                return cs;
            }
        }
        return null;
    }
}
