/*
 * Declares lookups that turn installer state into product state and expose DLC definitions plus
 * setting templates and curated settings per test/preset type, along with a license-type override
 * and a per-install DLC visibility check; every collection comes back as an immutable Guava list.
 */
package com.nornetec.choros.service;

import com.nornetec.arielle.model.structure.CuratedSettings;
import com.nornetec.arielle.model.structure.SettingTemplate;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.productdb.DlcDefinition;
import com.nornetec.chops.clientmodel.ChopsState;
import com.nornetec.chops.clientmodel.InstallState;
import com.nornetec.choros.model.state.ProductState;
import com.nornetec.choros.model.type.LicenseType;
import com.google.common.collect.ImmutableList;

public interface ProductStateService {

	ProductState getProductState(ChopsState chopsState);

	ImmutableList<DlcDefinition> getDlcDefinitions();

	ImmutableList<SettingTemplate> getSettings(TestAndPresetType testPresetType);

	ImmutableList<CuratedSettings> getCuratedSettings(TestAndPresetType testPresetType);

	void setOverrideLicenseType(LicenseType licenseType);

	boolean isDlcToHide(DlcDefinition dlc, InstallState installState);
}
