/*
 * Holds the client-wide state: product, version, language, flavor, system-info version, edition,
 * initial view, license state, UI actions, two lists of setting templates, and ignored messages.
 * Instances are never modified. Each change overload returns a new instance with one value
 * replaced and the other references shared. Every change overload also empties applicationSettings
 * and featureSettings, so settings must be supplied again through the constructor after any
 * change. The overload that runs is picked by the argument's static type, so a String argument
 * replaces the language.
 */
package com.nornetec.choros.model.state;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.structure.SettingTemplate;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.choros.model.InitialView;
import com.nornetec.choros.model.UiAction;
import com.nornetec.choros.model.type.ProductEdition;
import com.nornetec.choros.model.type.ProductFlavor;
import com.google.common.collect.ImmutableList;

public class ClientState {

  private final Product product;
  private final Version version;
  private final String language;
  private final ProductFlavor productFlavor;
  private final Version systemInfoVersion;
  private final ProductEdition edition;
  private final InitialView initialView;
  private final LicenseState licenseState;
  private final ImmutableList<UiAction> actions;
  private final ImmutableList<SettingTemplate> applicationSettings;
  private final ImmutableList<SettingTemplate> featureSettings;
  private final ImmutableList<String> ignoredMessages;
  /**
   * A boxed Boolean, so it may be null, and its getter returns it unchanged. It comes first in the
   * constructor even though it is declared last here.
   */
  private final Boolean isUseDevPromoMsgs;

  /**
   * Both version parameters share the Version type, so passing version and systemInfoVersion in
   * the wrong order compiles without error. No argument is checked for null.
   */
  public ClientState(
      Boolean isUseDevPromoMsgs,
      Product product,
      Version version,
      String language,
      ProductFlavor productFlavor,
      Version systemInfoVersion,
      ProductEdition edition,
      InitialView initialView,
      LicenseState licenseState,
      ImmutableList<UiAction> actions,
      ImmutableList<SettingTemplate> applicationSettings,
      ImmutableList<SettingTemplate> featureSettings,
      ImmutableList<String> ignoredMessages) {

    this.product = product;
    this.version = version;
    this.language = language;
    this.productFlavor = productFlavor;
    this.systemInfoVersion = systemInfoVersion;
    this.edition = edition;
    this.initialView = initialView;
    this.licenseState = licenseState;
    this.actions = actions;
    this.applicationSettings = applicationSettings;
    this.featureSettings = featureSettings;
    this.ignoredMessages = ignoredMessages;
    this.isUseDevPromoMsgs = isUseDevPromoMsgs;
  }

  public LicenseState getLicenseState() {
    return licenseState;
  }

  public Boolean getIsUseDevPromoMsgs() {
    return isUseDevPromoMsgs;
  }

  public ImmutableList<SettingTemplate> getApplicationSettings() {
    return applicationSettings;
  }

  public ImmutableList<SettingTemplate> getFeatureSettings() {
    return featureSettings;
  }

  public Product getProduct() {
    return product;
  }

  public Version getVersion() {
    return version;
  }

  public Version getSystemInfoVersion() {
    return systemInfoVersion;
  }

  public ProductEdition getEdition() {
    return edition;
  }

  public InitialView getInitialView() {
    return initialView;
  }

  public ImmutableList<UiAction> getActions() {
    return actions;
  }

  public ProductFlavor getProductFlavor() {
    return productFlavor;
  }

  public String getLanguage() {
    return language;
  }

  public ImmutableList<String> getIgnoredMessages() {
    return ignoredMessages;
  }

  /**
   * Copies every field except product and resets both setting lists to empty. For example, a state
   * with three application settings comes back with none.
   */
  public ClientState change(final Product product) {
    return new ClientState(
        isUseDevPromoMsgs,
        product, version, language, productFlavor, systemInfoVersion, edition, initialView,
        licenseState, actions, ImmutableList.of(), ImmutableList.of(),
        ignoredMessages);
  }

  /**
   * Replaces only the product version; systemInfoVersion is kept. As in every change overload,
   * both setting lists are cleared.
   */
  public ClientState change(final Version version) {
    return new ClientState(
        isUseDevPromoMsgs,
        product, version, language, productFlavor, systemInfoVersion, edition, initialView,
        licenseState, actions, ImmutableList.of(), ImmutableList.of(),
        ignoredMessages);
  }

  /**
   * Unlike the other overloads, the parameter has its own name, so the unchanged licenseState
   * field is not the one passed on.
   */
  public ClientState change(final LicenseState newLicenseState) {
    return new ClientState(
        isUseDevPromoMsgs,
        product, version, language, productFlavor, systemInfoVersion, edition, initialView,
        newLicenseState, actions, ImmutableList.of(), ImmutableList.of(),
        ignoredMessages);
  }

  /**
   * A bare null literal cannot be passed to change, because all four overloads take reference
   * types and such a call would be ambiguous at compile time.
   */
  public ClientState change(final String language) {
    return new ClientState(
        isUseDevPromoMsgs,
        product, version, language, productFlavor, systemInfoVersion, edition, initialView,
        licenseState, actions, ImmutableList.of(), ImmutableList.of(),
        ignoredMessages);
  }
}
