/*
 * Tracks the license keys, at most one for each LicenseClass, along with the test families they
 * unlock and the highest license type among the keys. Unlike the other state classes it is
 * mutable: addLicense builds new immutable lists, swaps them in, and recomputes overallType. Each
 * call first merges the key into licenses, then merges the families from
 * LicenseUtil.getHandledTests into tests, and then rescans licenses for the highest type. The
 * families depend on ApplicationData.getProduct() at the time of the call, so the same key can
 * unlock different tests for different products.
 */
package com.nornetec.choros.model.state;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.choros.model.license.LicenseClass;
import com.nornetec.choros.model.license.LicenseKeyState;
import com.nornetec.choros.model.license.LicenseTestState;
import com.nornetec.choros.model.type.LicenseType;
import com.nornetec.choros.util.ApplicationData;
import com.nornetec.choros.util.LicenseUtil;
import com.google.common.collect.ImmutableList;

public class LicenseState {

  /**
   * Starts empty. addLicense replaces an entry of the same class or appends a new one, so it keeps
   * at most one entry for each license class.
   */
  private ImmutableList<LicenseKeyState> licenses = ImmutableList.of();

  /**
   * Reset to BASIC and recomputed at the end of every addLicense call that records a key.
   */
  private LicenseType overallType = LicenseType.BASIC;

  private ImmutableList<LicenseTestState> tests = ImmutableList.of();

  public void addLicense(
      LicenseClass licenseClass,
      LicenseType licenseType,
      String key,
      String message,
      String date,
      String problemKey,
      boolean isCompleteApplicationLicense) {

    ImmutableList.Builder<LicenseKeyState> licenseKeyStateBuilder = ImmutableList.builder();
    boolean added = false;

    // The early return also leaves tests and overallType untouched.
    if (licenseClass != LicenseClass.APPLICATION && licenseType == LicenseType.BASIC) {
      // Basic keys of non-application license classes are not recorded.
      return;
    }

    // Rebuilds the list in its existing order and replaces any entry of the same class in place.
    // Any licenseType override made below also reaches the test entries further down.
    for (LicenseKeyState licenseKeyState : licenses) {
      if (licenseClass != LicenseClass.APPLICATION && isCompleteApplicationLicense) {
        // A complete application license turns other license classes into basic.
        licenseType = LicenseType.BASIC;
      }

      LicenseKeyState newState = null;
      if (licenseKeyState.getLicenseClass() == licenseClass) {
        newState = new LicenseKeyState(licenseClass, licenseType, key, message, date, problemKey);
        added = true;
      } else {
        newState = licenseKeyState;
      }
      licenseKeyStateBuilder.add(newState);
    }

    // No entry of this class existed yet, so the new key goes at the end.
    if (!added) {
      licenseKeyStateBuilder.add(
          new LicenseKeyState(licenseClass, licenseType, key, message, date, problemKey));
    }



    ImmutableList.Builder<LicenseTestState> licenseTestStateBuilder = ImmutableList.builder();
    added = false;

    // Uses licenseType after any override above, so the handled families can differ from those of
    // the type the caller passed.
    ImmutableList<BenchmarkTestFamily> newTests =
        LicenseUtil.getHandledTests(ApplicationData.getProduct(), licenseClass, licenseType);
    for (LicenseTestState licenseTestState : tests) {
      LicenseTestState newState = null;
      // A family this license handles is rebuilt with the new license type, and its DLC name is
      // looked up again. Other families are kept as they are.
      if (newTests.contains(licenseTestState.getBenchmarkTestFamily())) {
        newState =
            new LicenseTestState(
                licenseTestState.getBenchmarkTestFamily(),
                LicenseUtil.getDlcNameForTest(licenseTestState.getBenchmarkTestFamily()),
                licenseType);
        added = true;
      } else {
        newState = licenseTestState;
      }
      licenseTestStateBuilder.add(newState);
    }

    // Families are appended only when no existing test entry matched. Whenever one did, the
    // rebuilt list from the loop stands as it is.
    if (!added) {
      for (BenchmarkTestFamily benchmarkTestFamily : newTests) {
        licenseTestStateBuilder.add(
            new LicenseTestState(benchmarkTestFamily,
                LicenseUtil.getDlcNameForTest(benchmarkTestFamily), licenseType));
      }
    }

    // A complete application license appends these four families with the current licenseType. The
    // stress-test families get an empty DLC name instead of a lookup.
    if (isCompleteApplicationLicense) {
      licenseTestStateBuilder.add(
          new LicenseTestState(
              BenchmarkTestFamily.TIME_SPY,
              LicenseUtil.getDlcNameForTest(BenchmarkTestFamily.TIME_SPY),
              licenseType));
      licenseTestStateBuilder.add(
          new LicenseTestState(
              BenchmarkTestFamily.TIME_SPY_STRESS_TEST,
              "",
              licenseType));
      licenseTestStateBuilder.add(
          new LicenseTestState(
              BenchmarkTestFamily.PORT_ROYAL,
              LicenseUtil.getDlcNameForTest(BenchmarkTestFamily.PORT_ROYAL),
              licenseType));
      licenseTestStateBuilder.add(
          new LicenseTestState(
              BenchmarkTestFamily.PORT_ROYAL_STRESS_TEST,
              "",
              licenseType));
    }



    // Both lists are swapped in only after they are fully built. overallType is then recomputed
    // from scratch by ordinal, which relies on the declaration order of LicenseType: a later
    // constant ranks higher. For example, a BASIC application key together with a key of a later
    // type gives that later type.
    licenses = licenseKeyStateBuilder.build();
    tests = licenseTestStateBuilder.build();
    overallType = LicenseType.BASIC;
    for (LicenseKeyState licenseKeyState : licenses) {
      if (licenseKeyState.getLicenseType().ordinal() > overallType.ordinal()) {
        overallType = licenseKeyState.getLicenseType();
      }
    }
  }

  /**
   * The raw type is kept out of JSON, and the "overallType" property comes from getUiOverallType
   * instead.
   */
  @JsonIgnore
  public LicenseType getOverallType() {
    return overallType;
  }

  /**
   * Serializes LicenseUtil's UI mapping of the raw type under the name "overallType".
   */
  @JsonProperty("overallType")
  public LicenseType getUiOverallType() {
    return LicenseUtil.getUiType(overallType);
  }

  public ImmutableList<LicenseKeyState> getLicenses() {
    return licenses;
  }

  public ImmutableList<LicenseTestState> getTests() {
    return tests;
  }

  /**
   * Counts the keys whose type is not BASIC. For example, an application key of ADVANCED plus one
   * BASIC key gives 1.
   */
  public int getNonBasicLicenseCount() {
    int count = 0;
    for (LicenseKeyState licenseKeyState : getLicenses()) {
      if (licenseKeyState.getLicenseType() != LicenseType.BASIC) {
        count++;
      }
    }
    return count;
  }
}
