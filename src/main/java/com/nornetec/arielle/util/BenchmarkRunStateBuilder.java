/*
 * Fills a partly specified run state from the test definitions in a
 * ClasspathBenchmarkTestDefRepository, keyed by the product from EnvironmentParameters and the
 * application version recorded in the state. For each test it sets a missing test version. It then
 * either builds workload sets from the test's preset or, when the state already has sets, adds
 * missing template settings to the workloads that are there. Workload settings take preset values
 * by setting type through withPresetValue, and relative launch binaries are resolved under the DLC
 * folder that dlcName finds for the test. The state is changed in place and returned.
 */
package com.nornetec.arielle.util;

import com.nornetec.arielle.license.model.LicenseType;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.InfoItem;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadSet;
import com.nornetec.arielle.model.structure.BenchmarkTest;
import com.nornetec.arielle.model.structure.PresetTemplate;
import com.nornetec.arielle.model.structure.SettingTemplate;
import com.nornetec.arielle.model.structure.WorkloadSetTemplate;
import com.nornetec.arielle.model.structure.WorkloadTemplate;
import com.nornetec.arielle.model.types.BenchmarkTestKey;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.productdb.DlcDefinition;

import java.io.File;
import java.util.function.Predicate;

/**
 * Completes a run state from the test definitions.
 */
public final class BenchmarkRunStateBuilder {

    /**
     * Facts about the machine a run is built for. Only the DLC folder and the product change the
     * run built here.
     */
    public static final class EnvironmentParameters {
        /**
         * Root folder of the installation; DLC folders are resolved under its dlc subfolder.
         */
        private final String chopsPath;
        /**
         * Product half of the ProductVersionKey used to look up test definitions.
         */
        private final Product product;

        private EnvironmentParameters(String chopsPath, Product product) {
            this.chopsPath = chopsPath;
            this.product = product;
        }

        public String getChopsPath() {
            return chopsPath;
        }

        public Product getProduct() {
            return product;
        }
    }

    private BenchmarkRunStateBuilder() {
    }

    public static EnvironmentParameters createEnvironmentParameters(int processorCount, String chopsPath, LicenseType licenseType,
            int usableDx12Memory, int displayWidth, int displayHeight, boolean isHaswell, Product product) {
        return new EnvironmentParameters(chopsPath, product);
    }

    /**
     * Fills in what the state lacks for its tests, from their definitions at the application version
     * the state records (APPLICATION_VERSION; IllegalStateException without it):
     * <ul>
     * <li>each test's version;</li>
     * <li>when the state has no workload sets, the sets of each test's preset, holding the workloads
     * the filter accepts (sets left empty are dropped); a set gets the test's settings, a workload
     * its template settings with the preset's setting values of the same types;</li>
     * <li>when it has sets, each workload gets the template settings it lacks;</li>
     * <li>a relative launch binary is resolved against the folder of the DLC that provides the
     * test, under the environment's chops path (DLCs install into its dlc folder).</li>
     * </ul>
     * Run-level settings are left as they are; they override the workloads' own. Returns the state.
     */
    public static BenchmarkRunState complementBenchmarkRunState(BenchmarkRunState state, ClasspathBenchmarkTestDefRepository repository,
            Predicate<WorkloadType> workloadFilter, Version.Bitness bitness, EnvironmentParameters environment) {
        InfoItem versionItem = state.getApplicationInfo().getInfoItem(InfoItemType.APPLICATION_VERSION);
        if (versionItem == null) {
            throw new IllegalStateException("run state has no application version");
        }
        ProductVersionKey productVersion = new ProductVersionKey(environment.getProduct(), new Version(versionItem.getValue()));
        // Decided once before the loop, so sets built for the first test do not switch later tests
        // to complementing; the preset sets of all tests are added side by side.
        boolean buildSets = state.getSets().isEmpty();
        for (BenchmarkTestInfoItem item : state.getBenchmarkTestInfoItems()) {
            TestAndPresetType test = item.getTestAndPresetType();
            // The definition is looked up by product, application version and test.
            BenchmarkTest definition = repository.get(new BenchmarkTestKey(productVersion, test));
            if (item.getBenchmarkTestVersion() == null) {
                item.setBenchmarkTestVersion(new BenchmarkTestVersion(definition.getVersion()));
            }
            PresetTemplate preset = definition.getPresetTemplate(test);
            // Computed for every test before either branch, so a test that no DLC provides throws
            // IllegalArgumentException from dlcName even when no workload uses a launch binary.
            // For example, chops path /opt/chops and DLC name ts give /opt/chops/dlc/ts.
            File dlcFolder = new File(environment.getChopsPath(), "dlc/" + dlcName(repository, productVersion, test));
            if (buildSets) {
                for (WorkloadSetTemplate setTemplate : preset.getWorkloadSets()) {
                    WorkloadSet set = new WorkloadSet(setTemplate.getType());
                    // Every set built for the test receives the test definition's settings, not
                    // the preset's.
                    definition.getSettings().forEach(set::setSetting);
                    for (WorkloadTemplate template : setTemplate.getWorkloads()) {
                        // Workloads the filter rejects are never created, and a set left with none
                        // is not added.
                        if (workloadFilter.test(template.getType())) {
                            // Workloads built here are always non-demo.
                            Workload workload = new Workload(template.getType(), false);
                            complementWorkload(workload, template, preset, dlcFolder);
                            set.addWorkload(workload);
                        }
                    }
                    if (!set.getWorkloads().isEmpty()) {
                        state.addSet(set);
                    }
                }
            } else {
                // Every workload in the state is matched against every template of this test's
                // preset by type, so a workload whose type appears in several tests is
                // complemented once per match; later matches add only settings that are still
                // missing by raw name.
                for (Workload workload : state.getAllWorkloads()) {
                    for (WorkloadSetTemplate setTemplate : preset.getWorkloadSets()) {
                        for (WorkloadTemplate template : setTemplate.getWorkloads()) {
                            if (template.getType() == workload.getType()) {
                                complementWorkload(workload, template, preset, dlcFolder);
                            }
                        }
                    }
                }
            }
        }
        return state;
    }

