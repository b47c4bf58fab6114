/*
 * Holds the display settings for the app's feature screens: one settings object per feature plus a
 * shared table that orders features on screen and can hide them. Each nested settings type stores
 * string keys that its getters pass through LocalizedTextConfig.get on every read. getConfig maps
 * a FeatureType to its settings object, and the static helpers reach it through the global config
 * instance. getDisplayOrderList turns the order table into a sorted list of visible feature names,
 * and the position and list methods build on that list. validate checks that every feature has
 * settings, at least one is visible, every name in the table parses, and the stats-days value is
 * allowed.
 */
package com.velledex.common.config;

import app.prefs.FeatureType;
import app.cache.error.WrappedException;
import app.datausage.stats.FeatureStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FeatureUIConfig implements MoboConfigBase {

  /**
   * Settings shared by every feature. Text fields hold localization keys or literal text, resolved
   * only when read; url and verb are returned as stored.
   */
  public static class BaseFeatureUIConfig implements MoboConfigBase {

    private boolean isClickable = true;
    private String description = null;
    private boolean hideDescOnHome = true;
    private boolean hideDescOnFeaturePage = false;
    /**
     * The defaults are CustomizableStrings constant names used as keys, so with no override the
     * getter resolves the built-in key.
     */
    private String enabledButtonText = LocalizedTextConfig.CustomizableStrings.enabledButtonText.name();
    private String disabledButtonText = LocalizedTextConfig.CustomizableStrings.disabledButtonText.name();
    private boolean usesWiFi = false;
    private String url = null;
    private boolean hideAppBarInfo = false;
    private boolean hideAppBarSettings = false;
    private boolean hideSettingsLearnMore = false;
    private boolean hideHighlightCardSubValue = false;

    // Defaults;
    private String featureTitle;
    /**
     * These have no initializer, so they stay null unless a constructor or setter assigns them.
     */
    private String featureName;
    private String featureHomeStatusTitle;
    private String verb;

    /**
     * Leaves the title, name, status title, description, url and verb null; the flags and button
     * texts keep their field defaults.
     */
    public BaseFeatureUIConfig() {
    }

    /**
     * Sets the six identifying values at once; subclasses use this to install their feature's
     * default keys.
     */
    public BaseFeatureUIConfig(final String featureTitle, final String featureName,
        final String featureHomeStatusTitle, final String description, final String url,
        final String verb) {
      this.featureTitle = featureTitle;
      this.featureName = featureName;
      this.featureHomeStatusTitle = featureHomeStatusTitle;
      this.description = description;
      this.url = url;
      this.verb = verb;
    }

    /**
     * Each text getter resolves the stored key or text on every call, so a later setter change
     * shows up on the next read.
     */
    public String getDescription() {
      return LocalizedTextConfig.get(description);
    }

    public String getDisabledButtonText() {
      return LocalizedTextConfig.get(disabledButtonText);
    }

    public String getEnabledButtonText() {
      return LocalizedTextConfig.get(enabledButtonText);
    }

    public String getFeatureHomeStatusTitle() {
      return LocalizedTextConfig.get(featureHomeStatusTitle);
    }

    public String getFeatureName() {
      return LocalizedTextConfig.get(featureName);
    }

    public String getFeatureTitle() {
      return LocalizedTextConfig.get(featureTitle);
    }

    /**
     * Returned as stored, without localization.
     */
    public String getUrl() {
      return url;
    }

    /**
     * Returns the field, which keeps its false default because no setter is shown; three
     * subclasses override this.
     */
    public boolean getUsesWiFi() {
      return usesWiFi;
    }

    public String getVerb() {
      return verb;
    }

    public boolean isClickable() {
      return isClickable;
    }

    public boolean isHideAppBarInfo() {
      return hideAppBarInfo;
    }

    public boolean isHideAppBarSettings() {
      return hideAppBarSettings;
    }

    public boolean isHideDescOnFeaturePage() {
      return hideDescOnFeaturePage;
    }

    public boolean isHideDescOnHome() {
      return hideDescOnHome;
    }

    public boolean isHideHighlightCardSubValue() {
      return hideHighlightCardSubValue;
    }

    public boolean isHideSettingsLearnMore() {
      return hideSettingsLearnMore;
    }

    public void setClickable(final boolean isClickable) {
      this.isClickable = isClickable;
    }

    /**
     * Setters store the raw value; lookup waits until the matching getter runs.
     */
    public void setDescription(final String description) {
      this.description = description;
    }

    public void setDisabledButtonText(final String disabledButtonText) {
      this.disabledButtonText = disabledButtonText;
    }

    public void setEnabledButtonText(final String enabledButtonText) {
      this.enabledButtonText = enabledButtonText;
    }

    public void setFeatureHomeStatusTitle(final String featureHomeStatusTitle) {
      this.featureHomeStatusTitle = featureHomeStatusTitle;
    }

    public void setFeatureName(final String featureName) {
      this.featureName = featureName;
    }

    public void setFeatureTitle(final String featureTitle) {
      this.featureTitle = featureTitle;
    }

    public void setHideAppBarInfo(final boolean hideAppBarInfo) {
      this.hideAppBarInfo = hideAppBarInfo;
    }

    public void setHideAppBarSettings(final boolean hideAppBarSettings) {
      this.hideAppBarSettings = hideAppBarSettings;
    }

    public void setHideDescOnFeaturePage(final boolean hideDescOnFeaturePage) {
      this.hideDescOnFeaturePage = hideDescOnFeaturePage;
    }

    public void setHideDescOnHome(final boolean hideDescOnHome) {
      this.hideDescOnHome = hideDescOnHome;
    }

    public void setHideHighlightCardSubValue(final boolean hideHighlightCardSubValue) {
      this.hideHighlightCardSubValue = hideHighlightCardSubValue;
    }

    public void setHideSettingsLearnMore(final boolean hideSettingsLearnMore) {
      this.hideSettingsLearnMore = hideSettingsLearnMore;
    }

    public void setUrl(final String url) {
      this.url = url;
    }

    public void setVerb(final String verb) {
      this.verb = verb;
    }

    /**
     * Performs no checks, so any combination of values is accepted.
     */
    @Override
    public void validate() throws IllegalArgumentException {
    }
  }

  /**
   * Settings for the OPTIMIZE feature, with two extra flags for hiding settings rows.
   */
  public static class DataDoubleFeatureUIConfig extends BaseFeatureUIConfig {

    private boolean hideSettingDataSavingsLevel = false;
    private boolean hideSettingCacheUsage = false;

    /**
     * Fills the base with the optimize* keys, a fixed info url and the verb "optimizing".
     */
    public DataDoubleFeatureUIConfig() {
      super(LocalizedTextConfig.CustomizableStrings.optimizeFeatureTitle.name(),
          LocalizedTextConfig.CustomizableStrings.optimizeFeatureName.name(),
          LocalizedTextConfig.CustomizableStrings.optimizeFeatureHomeStatusTitle.name(),
          LocalizedTextConfig.CustomizableStrings.optimizeFeatureDescription.name(),
          "http://www.vendor.example/optimize", "optimizing");
    }

    public boolean isHideSettingCacheUsage() {
      return hideSettingCacheUsage;
    }

    public boolean isHideSettingDataSavingsLevel() {
      return hideSettingDataSavingsLevel;
    }

    public void setHideSettingCacheUsage(final boolean hideSettingCacheUsage) {
      this.hideSettingCacheUsage = hideSettingCacheUsage;
    }

    public void setHideSettingDataSavingsLevel(final boolean hideSettingDataSavingsLevel) {
      this.hideSettingDataSavingsLevel = hideSettingDataSavingsLevel;
    }
  }

  /**
   * Settings for the HOME entry; adds nothing to the base and only passes its constructor
   * arguments through.
   */
  public static class HomeUIConfig extends BaseFeatureUIConfig {

    public HomeUIConfig() {
    }

    public HomeUIConfig(final String featureTitle, final String featureName,
        final String featureHomeStatusTitle, final String description, final String url,
        final String verb) {
      super(featureTitle, featureName, featureHomeStatusTitle, description, url, verb);
    }
  }

  /**
   * Settings for the SAFEWEB feature, with extra label keys for its screens and a flag that hides
   * the protection-level setting.
   */
  public static class SafeWebFeatureUIConfig extends BaseFeatureUIConfig {

    /**
     * Like the base texts, these default to CustomizableStrings constant names and are resolved by
     * their getters.
     */
    private String protectionLevelLabel = LocalizedTextConfig.CustomizableStrings.protectionLevelLabel
        .name();
    private String protectionLevelValuePrefix = LocalizedTextConfig.CustomizableStrings.protectionLevelValuePrefix
        .name();
    private String categoriesDialogTitle = LocalizedTextConfig.CustomizableStrings.categoriesDialogTitle
        .name();
    private String internetSecurityLabel = LocalizedTextConfig.CustomizableStrings.internetSecurityLabel
        .name();
    private String itemsBlockedSuffix = LocalizedTextConfig.CustomizableStrings.itemsBlockedSuffix
        .name();
    private boolean hideSettingProtectionLevel = false;

    /**
     * Fills the base with the block* keys, a fixed document-viewer url and the verb "protecting".
     */
    public SafeWebFeatureUIConfig() {
      super(LocalizedTextConfig.CustomizableStrings.blockFeatureTitle.name(),
          LocalizedTextConfig.CustomizableStrings.blockFeatureName.name(),
          LocalizedTextConfig.CustomizableStrings.blockFeatureHomeStatusTitle.name(),
          LocalizedTextConfig.CustomizableStrings.blockFeatureDescription.name(),
          "https://docs.google.com/gview?embedded=true&url=http://www.vendor.example/wp/wp-content/uploads/2017/05/vendor-block-datasheet-2017q2.pdf",
          "protecting");
    }

    public String getCategoriesDialogTitle() {
      return LocalizedTextConfig.get(categoriesDialogTitle);
    }

    public String getInternetSecurityLabel() {
      return LocalizedTextConfig.get(internetSecurityLabel);
    }

    public String getItemsBlockedSuffix() {
      return LocalizedTextConfig.get(itemsBlockedSuffix);
    }

    public String getProtectionLevelLabel() {
      return LocalizedTextConfig.get(protectionLevelLabel);
    }

    public String getProtectionLevelValuePrefix() {
      return LocalizedTextConfig.get(protectionLevelValuePrefix);
    }

    public boolean isHideSettingProtectionLevel() {
      return hideSettingProtectionLevel;
    }

    public void setCategoriesDialogTitle(final String categoriesDialogTitle) {
      this.categoriesDialogTitle = categoriesDialogTitle;
    }

    public void setHideSettingProtectionLevel(final boolean hideSettingProtectionLevel) {
      this.hideSettingProtectionLevel = hideSettingProtectionLevel;
    }

    public void setInternetSecurityLabel(final String internetSecurityLabel) {
      this.internetSecurityLabel = internetSecurityLabel;
    }

    public void setItemsBlockedSuffix(final String itemsBlockedSuffix) {
      this.itemsBlockedSuffix = itemsBlockedSuffix;
    }

    public void setProtectionLevelLabel(final String protectionLevelLabel) {
      this.protectionLevelLabel = protectionLevelLabel;
    }

    public void setProtectionLevelValuePrefix(final String protectionLevelValuePrefix) {
      this.protectionLevelValuePrefix = protectionLevelValuePrefix;
    }

    /**
     * Always true for this feature, whatever the inherited field holds.
     */
    @Override
    public boolean getUsesWiFi() {
      return true;
    }
  }

  /**
   * Settings for the SECUREWIFI feature, with three flags that hide its settings rows and prompt.
   */
  public static class SecureWifiFeatureUIConfig extends BaseFeatureUIConfig {

    private boolean hideSettingProtectSecureWifis = false;
    private boolean hideSettingServerRegion = false;
    private boolean hideDoNotWarnListPrompt = false;

    /**
     * Fills the base with the secure* keys, a fixed url and the verb "securing".
     */
    public SecureWifiFeatureUIConfig() {
      super(LocalizedTextConfig.CustomizableStrings.secureFeatureTitle.name(),
          LocalizedTextConfig.CustomizableStrings.secureFeatureName.name(),
          LocalizedTextConfig.CustomizableStrings.secureFeatureHomeStatusTitle.name(),
          LocalizedTextConfig.CustomizableStrings.secureFeatureDescription.name(),
          "http://www.vendor.example/control", "securing");
    }

    public boolean isHideDoNotWarnListPrompt() {
      return hideDoNotWarnListPrompt;
    }

    public boolean isHideSettingProtectSecureWifis() {
      return hideSettingProtectSecureWifis;
    }

    public boolean isHideSettingServerRegion() {
      return hideSettingServerRegion;
    }

    public void setHideDoNotWarnListPrompt(final boolean hideDoNotWarnListPrompt) {
      this.hideDoNotWarnListPrompt = hideDoNotWarnListPrompt;
    }

    public void setHideSettingProtectSecureWifis(final boolean hideSettingProtectSecureWifis) {
      this.hideSettingProtectSecureWifis = hideSettingProtectSecureWifis;
    }

    public void setHideSettingServerRegion(final boolean hideSettingServerRegion) {
      this.hideSettingServerRegion = hideSettingServerRegion;
    }

    /**
     * Always true for this feature, whatever the inherited field holds.
     */
    @Override
    public boolean getUsesWiFi() {
      return true;
    }
  }

  /**
   * Settings for the BONDING feature; getConfig returns this object for that case.
   */
  public static class LanriLixFeatureUIConfig extends BaseFeatureUIConfig {

    private boolean hideSettingLanriLixPolicy = false;

    /**
     * Default constructor fills the base with the bond* keys, a fixed url and the verb "boosting".
     */
    public LanriLixFeatureUIConfig() {
      super(LocalizedTextConfig.CustomizableStrings.bondFeatureTitle.name(),
          LocalizedTextConfig.CustomizableStrings.bondFeatureName.name(),
          LocalizedTextConfig.CustomizableStrings.bondFeatureHomeStatusTitle.name(),
          LocalizedTextConfig.CustomizableStrings.bondFeatureDescription.name(),
          "http://www.vendor.example/bond", "boosting");
    }

    /**
     * Lets a caller supply all six identifying values in place of the bond* defaults.
     */
    public LanriLixFeatureUIConfig(final String featureTitle, final String featureName,
        final String featureHomeStatusTitle, final String description, final String url,
        final String verb) {
      super(featureTitle, featureName, featureHomeStatusTitle, description, url, verb);
    }

    public boolean isHideSettingLanriLixPolicy() {
      return hideSettingLanriLixPolicy;
    }

    public void setHideSettingLanriLixPolicy(final boolean hideSettingLanriLixPolicy) {
      this.hideSettingLanriLixPolicy = hideSettingLanriLixPolicy;
    }

    /**
     * Always true for this feature, whatever the inherited field holds.
     */
    @Override
    public boolean getUsesWiFi() {
      return true;
    }
  }

  private boolean showOldUi = false;
  /**
   * Each feature field starts with its subclass's defaults, so getConfig returns a usable object
   * before any setter runs.
   */
  private SecureWifiFeatureUIConfig secureWifiFeatureUI = new SecureWifiFeatureUIConfig();
  private DataDoubleFeatureUIConfig dataDoublerFeatureUI = new DataDoubleFeatureUIConfig();
  private SafeWebFeatureUIConfig safeWebFeatureUI = new SafeWebFeatureUIConfig();
  private LanriLixFeatureUIConfig lanriLixFeatureUI = new LanriLixFeatureUIConfig();
  /**
   * Home uses literal title and name text in place of keys, and null status title, description and
   * verb.
   */
  private HomeUIConfig homeFeatureUI = new HomeUIConfig("HOME", "Home", null, null,
      "http://www.vendor.example", null);
  /**
   * Maps feature names to screen order. A negative value hides the feature, and equal values are
   * allowed. The double-brace form builds an anonymous HashMap subclass, so key iteration order is
   * unspecified and the values alone decide order.
   */
  private Map<String, Integer> displayOrder = new HashMap<String, Integer>() {{
    put("securewifi", 0);
    put("bonding", 1);
    put("optimize", 2);
    put("safeweb", 3);
  }};
  private boolean promptWhenNotificationPermissionIsDeclined = false;
  private boolean showHomeStatusFooter = false;
  private boolean showAsHomeOnly = false;
  private boolean showGlobalEnabledToggle = true;
  private boolean showFeatureEnabledToggles = true;
  /**
   * Must be one of the three FeatureStats constants or null, or validate rejects it.
   */
  private Integer numMainFeatureStatsDays = FeatureStats.TWENTY_NINE_VALUE;

  /**
   * The static helpers read the global config instance, not the object they are called on; a
   * missing config becomes an IllegalStateException.
   */
  public static String getFeatureDescription(FeatureType feature) {
    try {
      return MoboConfigInstance.get().getGlobal().getFeatureUI()
          .getConfig(feature).getDescription();
    } catch (WrappedException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String getFeatureDisplayName(FeatureType feature) {
    try {
      return MoboConfigInstance.get().getGlobal().getFeatureUI()
          .getConfig(feature).getFeatureName();
    } catch (WrappedException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Unlike the other helpers, a missing config gives null here in place of an exception.
   */
  public static String getFeatureHomeStatusTitle(FeatureType feature) {
    try {
      return MoboConfigInstance.get().getGlobal().getFeatureUI().getConfig(feature)
          .getFeatureHomeStatusTitle();
    } catch (WrappedException e) {
      // ignore
    }
    return null;
  }

  public static String getFeatureTitle(FeatureType feature) {
    try {
      return MoboConfigInstance.get().getGlobal().getFeatureUI().getConfig(feature).getFeatureTitle();
    } catch (WrappedException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String getFeatureVerb(FeatureType feature) {
    try {
      return MoboConfigInstance.get().getGlobal().getFeatureUI().getConfig(feature).getVerb();
    } catch (WrappedException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * When the feature has no config, falls back to the global external-links website in place of
   * failing.
   */
  public static String getFeatureWebsite(FeatureType feature) {
    try {
      return MoboConfigInstance.get().getGlobal().getFeatureUI().getConfig(feature).getUrl();
    } catch (WrappedException e) {
      return MoboConfigInstance.get().getGlobal().getExternalLinks().getWebsite();
    }
  }

  /**
   * Returns the live stored object, not a copy, so changes made through it change this config. Any
   * feature outside these five cases throws, which validate uses to detect features without
   * settings.
   */
  public BaseFeatureUIConfig getConfig(FeatureType feature) throws WrappedException {
    switch (feature) {
      case BONDING:
        return lanriLixFeatureUI;
      case OPTIMIZE:
        return dataDoublerFeatureUI;
      case SECUREWIFI:
        return secureWifiFeatureUI;
      case SAFEWEB:
        return safeWebFeatureUI;
      case HOME:
        return homeFeatureUI;
      default:
        throw new WrappedException("No config for feature " + feature);
    }
  }

  public DataDoubleFeatureUIConfig getDataDoublerFeatureUI() {
    return dataDoublerFeatureUI;
  }

  public Map<String, Integer> getDisplayOrder() {
    return displayOrder;
  }

  /**
   * Converts each visible name, in display order, to a FeatureType; any name fromName rejects
   * becomes an IllegalStateException that names it.
   */
  public List<FeatureType> getDisplayOrderAsUIFeatureList() {
    ArrayList<FeatureType> featureTypes = new ArrayList<>();

    for (String featureName : getDisplayOrderList()) {
      try {
        featureTypes.add(FeatureType.fromName(featureName));
      } catch (Exception e) {
        String error = "FeatureUIConfig.getDisplayOrderAsUIFeatureList() feature name invalid="
            + featureName;
        throw new IllegalStateException(error);
      }
    }

    return featureTypes;
  }

  /**
   * Builds the visible names sorted by their order value. For the default table it returns
   * securewifi, bonding, optimize, safeweb; setting safeweb to -1 drops it and leaves three names.
   */
  public String[] getDisplayOrderList() {
    Map<String, Integer> showOnlyDisplayableMap = new HashMap();

    if (displayOrder != null && !displayOrder.isEmpty()) {
      for (String featureName : displayOrder.keySet()) {
        // Keeps only entries with a value of zero or more, so negative values never reach the
        // sorted list.
        if (displayOrder.get(featureName) >= 0) {
          showOnlyDisplayableMap.put(featureName, displayOrder.get(featureName));
        }
      }
    }

    // Keys and values are copied into separate lists so the values can be sorted while the keys
    // stay matchable by lookup.
    List<String> displayOrderArrayList = new ArrayList<>(showOnlyDisplayableMap.keySet());
    List<Integer> orderStringArrayList = new ArrayList<>(showOnlyDisplayableMap.values());

    // Sorting the values fixes the output order; the key list is then scanned once per value.
    Collections.sort(orderStringArrayList);

    // LinkedHashMap keeps keys in the order they are put, which is the sorted order built by the
    // loop below.
    LinkedHashMap<String, Integer> finalPrefMap = new LinkedHashMap<>();
    for (Integer order : orderStringArrayList) {
      Iterator<String> it = displayOrderArrayList.iterator();
      while (it.hasNext()) {
        String featureType = it.next();
        // Every key whose value equals the current order is added and removed from the key list.
        // With two keys at order 1, both go in on the first 1, and the second 1 finds nothing
        // left, so no key is added twice. Keys that tie keep the key list's order.
        if (showOnlyDisplayableMap.get(featureType).equals(order)) {
          it.remove();
          finalPrefMap.put(featureType, order);
        }
      }
    }

    // The map's keys, in insertion order, become the returned array.
    return finalPrefMap.keySet().toArray(new String[]{});
  }

  /**
   * Maps a screen position to its FeatureType using the same sorted list; a position outside the
   * array raises ArrayIndexOutOfBoundsException before fromName runs.
   */
  public FeatureType getFeatureAtPosition(int position) {
    FeatureType type;
    String labels[] = getDisplayOrderList();
    try {
      type = FeatureType.fromName(labels[position]);
    } catch (WrappedException e) {
      throw new IllegalStateException(e);
    }
    return type;
  }

  /**
   * Returns the index of the feature's label in the sorted visible list, or -1 when it is hidden
   * or absent. With the default table, a label equal to "bonding" gives 1.
   */
  public int getFeaturePosition(FeatureType type) {
    int location = 0;
    String labels[] = getDisplayOrderList();
    for (String label : labels) {
      // The comparison is case-sensitive and uses the type's label field.
      if (type.label.equals(label)) {
        return location;
      }
      location++;
    } // if reached here, not found
    return -1;
  }

  public Integer getNumMainFeatureStatsDays() {
    return numMainFeatureStatsDays;
  }

  /**
   * Counts entries whose value is non-null and zero or more, the same entries the display list
   * keeps. The default table gives 4.
   */
  public int getNumberFeaturesDisplayed() {
    int numberFeaturesDisplayed = 0;
    if (displayOrder != null && !displayOrder.isEmpty()) {
      for (String featureName : displayOrder.keySet()) {
        if (displayOrder.get(featureName) != null && displayOrder.get(featureName) >= 0) {
          numberFeaturesDisplayed++;
        }
      }
    }
    return numberFeaturesDisplayed;
  }

  public SafeWebFeatureUIConfig getSafeWebFeatureUI() {
    return safeWebFeatureUI;
  }

  public SecureWifiFeatureUIConfig getSecureWifiFeatureUI() {
    return secureWifiFeatureUI;
  }

  public LanriLixFeatureUIConfig getLanriLixFeatureUI() {
    return lanriLixFeatureUI;
  }

  /**
   * Matches the label against the table's keys ignoring case and stops at the first match. A
   * feature missing from the table or a null or empty table gives false.
   */
  @Deprecated
  public boolean isFeatureDisplayed(FeatureType feature) {
    boolean isDisplayed = false;
    if (displayOrder != null && !displayOrder.isEmpty()) {
      String featureName = feature.label;
      for (String displayKey : displayOrder.keySet()) {
        if (featureName.equalsIgnoreCase(displayKey)) {
          isDisplayed = displayOrder.get(displayKey) >= 0;
          break;
        }
      }
    }
    return isDisplayed;
  }

  public boolean isPromptWhenNotificationPermissionIsDeclined() {
    return promptWhenNotificationPermissionIsDeclined;
  }

  public boolean isShowAsHomeOnly() {
    return showAsHomeOnly;
  }

  public boolean isShowFeatureEnabledToggles() {
    return showFeatureEnabledToggles;
  }

  public boolean isShowGlobalEnabledToggle() {
    return showGlobalEnabledToggle;
  }

  public boolean isShowHomeStatusFooter() {
    return showHomeStatusFooter;
  }

  public boolean isShowOldUi() {
    return showOldUi;
  }

  public void setDataDoublerFeatureUI(final DataDoubleFeatureUIConfig dataDoublerFeatureUI) {
    this.dataDoublerFeatureUI = dataDoublerFeatureUI;
  }

  /**
   * Replaces the whole order table, so features left out of the new map no longer appear in the
   * display list.
   */
  public void setDisplayOrder(final Map<String, Integer> displayOrder) {
    this.displayOrder = displayOrder;
  }

  public void setNumMainFeatureStatsDays(Integer numMainFeatureStatsDays) {
    this.numMainFeatureStatsDays = numMainFeatureStatsDays;
  }

  public void setPromptWhenNotificationPermissionIsDeclined(
      final boolean promptWhenNotificationPermissionIsDeclined) {
    this.promptWhenNotificationPermissionIsDeclined = promptWhenNotificationPermissionIsDeclined;
  }

  public void setSafeWebFeatureUI(final SafeWebFeatureUIConfig safeWebFeatureUI) {
    this.safeWebFeatureUI = safeWebFeatureUI;
  }

  public void setSecureWifiFeatureUI(final SecureWifiFeatureUIConfig secureWifiFeatureUI) {
    this.secureWifiFeatureUI = secureWifiFeatureUI;
  }

  public void setShowAsHomeOnly(final boolean showAsHomeOnly) {
    this.showAsHomeOnly = showAsHomeOnly;
  }

  public void setShowFeatureEnabledToggles(final boolean showFeatureEnabledToggles) {
    this.showFeatureEnabledToggles = showFeatureEnabledToggles;
  }

  public void setShowGlobalEnabledToggle(final boolean showGlobalEnabledToggle) {
    this.showGlobalEnabledToggle = showGlobalEnabledToggle;
  }

  public void setShowHomeStatusFooter(final boolean showHomeStatusFooter) {
    this.showHomeStatusFooter = showHomeStatusFooter;
  }

  public void setShowOldUi(final boolean showOldUi) {
    this.showOldUi = showOldUi;
  }

  public void setLanriLixFeatureUI(final LanriLixFeatureUIConfig lanriLixFeatureUI) {
    this.lanriLixFeatureUI = lanriLixFeatureUI;
  }

  /**
   * Checks run in order, and the first failure throws, so later problems are not reported.
   */
  @Override
  public void validate() throws IllegalArgumentException {
    // Every FeatureType constant must map to a settings object in getConfig.
    for (FeatureType uiFeature : FeatureType.values()) {
      try {
        getConfig(uiFeature);
      } catch (WrappedException e) {
        throw new IllegalArgumentException("No config for feature " + uiFeature);
      }
    }

    // The null check runs first, so a null table gives the "No displayed features" message in
    // place of a NullPointerException from the key loop.
    if (displayOrder == null || getNumberFeaturesDisplayed() == 0) {
      throw new IllegalArgumentException("No displayed features");
    }
    // Every key, hidden ones included, must be a name that fromName accepts.
    for (String name : displayOrder.keySet()) {
      try {
        FeatureType.fromName(name);
      } catch (WrappedException e) {
        throw new IllegalArgumentException("Invalid feature: " + name);
      }
    }

    // Only the three FeatureStats constants or null are accepted; any other value fails here.
    if (!Arrays
        .asList(FeatureStats.ZERO_VALUE, FeatureStats.SIX_VALUE, FeatureStats.TWENTY_NINE_VALUE,
            null).contains(numMainFeatureStatsDays)) {
      throw new IllegalArgumentException("Invalid numMainFeatureStatsDays: " +
          numMainFeatureStatsDays);
    }
  }
}
