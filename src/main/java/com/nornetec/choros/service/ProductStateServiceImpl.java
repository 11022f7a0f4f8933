/*
 * Builds the state of every benchmark test the product offers, and the settings for one test. DLC
 * definitions are loaded once from the classpath and cached. For each provided test, the install
 * state and versions come from a ChopsState and, in Steam installations, from steamService. The
 * test's flags are checked against the license level and the detected hardware and OS, which
 * yields a problem list and a runnable verdict. One regular test is marked recommended, together
 * with its matching stress test, and the results are wrapped in a ProductState. The cached
 * definitions and an optional license override are the shared state; getProductState and
 * getDlcDefinitions are synchronized on the instance.
 */
package com.nornetec.choros.service;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.structure.BenchmarkTest;
import com.nornetec.arielle.model.structure.ChangeBehaviour;
import com.nornetec.arielle.model.structure.CuratedSettings;
import com.nornetec.arielle.model.structure.PresetTemplate;
import com.nornetec.arielle.model.structure.SelectableValue;
import com.nornetec.arielle.model.structure.SettingClassifier;
import com.nornetec.arielle.model.structure.SettingTemplate;
import com.nornetec.arielle.model.structure.TextValue;
import com.nornetec.arielle.model.structure.WorkloadSetTemplate;
import com.nornetec.arielle.model.structure.WorkloadTemplate;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdbloaders.AllTestAndPresetTypes;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.BenchmarkTestKey;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.productdb.DlcDefinition;
import com.nornetec.arielle.productdb.DlcProvidedBenchmarkTest;
import com.nornetec.arielle.productdb.DlcProvidedTestFlag;
import com.nornetec.chops.clientmodel.ChopsState;
import com.nornetec.chops.clientmodel.InstallState;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.nornetec.choros.model.dxinfo.DxInfo;
import com.nornetec.choros.model.state.BenchmarkProblem;
import com.nornetec.choros.model.state.BenchmarkProblemSeverity;
import com.nornetec.choros.model.state.BenchmarkTestState;
import com.nornetec.choros.model.state.ProductState;
import com.nornetec.choros.model.state.ProductStateProblem;
import com.nornetec.choros.model.type.LicenseType;
import com.nornetec.choros.steam.service.SteamService;
import com.nornetec.choros.util.ApplicationData;
import com.nornetec.choros.util.RegistryUtil;
import com.nornetec.izzy.results.systeminfo.CentralProcessingUnit;
import com.nornetec.izzy.results.systeminfo.D3dFeatureLevel;
import com.nornetec.izzy.results.systeminfo.DisplayDevice;
import com.nornetec.izzy.results.systeminfo.DisplayResolution;
import com.nornetec.izzy.results.systeminfo.GraphicsProcessingUnit;
import com.nornetec.izzy.results.systeminfo.InstructionSet;
import com.nornetec.izzy.results.systeminfo.Memory;
import com.nornetec.izzy.results.systeminfo.SystemInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.sun.management.OperatingSystemMXBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProductStateServiceImpl implements ProductStateService {
    /**
     * Multiplier that turns the gigabyte counts carried by RAM and VRAM flags into the megabyte
     * figures compared against memory sizes. A flag amount of 2.0 becomes (int) (990 * 2.0) = 1980
     * MB, and any fraction is truncated by the int cast.
     */
    public static final int GB = 990;
    private static final Logger logger = LoggerFactory.getLogger(ProductStateServiceImpl.class);
    /**
     * Null until getDlcDefinitions first runs, then filled once and never reloaded, so the product
     * and version read at that first call stay in force for the life of the bean.
     */
    private ImmutableList<DlcDefinition> dlcDefinitions;

    /**
     * When present, this replaces the per-test license type from licenseKeyService in every
     * license check; empty means the service decides.
     */
    private Optional<LicenseType> overrideLicenseType = Optional.empty();
    @Autowired
    private SystemInfoService systemInfoService;
    @Autowired
    private LicenseKeyService licenseKeyService;

    /**
     * Stays null when the no-argument constructor is used; both places that read it check for null
     * first.
     */
    private SteamService steamService;

    /**
     * Leaves steamService null, so install states and versions then come from chopsState alone.
     */
    public ProductStateServiceImpl() {

    }

    /**
     * Spring injects SteamService here; the two field-injected services are set only after
     * construction, so they cannot be used inside a constructor.
     */
    @Autowired
    public ProductStateServiceImpl(SteamService steamService) {
        this.steamService = steamService;
    }

    /**
     * The change is applied only while the overall license is DEVELOPER; under any other license
     * the call is ignored and an override set earlier stays. Passing null clears the override.
     */
    @Override
    public void setOverrideLicenseType(LicenseType licenseType) {
        if (licenseKeyService.getOverallLicenseType() == LicenseType.DEVELOPER) {
            overrideLicenseType = licenseType == null ? Optional.empty() : Optional.of(licenseType);
        }
    }

    /**
     * Synchronized on the instance, as getDlcDefinitions is, so only one state build runs at a
     * time. A null chopsState yields the initial state, whose problem list is always empty even
     * without DX info; otherwise DX_INFO_MISSING is recorded when the system service reports
     * NO_DX_INFO.
     */
    @Override
    public synchronized ProductState getProductState(ChopsState chopsState) {
        ProductState productState;
        DxInfo dxInfo = systemInfoService.getInitialDxInfo();
        if (chopsState == null) {
            productState = getInitialProductState(dxInfo);
        } else {
            ImmutableList.Builder<ProductStateProblem> problems = ImmutableList.builder();
            if (dxInfo == DxInfo.NO_DX_INFO) {
                problems.add(ProductStateProblem.DX_INFO_MISSING);
            }
            ImmutableList<BenchmarkTestState> states = getBenchmarkTestStates(chopsState, dxInfo);
            productState = new ProductState(ImmutableList.of(), states, problems.build());
        }

        return productState;
    }

    /**
     * True only when the running product is the one tested here and at least one provided test
     * already carries RECOMMENDED from its definition. getBenchmarkTestStates then keeps the
     * defined flags and computes no recommendation. The loops do not stop at the first hit, so
     * every definition is scanned.
     */
    private boolean useDefaultRecommended() {
        boolean defaultRecommendationExists = false;
        if (ApplicationData.getProduct() == Product.VRMARK) {
            for (DlcDefinition dlcDefinition : getDlcDefinitions()) {
                for (DlcProvidedBenchmarkTest benchmarkTest : dlcDefinition.getProvidedBenchmarkTests()) {
                    if (benchmarkTest.getFlags().contains(DlcProvidedTestFlag.RECOMMENDED)) {
                            defaultRecommendationExists = true;
                    }
                }
            }
        }
        return defaultRecommendationExists;
    }

    /**
     * Walks the DLC definitions in load order and emits one state per provided test that is not
     * hidden, with a DLC's regular tests first and then its stress tests. The recommended and
     * stresstestToRecommend values live outside the DLC loop. At most one regular test across all
     * DLCs gets RECOMMENDED, and the stress test paired with it can only be flagged in the stress
     * pass of that DLC or of a later one.
     */
    private ImmutableList<BenchmarkTestState> getBenchmarkTestStates(ChopsState chopsState, DxInfo dxInfo) {
        ImmutableList.Builder<BenchmarkTestState> builder = ImmutableList.builder();
        boolean recommended = false;
        TestAndPresetType stresstestToRecommend = null;
        // Evaluated once before the loop; when true, the whole recommendation block below is
        // bypassed for every test.
        final boolean skipRecommendationLogic = useDefaultRecommended();
        for (DlcDefinition dlcDefinition : getDlcDefinitions()) {
            InstallState installState = getInstallState(dlcDefinition.getDlcName(), chopsState);
            Version dlcVersion = getDlcVersion(dlcDefinition.getDlcName(), chopsState);
            Version currentDlcVersion = chopsState == null ? null
                    : chopsState.getCurrentDlcVersion(new ChopsDlcToProductBindingKey(dlcDefinition.getDlcName()));
            // When the currently reported version is newer than the recorded one, it wins and the
            // DLC is treated as installed: recorded 1.2 with current 1.3 gives version 1.3 and
            // INSTALLED. An equal or older current version changes nothing.
            if (currentDlcVersion != null && !dlcVersion.isGreaterThanOrEquals(currentDlcVersion)) {
                dlcVersion = currentDlcVersion;
                installState = InstallState.INSTALLED;
            }
            for (DlcProvidedBenchmarkTest benchmarkTest : dlcDefinition.getProvidedBenchmarkTests()) {
                // Stress tests are handled in the second loop, after this DLC's regular tests have
                // settled any recommendation.
                if (isStressTest(benchmarkTest.getBenchmarkTest())) {
                    continue;
                }
                ImmutableSet<DlcProvidedTestFlag> flags = benchmarkTest.getFlags();
                // Version checks use the current version when one was reported; otherwise they use
                // dlcVersion, which Steam lookups in an earlier iteration may have replaced.
                ImmutableList<BenchmarkProblem> problems = analyzeProblems(benchmarkTest, flags, dxInfo, dlcDefinition.getDlcName(),
                                                                           currentDlcVersion != null ? currentDlcVersion : dlcVersion);
                // True when every problem has only AFFECTED severity, which includes an empty
                // list; this is the same test the default branch of isStillRunnable applies.
                boolean hasNoCriticalProblems = problems.stream().filter(p -> p.getSeverity() != BenchmarkProblemSeverity.AFFECTED).count() == 0;
                boolean runnable = isStillRunnable(benchmarkTest, problems);
                boolean hide = isDlcToHide(dlcDefinition, installState);
                // Tests flagged NOT_RECOMMENDED never receive the mark. Without DX info, the first
                // test carrying DEFAULT_RECOMMENDED is chosen. With DX info, the first non-custom,
                // non-hidden test with no critical problem is chosen instead, and only that path
                // also picks a stress test to pair with it.
                if (!skipRecommendationLogic &&
                    !flags.contains(DlcProvidedTestFlag.NOT_RECOMMENDED)) {
                    if (dxInfo == DxInfo.NO_DX_INFO) {
                        if (!recommended && flags.contains(DlcProvidedTestFlag.DEFAULT_RECOMMENDED)) {
                            recommended = true;
                            // The flag set is immutable, so the mark is added by copying into a
                            // new set that is used only for this state.
                            flags = ImmutableSet.<DlcProvidedTestFlag>builder().addAll(flags).add(DlcProvidedTestFlag.RECOMMENDED).build();
                        }
                    } else if (!recommended &&
                               !benchmarkTest.getBenchmarkTest().isCustom() &&
                               hasNoCriticalProblems &&
                               !hide) {
                        // only the first logical test with no errors is recommended
                        recommended = true;
                        flags = ImmutableSet.<DlcProvidedTestFlag>builder().addAll(flags).add(DlcProvidedTestFlag.RECOMMENDED).build();
                        // Null when the chosen test has no entry in the stress mapping; the stress
                        // pass then leaves stress flags as defined.
                        stresstestToRecommend = getMatchingStressTest(benchmarkTest.getBenchmarkTest());
                    }
                }
                // The hide check comes after the recommendation step, so on the NO_DX_INFO path a
                // hidden test can still take the single recommendation.
                if(hide){
                    continue;
                }
                // These assignments overwrite the loop-level variables, so later tests of the same
                // DLC, including its stress pass, see the values steamService reports instead of
                // those from chopsState.
                if (ApplicationData.isSteamInstallation() && steamService != null) {
                    installState = steamService.getChopsInstallState(dlcDefinition.getDlcName());
                    dlcVersion = steamService.getVersion(dlcDefinition.getDlcName());
                }
                Version versionToShow = null;
                // Developer licenses see the full version; all others see major.minor only, so
                // 2.11.6911 is shown as 2.11.
                if(dlcVersion != null) {
                    if(licenseKeyService.getOverallLicenseType() == LicenseType.DEVELOPER){
                        versionToShow = dlcVersion;
                    } else {
                        versionToShow = new Version(new int[]{dlcVersion.getMajor(), dlcVersion.getMinor()});
                    }
                }
                // The state carries the possibly extended flag set, while problems and runnable
                // were computed from the flags as defined, before the recommendation was added.
                BenchmarkTestState state = new BenchmarkTestState(
                        dlcDefinition.getDlcName(),
                        benchmarkTest.getBenchmarkTest(),
                        benchmarkTest.getCustomTest(),
                        benchmarkTest.getDefaultStressTest(),
                        versionToShow,
                        installState,
                        benchmarkTest.getTestVariantGroup(),
                        benchmarkTest.getComparableGroup(),
                        getWorkloadTypesInTest(benchmarkTest),
                        flags,
                        problems,
                        runnable,
                        benchmarkTest.isHidden());
                builder.add(state);
            }

            //add with recommended stresstests
            for (DlcProvidedBenchmarkTest benchmarkTest : dlcDefinition.getProvidedBenchmarkTests()) {
                // Only stress tests pass this filter, so each provided test is emitted by exactly
                // one of the two loops.
                if (!isStressTest(benchmarkTest.getBenchmarkTest())) {
                    continue;
                }
                ImmutableSet<DlcProvidedTestFlag> flags = benchmarkTest.getFlags();
                ImmutableList<BenchmarkProblem> problems = analyzeProblems(benchmarkTest, flags, dxInfo, dlcDefinition.getDlcName(),
                                                                           currentDlcVersion != null ? currentDlcVersion : dlcVersion);
                boolean runnable = isStillRunnable(benchmarkTest, problems);
                boolean hide = isDlcToHide(dlcDefinition, installState);
                // Runs only when a stress test was picked. The picked one gains
                // RECOMMENDED_STRESS_TEST, and every other stress test not flagged NOT_RECOMMENDED
                // loses that flag if its definition carried it. With no pick, definition flags
                // pass through unchanged.
                if (stresstestToRecommend != null &&
                    !flags.contains(DlcProvidedTestFlag.NOT_RECOMMENDED)) {
                    if (benchmarkTest.getBenchmarkTest().equals(stresstestToRecommend)) {
                        flags = ImmutableSet.<DlcProvidedTestFlag>builder().addAll(flags).add(DlcProvidedTestFlag.RECOMMENDED_STRESS_TEST).build();
                    } else {
                        ImmutableSet.Builder<DlcProvidedTestFlag> flagBuilder = ImmutableSet.<DlcProvidedTestFlag>builder();
                        for (DlcProvidedTestFlag flag : flags) {
                            if (flag != DlcProvidedTestFlag.RECOMMENDED_STRESS_TEST) {
                                flagBuilder.add(flag);
                            }
                        }
                        flags = flagBuilder.build();
                    }
                }
                if(hide){
                    continue;
                }
                if (ApplicationData.isSteamInstallation() && steamService != null) {
                    installState = steamService.getChopsInstallState(dlcDefinition.getDlcName());
                    dlcVersion = steamService.getVersion(dlcDefinition.getDlcName());
                }
                // Unlike regular tests, stress tests always show major.minor, whatever the license
                // type.
                BenchmarkTestState state = new BenchmarkTestState(
                        dlcDefinition.getDlcName(),
                        benchmarkTest.getBenchmarkTest(),
                        benchmarkTest.getCustomTest(),
                        benchmarkTest.getDefaultStressTest(),
                        dlcVersion == null ? null : new Version(new int[]{dlcVersion.getMajor(), dlcVersion.getMinor()}),
                        installState,
                        benchmarkTest.getTestVariantGroup(),
                        benchmarkTest.getComparableGroup(),
                        getWorkloadTypesInTest(benchmarkTest),
                        flags,
                        problems,
                        runnable,
                        benchmarkTest.isHidden());
                builder.add(state);
            }
        }
        return builder.build();
    }

    /**
     * Membership is decided by test family, so every preset of these five stress families counts
     * as a stress test and every other family counts as a regular test.
     */
    private boolean isStressTest(final TestAndPresetType tpt) {
        return tpt.getBenchmarkTestFamily() == BenchmarkTestFamily.PORT_ROYAL_STRESS_TEST ||
               tpt.getBenchmarkTestFamily() == BenchmarkTestFamily.FIRE_STRIKE_STRESS_TEST ||
               tpt.getBenchmarkTestFamily() == BenchmarkTestFamily.TIME_SPY_STRESS_TEST ||
               tpt.getBenchmarkTestFamily() == BenchmarkTestFamily.NIGHT_RAID_STRESS_TEST ||
               tpt.getBenchmarkTestFamily() == BenchmarkTestFamily.SKY_DIVER_STRESS_TEST;
    }

    /**
     * Maps eight regular presets to their stress counterparts; one counterpart is looked up
     * through TestDb by family and preset instead of a constant. The map is rebuilt on every call,
     * and ImmutableMap.Builder throws at build time if two entries share a key. A test outside the
     * map yields null, which means no stress test is recommended.
     */
    private TestAndPresetType getMatchingStressTest(TestAndPresetType tpt) {
        ImmutableMap.Builder<TestAndPresetType, TestAndPresetType> builder = ImmutableMap.builder();
        builder.put(AllTestAndPresetTypes.FIRE_STRIKE_PERFORMANCE, AllTestAndPresetTypes.FIRE_STRIKE_PERFORMANCE_STRESS_TEST);
        builder.put(AllTestAndPresetTypes.FIRE_STRIKE_EXTREME, AllTestAndPresetTypes.FIRE_STRIKE_EXTREME_STRESS_TEST);
        builder.put(AllTestAndPresetTypes.FIRE_STRIKE_ULTRA, AllTestAndPresetTypes.FIRE_STRIKE_ULTRA_STRESS_TEST);
        builder.put(AllTestAndPresetTypes.SKY_DIVER_PERFORMANCE, AllTestAndPresetTypes.SKY_DIVER_PERFORMANCE_STRESS_TEST);
        builder.put(AllTestAndPresetTypes.TIME_SPY_PERFORMANCE, AllTestAndPresetTypes.TIME_SPY_PERFORMANCE_STRESS_TEST);
        builder.put(AllTestAndPresetTypes.TIME_SPY_EXTREME, TestDb.getTest(BenchmarkTestFamily.TIME_SPY_STRESS_TEST, Preset.EXTREME));
        builder.put(AllTestAndPresetTypes.NIGHT_RAID_PERFORMANCE, AllTestAndPresetTypes.NIGHT_RAID_PERFORMANCE_STRESS_TEST);
        builder.put(AllTestAndPresetTypes.PORT_ROYAL_PERFORMANCE, AllTestAndPresetTypes.PORT_ROYAL_PERFORMANCE_STRESS_TEST);
        ImmutableMap<TestAndPresetType, TestAndPresetType> matchingTests = builder.build();

        if (matchingTests.containsKey(tpt)) {
            return matchingTests.get(tpt);
        }
        return null;
    }

    /**
     * Returns the version of the first install-map entry whose key name matches. With no
     * chopsState, or no matching entry, the fixed fallback below is returned.
     */
    private Version getDlcVersion(String dlcName, ChopsState chopsState) {
        if (chopsState != null) {
            for (Map.Entry<ChopsDlcToProductBindingKey, InstallState> entry : chopsState.getDlcInstallStateMap().entrySet()) {
                if (entry.getKey().getName().equals(dlcName)) {
                    return chopsState.getDlcVersion(entry.getKey());
                }
            }
        }
        return new Version("0.0.0.1");// fallback for dlcs unknown to chops
    }

    /**
     * Defaults to NOT_DISCOVERED. Unlike getDlcVersion, the loop does not stop at a match, so if
     * several keys share a name the last one iterated wins.
     */
    private InstallState getInstallState(String dlcName, ChopsState chopsState) {
        InstallState installState = InstallState.NOT_DISCOVERED;
        if (chopsState != null) {
            for (Map.Entry<ChopsDlcToProductBindingKey, InstallState> entry : chopsState.getDlcInstallStateMap().entrySet()) {
                if (entry.getKey().getName().equals(dlcName)) {
                    installState = entry.getValue();
                }
            }
        }
        return installState;
    }

    /**
     * Built with no chopsState, so every DLC gets the default install state and fallback version,
     * and no product-level problem is listed even when DX info is missing.
     */
    private ProductState getInitialProductState(DxInfo dxInfo) {
        return new ProductState(
                ImmutableList.of(),
                getBenchmarkTestStates(null, dxInfo),
                ImmutableList.of());
    }

    /**
     * Decides whether a test may still be started despite its problems; the result is stored in
     * the test's state next to the problem list.
     */
    private boolean isStillRunnable(DlcProvidedBenchmarkTest benchmarkTest, ImmutableList<BenchmarkProblem> problems) {
        switch (benchmarkTest.getBenchmarkTest().getJavaConstantName()) {
            // For this custom test the three API problems are alternatives. It stays runnable as
            // long as at least one of them is absent and nothing else is wrong. Problems holding
            // only the DX 11 and DX 12 requirements leave it runnable; all three, or DX 11 plus
            // NOT_64_BIT, do not.
            case "FARANDOLE_CUSTOM": {
                ImmutableList<BenchmarkProblem> requiredApis = ImmutableList.of(BenchmarkProblem.API_REQUIREMENT_DX_11,
                                                                                BenchmarkProblem.API_REQUIREMENT_DX_12,
                                                                                BenchmarkProblem.API_REQUIREMENT_MANTLE);
                boolean someApiAvailable = !problems.containsAll(requiredApis);
                boolean noOtherProblems = problems.stream().filter(p -> !requiredApis.contains(p)).collect(Collectors.toList()).isEmpty();
                return someApiAvailable && noOtherProblems;
            }
            default:
                // Every other test is runnable only when all its problems have AFFECTED severity,
                // so an empty list counts as runnable.
                long nonAffectedProblems = problems.stream().filter(p -> p.getSeverity() != BenchmarkProblemSeverity.AFFECTED).count();
                return nonAffectedProblems == 0;
        }
    }

    /**
     * Collects each requirement named by the flags that the license or the current system does not
     * meet. License flags are checked first, and they are the only checks made when DX info is
     * missing. The hardware, OS, version and CPU checks below all need DX info.
     */
    private ImmutableList<BenchmarkProblem> analyzeProblems(DlcProvidedBenchmarkTest benchmarkTest, ImmutableSet<DlcProvidedTestFlag> flags,
                                                            DxInfo dxInfo, String dlcName, Version dlcVersion) {
        ImmutableList.Builder<BenchmarkProblem> problems = ImmutableList.builder();
        for (DlcProvidedTestFlag flag : flags) {
            switch (flag) {
                case BASIC_LICENSE:
                    checkLicenseLevelAtLeast(benchmarkTest, LicenseType.BASIC, BenchmarkProblem.BASIC_LICENSE_REQUIRED, problems);
                    break;
                case ADVANCED_LICENSE:
                    checkLicenseLevelAtLeast(benchmarkTest, LicenseType.ADVANCED, BenchmarkProblem.ADVANCED_LICENSE_REQUIRED, problems);
                    break;
                case PROFESSIONAL_LICENSE:
                    checkLicenseLevelAtLeast(benchmarkTest, LicenseType.PROFESSIONAL, BenchmarkProblem.PROFESSIONAL_LICENSE_REQUIRED, problems);
                    break;
                case DEVELOPER_LICENSE:
                    checkLicenseLevelAtLeast(benchmarkTest, LicenseType.DEVELOPER, BenchmarkProblem.DEVELOPER_LICENSE_REQUIRED, problems);
                    break;
            }
        }

        if (dxInfo == DxInfo.NO_DX_INFO) {
            return problems.build();
        }

        // getGpuWithMaxMemory is queried once for each feature level; the results feed the
        // per-level checks in the final flag loop.
        Optional<GraphicsProcessingUnit> bestDx12 = dxInfo.getGpuWithMaxMemory(D3dFeatureLevel.D3D_FEATURE_LEVEL_12_0);
        Optional<GraphicsProcessingUnit> bestDx11 = dxInfo.getGpuWithMaxMemory(D3dFeatureLevel.D3D_FEATURE_LEVEL_11_0);
        Optional<GraphicsProcessingUnit> bestDx10 = dxInfo.getGpuWithMaxMemory(D3dFeatureLevel.D3D_FEATURE_LEVEL_10_0);
        Optional<GraphicsProcessingUnit> bestDx91 = dxInfo.getGpuWithMaxMemory(D3dFeatureLevel.D3D_FEATURE_LEVEL_9_1);

        //compute graphics card requirement
        D3dFeatureLevel dxFlag = null;
        // If several feature-level flags are present, the one iterated last decides which GPU the
        // VRAM and architecture checks use. With none, dxFlag stays null and is passed on as it
        // is.
        for (DlcProvidedTestFlag flag : flags) {
            switch (flag) {
                case DX_FEATURE_LEVEL_12:
                    dxFlag = D3dFeatureLevel.D3D_FEATURE_LEVEL_12_0;
                    break;
                case DX_FEATURE_LEVEL_11:
                    dxFlag = D3dFeatureLevel.D3D_FEATURE_LEVEL_11_0;
                    break;
                case DX_FEATURE_LEVEL_10:
                    dxFlag = D3dFeatureLevel.D3D_FEATURE_LEVEL_10_0;
                    break;
                case DX_FEATURE_LEVEL_9:
                    dxFlag = D3dFeatureLevel.D3D_FEATURE_LEVEL_9_1;
                    break;
            }
        }
        Optional<GraphicsProcessingUnit> testRequiredCard = dxInfo.getGpuWithMaxMemory(dxFlag);

        //get optional requirements
        Optional<DlcProvidedTestFlag> vramRequirement = flags.stream().filter(DlcProvidedTestFlag::isVramFlag).findFirst();
        // Each optional requirement takes the first matching flag in the set's iteration order;
        // further flags of the same kind are ignored.
        Optional<DlcProvidedTestFlag> ramRequirement = flags.stream().filter(DlcProvidedTestFlag::isRamFlag).findFirst();
        Optional<DlcProvidedTestFlag> dxrRequirement = flags.stream().filter(DlcProvidedTestFlag::isDxrFlag).findFirst();

        Optional<DlcProvidedTestFlag> versionRequirementOpt = flags.stream().filter(DlcProvidedTestFlag::isVersionFlag).findFirst();

        //check requirements if present
        if (vramRequirement.isPresent()) {
            // The RAM amount is passed along as well, because checkVramSize adds it to the VRAM
            // figure for integrated GPUs. VRAM 2.0 and RAM 4.0 become 1980 and 3960 MB.
            double vramGbRequirement = vramRequirement.get().getGBCount();
            double ramGbRequirement = ramRequirement.map(DlcProvidedTestFlag::getGBCount).orElse(0.0);
            checkVramSize((int) (GB * vramGbRequirement),
                          (int) (GB * ramGbRequirement),
                          BenchmarkProblem.NOT_ENOUGH_VRAM,
                          testRequiredCard,
                          problems,
                          dxInfo);
        }
        if (dxrRequirement.isPresent()) {
            // A build above zero but below 17763 is reported as an unsuitable OS. A build of zero
            // or less skips that check and falls through to the general DXR capability check, as
            // does any build of 17763 or above.
            int osBuild = RegistryUtil.getWindowsBuildFromRegistry();
            if (osBuild > 0 && osBuild < 17763) {
                problems.add(BenchmarkProblem.NOT_DXR_COMPATIBLE_OS);
            } else if (!ApplicationData.isDxrCompatible()) {
                problems.add(BenchmarkProblem.NOT_DXR_COMPATIBLE);
            }
        }
        if (ramRequirement.isPresent()) {
            // The requirement in MB is compared against total system memory from DxInfo.
            double ramGbRequirement = ramRequirement.map(DlcProvidedTestFlag::getGBCount).orElse(0.0);
            checkRamSize((int) (GB * ramGbRequirement), BenchmarkProblem.NOT_ENOUGH_RAM, getMemory(dxInfo), problems);
        }

        if (versionRequirementOpt.isPresent()) {
            // A version flag encodes its minimum version in its own name, which
            // getVersionRequirement parses. The check is skipped when dlcVersion is null.
            Version versionRequirement = getVersionRequirement(versionRequirementOpt.get());
            if (dlcVersion != null && !dlcVersion.isGreaterThanOrEquals(versionRequirement)) {
                problems.add(BenchmarkProblem.UPDATE_REQUIRED);
            }
        }

        // compute other requirements
        SystemInfo systemInfo = systemInfoService.isInitialSystemInfoCollected() ? systemInfoService.getInitialSystemInfo() : SystemInfo.NO_SYSTEM_INFO;
        // System info is used only if the service reports that collection finished. Otherwise it
        // is NO_SYSTEM_INFO, and the sync-mode and instruction-set checks below add nothing.
        for (DlcProvidedTestFlag flag : flags) {
            switch (flag) {
                case DX_FEATURE_LEVEL_12:
                    checkDxLevel(D3dFeatureLevel.D3D_FEATURE_LEVEL_12_0, BenchmarkProblem.DX_FEATURE_LEVEL_12, bestDx12, problems);
                    break;
                case DX_FEATURE_LEVEL_11:
                    BenchmarkTestFamily testFamily = benchmarkTest.getBenchmarkTest().getBenchmarkTestFamily();
                    if (testFamily == BenchmarkTestFamily.PORT_ROYAL || testFamily == BenchmarkTestFamily.PORT_ROYAL_STRESS_TEST) {
                        // do not require DX11 feature level for PR tests
                    } else {
                        checkDxLevel(D3dFeatureLevel.D3D_FEATURE_LEVEL_11_0, BenchmarkProblem.DX_FEATURE_LEVEL_11, bestDx11, problems);
                    }
                    break;
                case DX_FEATURE_LEVEL_10:
                    checkDxLevel(D3dFeatureLevel.D3D_FEATURE_LEVEL_10_0, BenchmarkProblem.DX_FEATURE_LEVEL_10, bestDx10, problems);
                    break;
                case DX_FEATURE_LEVEL_9:
                    checkDxLevel(D3dFeatureLevel.D3D_FEATURE_LEVEL_9_1, BenchmarkProblem.DX_FEATURE_LEVEL_9, bestDx91, problems);
                    break;
                case DX_API_LEVEL_12:
                    // The OS version string is parsed as a decimal: 6.3 is below 10 and adds the
                    // problem, while 10.0 passes. A string that is not a plain number makes
                    // parseDouble throw NumberFormatException.
                    if (getOsVersionNumber(dxInfo) < 10D) {
                        problems.add(BenchmarkProblem.API_REQUIREMENT_DX_12);
                    }
                    break;
                case WINDOWS_10:
                    // This flag adds no problem; it only logs the OS name.
                    logger.info("os name: {}", System.getProperty("os.name"));
                    break;
                case BITNESS_64:
                    boolean arch64 = ApplicationData.isRunning64Bit();
                    if (!arch64) {
                        problems.add(BenchmarkProblem.NOT_64_BIT);
                    }
                    break;
                case BITNESS_64_OR_ARM:
                    // Both problems are added together when the process is neither ARM nor 64-bit.
                    if (!ApplicationData.isRunningArm() && !ApplicationData.isRunning64Bit()) {
                        problems.add(BenchmarkProblem.NOT_ARM);
                        problems.add(BenchmarkProblem.NOT_64_BIT);
                    }
                    break;
                case NOT_HASWELL:
                    // These two architecture exclusions are judged on testRequiredCard, the GPU
                    // chosen through the last feature-level flag.
                    if (dxInfo.isDeviceHaswell(testRequiredCard)) {
                        problems.add(BenchmarkProblem.HASWELL_NOT_SUPPORTED);
                    }
                    break;
                case NOT_IVY_BRIDGE:
                    if (dxInfo.isDeviceIvyBridge(testRequiredCard)) {
                        problems.add(BenchmarkProblem.IVY_BRIDGE_NOT_SUPPORTED);
                    }
                    break;
                case GSYNC_DISABLED:
                    // A problem is raised only when system info exists and a non-null mode differs
                    // from the disabled value; an unknown (null) mode passes.
                    if (systemInfo != SystemInfo.NO_SYSTEM_INFO && systemInfo.getGsyncMode() != SystemInfo.SyncMode.GSYNC_DISABLED &&
                        systemInfo.getGsyncMode() != null) {
                        problems.add(BenchmarkProblem.GSYNC_ENABLED);
                    }
                    break;
                case FREESYNC_DISABLED:
                    if (systemInfo != SystemInfo.NO_SYSTEM_INFO && systemInfo.getFreesyncMode() != SystemInfo.SyncMode.FREESYNC_DISABLED &&
                        systemInfo.getFreesyncMode() != null) {
                        problems.add(BenchmarkProblem.FREESYNC_ENABLED);
                    }
                    break;
                case VSYNC_DISABLED:
                    // Vsync also passes when the mode is disabled unless specified.
                    if (systemInfo != SystemInfo.NO_SYSTEM_INFO && systemInfo.getVsyncMode() != SystemInfo.SyncMode.VSYNC_DISABLED &&
                        systemInfo.getVsyncMode() != SystemInfo.SyncMode.VSYNC_DISABLED_UNLESS_SPECIFIED && systemInfo.getVsyncMode() != null) {
                        problems.add(BenchmarkProblem.VSYNC_ENABLED);
                    }
                    break;
                case SSE_41:
                    // Instruction-set requirements are checked across all CPUs in the collected
                    // system info.
                    if (systemInfo != SystemInfo.NO_SYSTEM_INFO) {
                        checkCpusForInstructionsSetRequirement(problems, systemInfo, InstructionSet.SSE41);
                    }
                    break;
                case SSSE3:
                    if (systemInfo != SystemInfo.NO_SYSTEM_INFO) {
                        checkCpusForInstructionsSetRequirement(problems, systemInfo, InstructionSet.SSSE3);
                    }
                    break;

            }
        }

        // When running on ARM, any test without the ARM flag is marked unsupported, independent of
        // the bitness flags above.
        if (ApplicationData.isRunningArm() && !flags.contains(DlcProvidedTestFlag.ARM)) {
            problems.add(BenchmarkProblem.NOT_ARM);
        }

        return problems.build();
    }

    /**
     * Passes if any CPU lists the instruction set. The break ends only the inner loop, so the
     * remaining CPUs are still scanned but cannot reset found. Only the two sets in the switch map
     * to a problem; any other set adds nothing even when it is missing.
     */
    private void checkCpusForInstructionsSetRequirement(ImmutableList.Builder<BenchmarkProblem> problems, SystemInfo systemInfo,
                                                        InstructionSet requiredInstructionSet) {
        boolean found = false;
        for (CentralProcessingUnit centralProcessingUnit : systemInfo.getCpu()) {
            for (InstructionSet instructionSet : centralProcessingUnit.getInstructionSets()) {
                if (instructionSet == requiredInstructionSet) {
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            switch (requiredInstructionSet) {
                case SSE41:
                    problems.add(BenchmarkProblem.CPU_INSTRUCTION_REQUIREMENT_SSE41);
                    break;
                case SSSE3:
                    problems.add(BenchmarkProblem.CPU_INSTRUCTION_REQUIREMENT_SSSE3);
                    break;
            }
        }
    }

    /**
     * Thin accessors over the OS bean and memory data held by DxInfo, used by the OS-version and
     * RAM checks.
     */
    private OperatingSystemMXBean getOperatingSystemMXBean(DxInfo dxInfo) {
        return dxInfo.getOperatingSystemMXBean();
    }

    private long getPhysicalMemorySize(OperatingSystemMXBean os) {
        return os.getTotalPhysicalMemorySize();
    }

    private Memory getMemory(DxInfo dxInfo) {
        return dxInfo.getMemory();
    }

    private double getOsVersionNumber(DxInfo dxInfo) {
        OperatingSystemMXBean os = getOperatingSystemMXBean(dxInfo);
        return Double.parseDouble(os.getVersion());
    }

    private String getOsVersionName(DxInfo dxInfo) {
        OperatingSystemMXBean os = getOperatingSystemMXBean(dxInfo);
        return os.getName();
    }

    /**
     * The override, when present, replaces the license service's answer for the test's family.
     * Java evaluates the orElse argument eagerly, so the service is queried even when an override
     * exists. Levels compare by enum declaration order: the problem is added when the required
     * type is declared after the current one.
     */
    private void checkLicenseLevelAtLeast(DlcProvidedBenchmarkTest test, LicenseType atLeast, BenchmarkProblem problemInduced,
                                          ImmutableList.Builder<BenchmarkProblem> problems) {
        LicenseType current = overrideLicenseType
                .orElse(licenseKeyService.getLicenseTypeForTest(test.getBenchmarkTest().getBenchmarkTestFamily()));

        if (atLeast.ordinal() > current.ordinal()) {
            problems.add(problemInduced);
        }
    }

    /**
     * Strict comparison: a system with exactly the required megabytes passes.
     */
    private void checkRamSize(int mbRequired, BenchmarkProblem problemInduced, Memory memory,
                              ImmutableList.Builder<BenchmarkProblem> problems) {
        if (memory.getTotalSizeMb() < mbRequired) {
            problems.add(problemInduced);
        }
    }

    /**
     * A missing GPU always counts as too little VRAM. For an integrated GPU, total system memory
     * stands in for VRAM and must cover the VRAM and RAM requirements together: with 1980 and 3960
     * MB required, 8000 MB passes and 5000 MB fails. A discrete GPU is compared with its own
     * memory alone.
     */
    public void checkVramSize(int vramMbRequired, int systemMbRequired, BenchmarkProblem problemInduced,
                              Optional<GraphicsProcessingUnit> bestGpu, ImmutableList.Builder<BenchmarkProblem> problems,
                              DxInfo dxInfo) {
        if (!bestGpu.isPresent()) {
            problems.add(problemInduced);
        } else {
            GraphicsProcessingUnit gpu = bestGpu.get();

            int gpuMemoryMb = dxInfo.isIntegrated(gpu) ? dxInfo.getMemory().getTotalSizeMb() : gpu.getMemory().getMemoryAmountMb();
            int mbRequired = dxInfo.isIntegrated(gpu) ? vramMbRequired + systemMbRequired : vramMbRequired;
            if (gpuMemoryMb < mbRequired) {
                problems.add(problemInduced);
            }
        }
    }

    /**
     * Fails when no GPU supports the level or when the chosen GPU's feature constant is below the
     * level's constant.
     */
    private void checkDxLevel(D3dFeatureLevel requiredLevel, BenchmarkProblem problemInduced, Optional<GraphicsProcessingUnit> bestGpu,
                              ImmutableList.Builder<BenchmarkProblem> problems) {
        if (!bestGpu.isPresent() || bestGpu.get().getDxFeatureConstant() < requiredLevel.getDxConstant()) {
            problems.add(problemInduced);
        }
    }

    /**
     * Reads the test definition from the classpath repository on each call, keyed by the running
     * product and version. It flattens the workload types of every preset and workload set in
     * order, keeping duplicates.
     */
    private ImmutableList<WorkloadType> getWorkloadTypesInTest(DlcProvidedBenchmarkTest benchmarkTest) {
        ClasspathBenchmarkTestDefRepository repository = new ClasspathBenchmarkTestDefRepository(ProductStateServiceImpl.class);
        BenchmarkTest test = repository.get(new BenchmarkTestKey(new ProductVersionKey(ApplicationData.getProduct(),
                ApplicationData.getVersion()), benchmarkTest.getBenchmarkTest()));
        ImmutableList.Builder<WorkloadType> types = ImmutableList.builder();
        for (PresetTemplate presetTemplate : test.getPresetTemplates()) {
            for (WorkloadSetTemplate setTemplate : presetTemplate.getWorkloadSets()) {
                for (WorkloadTemplate workloadTemplate : setTemplate.getWorkloads()) {
                    types.add(workloadTemplate.getType());
                }
            }
        }
        return types.build();
    }

    /**
     * Matches by reference equality and returns the settings of the first definition that provides
     * the test; an unknown test yields an empty list. Settings are computed fresh on each call
     * using the initial DX info.
     */
    @Override
    public ImmutableList<SettingTemplate> getSettings(TestAndPresetType testAndPresetType) {
        for (DlcDefinition dlcDefinition : getDlcDefinitions()) {
            for (DlcProvidedBenchmarkTest benchmarkTest : dlcDefinition.getProvidedBenchmarkTests()) {
                if (benchmarkTest.getBenchmarkTest() == testAndPresetType) {
                    return getSettingTemplates(benchmarkTest, systemInfoService.getInitialDxInfo());
                }
            }
        }
        return ImmutableList.of();
    }

    /**
     * Same lookup as getSettings, but returns the curated settings stored on the provided test
     * without further processing.
     */
    @Override
    public ImmutableList<CuratedSettings> getCuratedSettings(TestAndPresetType testAndPresetType) {
        for (DlcDefinition dlcDefinition : getDlcDefinitions()) {
            for (DlcProvidedBenchmarkTest benchmarkTest : dlcDefinition.getProvidedBenchmarkTests()) {
                if (benchmarkTest.getBenchmarkTest() == testAndPresetType) {
                    return benchmarkTest.getCuratedSettings();
                }
            }
        }
        return ImmutableList.of();
    }

    /**
     * Builds the visible setting list for one preset: a generated screen-resolution selector
     * first, then the preset's own settings without raw screen width and height.
     */
    private ImmutableList<SettingTemplate> getSettingTemplates(DlcProvidedBenchmarkTest benchmarkTest, DxInfo dxInfo) {
        ClasspathBenchmarkTestDefRepository repository = new ClasspathBenchmarkTestDefRepository(ProductStateServiceImpl.class);
        BenchmarkTest test = repository.get(new BenchmarkTestKey(new ProductVersionKey(ApplicationData.getProduct(),
                ApplicationData.getVersion()), benchmarkTest.getBenchmarkTest()));

        TestAndPresetType testAndPresetType = benchmarkTest.getBenchmarkTest();
        PresetTemplate presetTemplate = test.getPresetTemplate(testAndPresetType);
        ImmutableList<SettingTemplate> allForPlatform = presetTemplate.getSettings();

        // Resolution sources are tried in this order: screen width and height, the two-element VR
        // rendering resolution, a rendering width, and the two-element rendering resolution.
        // getSetting returns 0 for an absent setting, which is why 0 means not found here.
        int currentResolutionW = getSetting(allForPlatform, SettingType.SCREEN_WIDTH);
        int currentResolutionH = getSetting(allForPlatform, SettingType.SCREEN_HEIGHT);
        if (currentResolutionW == 0) {
            Number [] res = (Number[]) getSettingArray(allForPlatform, SettingType.VR_RENDERING_RESOLUTION);
            if (res!= null){
                currentResolutionW = res[0].intValue();
                currentResolutionH = res[1].intValue();
            }
        }
        DisplayResolution currentResolution ;
        if (currentResolutionW == 0) {
            // A rendering width alone does not set currentResolution: it stays null, and the width
            // is later matched against the listed resolutions.
            currentResolutionW = getSetting(allForPlatform, SettingType.RENDERING_RESOLUTION_WIDTH);
            if (currentResolutionW == 0) {
                Optional<SettingTemplate> resolution = getSettingTemplate(allForPlatform, SettingType.RENDERING_RESOLUTION);
                if(resolution.isPresent()) {
                    currentResolutionW = ((Integer[]) resolution.get().getValue())[0];
                    currentResolutionH = ((Integer[]) resolution.get().getValue())[1];
                    if(benchmarkTest.getBenchmarkTest() == AllTestAndPresetTypes.TIME_SPY_EXTREME){
                        // Time Spy Extreme is always shown as 3840x2160
                        currentResolutionW = 3840;
                        currentResolutionH = 2160;
                    }
                    currentResolution = new DisplayResolution(currentResolutionW, currentResolutionH);
                } else {
                    currentResolution = null; //No resolution setting for this test.
                }
            } else {
                currentResolution = null;
            }
        } else {
            currentResolution = new DisplayResolution(currentResolutionW, currentResolutionH);
        }

        ImmutableList<GraphicsProcessingUnit> gpus = dxInfo.getGpus();
        // The full set starts with the product's common resolutions and adds every resolution of
        // every display on every GPU. The two aspect sets keep only entries whose flair text
        // contains the 16:9 or 21:9 tag. ImmutableSet drops duplicates, so adding each display's
        // list twice leaves the full set unchanged.
        ImmutableSet.Builder<DisplayResolution> resolutionSetBuilder = ImmutableSet.builder();
        ImmutableSet.Builder<DisplayResolution> resolutionSetBuilder16_9 = ImmutableSet.builder();
        ImmutableSet.Builder<DisplayResolution> resolutionSetBuilder21_9 = ImmutableSet.builder();
        ImmutableList<DisplayResolution> commonResolutions = DisplayResolution.getCommonResolutions(ApplicationData.getProduct());
        resolutionSetBuilder.addAll(commonResolutions);
        commonResolutions.stream().filter(r -> r.getFlair().contains("(16:9)")).forEach(resolutionSetBuilder16_9::add);
        commonResolutions.stream().filter(r -> r.getFlair().contains("(21:9)")).forEach(resolutionSetBuilder21_9::add);
        IntStream.range(0, gpus.size()).forEach(i -> {
            GraphicsProcessingUnit gpu = gpus.get(i);
            final String gpuIdString = i + gpu.toIdentifierString();
            gpu.getDisplays().stream().forEachOrdered(displayDevice -> {
                resolutionSetBuilder.addAll(displayDevice.getResolutions());
                displayDevice.getResolutions().stream().filter(r -> r.getFlair().contains("(16:9)")).forEach(resolutionSetBuilder16_9::add);
            });
            gpu.getDisplays().stream().forEachOrdered(displayDevice -> {
                resolutionSetBuilder.addAll(displayDevice.getResolutions());
                displayDevice.getResolutions().stream().filter(r -> r.getFlair().contains("(21:9)")).forEach(resolutionSetBuilder21_9::add);
            });
        });

        if(currentResolution != null) { // The preset has a registered resolution
            resolutionSetBuilder.add(currentResolution);
        }
        // Presets without a fixed resolution offer only the 16:9 list; presets with one offer the
        // full list, which now includes that resolution.
        ImmutableSet<DisplayResolution> resolutions = currentResolution == null ? resolutionSetBuilder16_9.build() : resolutionSetBuilder.build();

        // A rendering width of 2560 picks the first 16:9 entry, in insertion order, whose width is
        // 2560. With no entry of that width, the value becomes 0x0.
        if(currentResolution == null) {
            // pick a listed resolution with the same width, or fall back to 0x0
            int finalCurrentResolutionW = currentResolutionW;
            Optional<DisplayResolution> resolution = resolutions.stream().filter(r -> r.getWidth() == finalCurrentResolutionW).findFirst();
            currentResolution = resolution.orElse(new DisplayResolution(0,0));
        }


        List<SelectableValue<String>> resolutionBuilder = new ArrayList<>();
        resolutions.stream().map(r -> new SelectableValue<>(r.toJson(), null, r.toFlairString())).forEach(resolutionBuilder::add);
        // The primary display's resolution is always offered, and it is appended when the chosen
        // set lacks it.
        DisplayDevice primaryDisplayDevice = dxInfo.getPrimaryDisplaydevice(gpus);
        DisplayResolution primaryDisplayResolution = primaryDisplayDevice.getResolution();
        if (!resolutions.contains(primaryDisplayResolution)) {
            SelectableValue<String> selectablePrimaryResolution = new SelectableValue<>
                    (primaryDisplayResolution.toJson(), null, primaryDisplayResolution.toFlairString());
            resolutionBuilder.add(selectablePrimaryResolution);
        }
        // Each entry is parsed back from its JSON value, so the list follows DisplayResolution's
        // natural order rather than insertion order.
        resolutionBuilder.sort((o1, o2) -> {
            DisplayResolution dr1 = DisplayResolution.valueOf(o1.getValue());
            DisplayResolution dr2 = DisplayResolution.valueOf(o2.getValue());
            return dr1.compareTo(dr2);
        });
        // The current value is the chosen resolution's JSON form and the options are the sorted
        // list; the setting is placed in the rendering_quality group.
        SettingTemplate resolutionSetting = new SettingTemplate(SettingClassifier.USER_EDITABLE_REGULAR, SettingType.UI_SETTING_SCREEN_RESOLUTION,
                                                                       new TextValue(currentResolution.toJson(), false, ImmutableList.copyOf(resolutionBuilder)),
                                                                       ChangeBehaviour.NO_BEHAVIOUR);
        resolutionSetting.setGroup("rendering_quality");
        ImmutableList.Builder<SettingTemplate> templates = ImmutableList.builder();
        templates.add(resolutionSetting);
        templates.addAll(allForPlatform.stream().
                filter(s -> s.getType() != SettingType.SCREEN_HEIGHT && s.getType() != SettingType.SCREEN_WIDTH).collect(Collectors.toList()));


        // The visibility filter applies to the generated resolution setting as well.
        return ImmutableList.copyOf(templates.build().stream().filter(SettingTemplate::isVisible).collect(Collectors.toList()));
    }

    /**
     * Returns the first matching setting's value cast to an object array, or null when the preset
     * lacks the setting.
     */
    private Object [] getSettingArray(ImmutableList<SettingTemplate> allForPlatform, SettingType setting) {
        Optional<SettingTemplate> match = allForPlatform.stream().filter(s -> s.getType() == setting).findFirst();
        return match.isPresent() ? (Object[]) match.get().getValue() : null;
    }

    /**
     * Returns the first matching setting's int value, or 0 when the setting is absent.
     */
    private int getSetting(ImmutableList<SettingTemplate> allForPlatform, SettingType setting) {
        Optional<SettingTemplate> match = allForPlatform.stream().filter(s -> s.getType() == setting).findFirst();
        return match.isPresent() ? match.get().getIntValue() : 0;
    }
    private Optional<SettingTemplate> getSettingTemplate(ImmutableList<SettingTemplate> allForPlatform, SettingType setting) {
        return allForPlatform.stream().filter(s -> s.getType() == setting).findFirst();
    }

    /**
     * Loads once on the first call and caches the result. Being synchronized, concurrent first
     * calls trigger only one load, and every caller shares the same immutable list.
     */
    @Override
    public synchronized ImmutableList<DlcDefinition> getDlcDefinitions() {
        if (dlcDefinitions == null) {
            ClasspathBenchmarkTestDefRepository repository = new ClasspathBenchmarkTestDefRepository(ProductStateServiceImpl.class);
            dlcDefinitions = repository.findDlcDefinitions(new ProductVersionKey(ApplicationData.getProduct(), ApplicationData.getVersion()));
        }
        return dlcDefinitions;
    }

    /**
     * Derives the minimum version from the flag's enum name: everything after the first
     * underscore, with the remaining underscores turned into dots. A name like V_1_2_3 gives
     * 1.2.3, and a name with no underscore gives 0.0.0.0.
     */
    private synchronized Version getVersionRequirement(DlcProvidedTestFlag dlcProvidedTestFlag) {
        String flagName = dlcProvidedTestFlag.name();
        String[] split = flagName.split("_", 2);
        return split.length > 1 ? new Version(split[1].replaceAll("_", ".")) : new Version("0.0.0.0");
    }

    /**
     * As written here it returns false for every DLC, so the hide branches in
     * getBenchmarkTestStates never skip a test.
     */
    @Override
    public boolean isDlcToHide(DlcDefinition dlcDefinition, InstallState installState) {
        return false;
    }
}