    /**
     * Returns the name of the first DLC, in the repository's order, defined for the product
     * version whose test list contains the test, and throws IllegalArgumentException when none
     * does.
     */
    private static String dlcName(ClasspathBenchmarkTestDefRepository repository, ProductVersionKey productVersion, TestAndPresetType test) {
        for (DlcDefinition dlc : repository.findDlcDefinitions(productVersion)) {
            if (dlc.getBenchmarkTests().contains(test)) {
                return dlc.getDlcName();
            }
        }
        throw new IllegalArgumentException("No DLC provides " + test);
    }

    /**
     * Adds the template's settings the workload lacks, each with the preset's value of that type
     * when the preset has one, and resolves a relative launch binary.
     */
    private static void complementWorkload(Workload workload, WorkloadTemplate template, PresetTemplate preset, File dlcFolder) {
        for (ConcreteSetting setting : template.getSettings()) {
            // Presence is decided by raw name, so a workload setting with the same name keeps its
            // value even when the template or preset holds a different one.
            if (workload.getOwnSettings().stream().noneMatch(own -> own.getRawName().equals(setting.getRawName()))) {
                workload.setSetting(withPresetValue(setting, preset));
            }
        }
        ConcreteSetting launchBinary = workload.getSettingByType(SettingType.LAUNCH_BINARY);
        // An absolute path is kept; a relative one such as bin/run.exe becomes
        // dlcFolder/bin/run.exe, using the platform's separator.
        if (launchBinary != null && !new File(launchBinary.getStringValue()).isAbsolute()) {
            workload.setSetting(new ConcreteSetting(SettingType.LAUNCH_BINARY,
                    new File(dlcFolder, launchBinary.getStringValue()).getPath()));
        }
    }

    /**
     * Returns a new setting carrying the value of the first preset setting of the same type, or
     * the setting itself when none matches; UNKNOWN settings are never matched. Booleans, integers
     * and two-element Integer arrays keep their types, the array as a pair; any other value,
     * including a longer array, is passed as the template's string value.
     */
    private static ConcreteSetting withPresetValue(ConcreteSetting setting, PresetTemplate preset) {
        for (SettingTemplate template : preset.getSettings()) {
            if (template.getType() == setting.getType() && setting.getType() != SettingType.UNKNOWN) {
                Object value = template.getValue();
                if (value instanceof Boolean) {
                    return new ConcreteSetting(setting.getType(), (Boolean) value);
                } else if (value instanceof Integer) {
                    return new ConcreteSetting(setting.getType(), (Integer) value);
                } else if (value instanceof Integer[] && ((Integer[]) value).length == 2) {
                    Integer[] pair = (Integer[]) value;
                    return new ConcreteSetting(setting.getType(), pair[0], pair[1]);
                }
                return new ConcreteSetting(setting.getType(), template.getStringValue());
            }
        }
        return setting;
    }
}
