/*
 * Turns the chops client's per-DLC install states into the UI ChopsState, listing only DLCs that
 * also have a definition from productStateService. For each matched DLC it builds download
 * progress, cuts the version down to major.minor, adjusts the install state for the overall
 * license type, and attaches benchmark test constant names. DLCs that productStateService marks to
 * hide are dropped. Definitions and the license type are read again on every call.
 */
package com.nornetec.choros.service;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.productdb.DlcDefinition;
import com.nornetec.arielle.productdb.DlcFlag;
import com.nornetec.arielle.productdb.DlcProvidedBenchmarkTest;
import com.nornetec.arielle.productdb.DlcProvidedTestFlag;
import com.nornetec.chops.clientmodel.InstallState;
import com.nornetec.chops.progress.Progress;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.nornetec.choros.model.DiscoveryProgress;
import com.nornetec.choros.model.state.ChopsState;
import com.nornetec.choros.model.state.DlcState;
import com.nornetec.choros.model.type.LicenseType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link ChopsStateService}
 */
@Component
public class ChopsStateServiceImpl implements ChopsStateService
{
    private static final Logger logger = LoggerFactory.getLogger(ChopsStateServiceImpl.class);

    /**
     * Supplies DLC definitions and hide decisions; Spring field injection means this class only
     * works when built as a bean.
     */
    @Autowired
    ProductStateService productStateService;

    @Autowired
    LicenseKeyService licenseKeyService;

    /**
     * Builds a {@link ChopsState} from the given chops client state, listing only DLCs known to the product database.
     *
     * @param chopsState chops client state
     * @return {@link ChopsState}
     */
    @Override
    public ChopsState getChopsState(com.nornetec.chops.clientmodel.ChopsState chopsState, String mainProgramDlcName) {

        ImmutableList.Builder<DlcState> builder = ImmutableList.builder();

        ImmutableList<DlcDefinition> dlcDefinitions = productStateService.getDlcDefinitions();

        // Client entries are matched to definitions through a binding key built from each
        // definition's DLC name; Collectors.toMap throws IllegalStateException if two definitions
        // yield equal keys.
        Map<ChopsDlcToProductBindingKey, DlcDefinition> definitionMap =
                dlcDefinitions.stream().collect(Collectors.toMap(dlcDefinition ->
                        new ChopsDlcToProductBindingKey(dlcDefinition.getDlcName()), dlcDefinition -> dlcDefinition));

        ImmutableMap<ChopsDlcToProductBindingKey, InstallState> installStates = chopsState.getDlcInstallStateMap();

        for (Map.Entry<ChopsDlcToProductBindingKey, InstallState> entry : installStates.entrySet()) {

            // DLCs reported by the client without a product definition are skipped entirely.
            if (!definitionMap.containsKey(entry.getKey())) {
                continue;
            }
            DlcDefinition dlcDefinition = definitionMap.get(entry.getKey());

            Progress progress = chopsState.getDlcProgress(entry.getKey());
            // Seconds remaining are cast to int, so any fraction is truncated.
            DiscoveryProgress discoveryProgress = new DiscoveryProgress(progress.getEstimatedBytesPerSecond(),
                    progress.getPercentage(), (int)progress.getSecondsRemaining());

            Version dlcVersion = chopsState.getDlcVersion(entry.getKey());
            // Only major and minor are kept, e.g. 3.2.7 becomes 3.2; a missing version stays null.
            Version uiVersion = (dlcVersion == null) ? null : new Version(new int[]{dlcVersion.getMajor(), dlcVersion.getMinor()});

            boolean hide = false;

            DlcState dlcState = null;

            InstallState installState = entry.getValue();

                // Hiding is decided on the client's original install state, before the license
                // rewrites below change it.
                hide = productStateService.isDlcToHide(dlcDefinition, entry.getValue());

                boolean isMainProgram = dlcDefinition.getFlags().contains(DlcFlag.MAIN_PROGRAM);

                // Main-program DLCs keep their state under every license; the other checks apply
                // only with a BASIC overall license.
                if (!isMainProgram && licenseKeyService.getOverallLicenseType() == LicenseType.BASIC) {

                    if (installState.isInstallable()) {
                        // Don't allow the installation of any non-main-program product for the Basic license.
                        installState = InstallState.NOT_AVAILABLE_DUE_TO_LICENSE;
                    }

                    // Gathers the license requirement of each benchmark test this DLC provides.
                    List<DlcProvidedTestFlag> licenseRequirements = dlcDefinition.getProvidedBenchmarkTests().stream().
                            map(DlcProvidedBenchmarkTest::getLicenseRequirement).collect(Collectors.toList());

                        // This runs whatever the current state is, so a DLC with no BASIC_LICENSE
                        // requirement, including one with no provided tests, becomes
                        // NOT_AVAILABLE_DUE_TO_LICENSE even if installed.
                        if (!licenseRequirements.contains(DlcProvidedTestFlag.BASIC_LICENSE)) {
                            // Product is not available in the Basic edition
                            // in case the requirement for the BASIC license is not included.
                            installState = InstallState.NOT_AVAILABLE_DUE_TO_LICENSE;
                        }
                }

                // Installed DLCs are shown as fixed installs
                if (installState == InstallState.INSTALLED) {

                    // Because this follows the license checks, an installed DLC that kept
                    // INSTALLED through them becomes FIXED_INSTALL.
                    installState = InstallState.FIXED_INSTALL;
                }

                // The state is built even for hidden DLCs but only added when not hidden.
                dlcState = new DlcState(entry.getKey().getName(), installState, uiVersion,
                        getBenchmarkTests(entry.getKey().getName(), dlcDefinitions), discoveryProgress);

                if (!hide) {
                    builder.add(dlcState);
                }

            }

        // Overall progress is always zero; real progress lives in each DlcState.
        return new ChopsState(new DiscoveryProgress(0.0, 0, 0), builder.build(), mainProgramDlcName);
    }

    /**
     * Scans every definition whose DLC name equals dlcName and collects the Java constant names of
     * its benchmark tests; returns an empty list when none match.
     */
    private ImmutableList<String> getBenchmarkTests(String dlcName, ImmutableList<DlcDefinition> dlcDefinitions) {

        ImmutableList.Builder<String> builder = ImmutableList.builder();

        for (DlcDefinition dlcDefinition : dlcDefinitions) {
            if (dlcDefinition.getDlcName().equals(dlcName)) {
                for (TestAndPresetType tpt : dlcDefinition.getBenchmarkTests()) {
                    builder.add(tpt.getJavaConstantName());
                }
            }
        }

        return builder.build();
    }
}
