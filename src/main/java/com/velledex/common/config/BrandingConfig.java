/*
 * Holds the app's branding settings as mutable fields with defaults. Most fields are color strings
 * of the form "#RRGGBB" or "#RGB". The rest are an ordered array of graph series colors, a few
 * display switches, and a status bar text color stored as an enum constant's name. Setters store
 * their input without checks, so values are only checked when validate is called. validate finds
 * color fields by reflection when their names contain "Hex", checks the series array on its own,
 * and checks the status bar value against StatusBarTextColor only when PlatformFlags.isJ2objc() is
 * true. Each failure surfaces as an IllegalArgumentException naming the item.
 */
package com.velledex.common.config;

import app.util.StringUtils;
import app.prefs.PlatformFlags;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

/**
 * Contains all branding configuration items.
 */
public class BrandingConfig implements MoboConfigBase {
    /**
     * Lists the allowed status bar text colors. The config keeps the choice as a name string (DARK
     * or LIGHT) and matches it against these constants in validate.
     */
    public enum StatusBarTextColor {
        DARK,
        LIGHT;

        /**
         * Compares exactly and case-sensitively with each constant's name. "LIGHT" returns true,
         * while "light", " LIGHT" and null return false; null fails because name().equals(null) is
         * false. Unlike Enum.valueOf, it never throws for an unknown name.
         */
        public static boolean contains(String test) {
            for (StatusBarTextColor c : StatusBarTextColor.values()) {
                if (c.name().equals(test)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Accepts a # followed by exactly six or exactly three hex digits, in either case. "#b5121b"
     * and "#FFF" match; "FFFFFF", "#FFFF" and "#GGGGGG" do not. This constant's name has "HEX" in
     * capitals, so validate's case-sensitive "Hex" scan skips it.
     */
    public static final String HEX_PATTERN = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$";
    private String mainColorHex = "#b5121b";
    private String accentColorHex = "#000000";
    /**
     * Starts empty, as does featureSecondaryTimeFrameTextColHex. These defaults pass validate
     * through its empty-value exemption.
     */
    private String splashBackgroundColorHex = "";
    private String backgroundColorHex = "#FFFFFF";
    private String foregroundColorHex = "#000000";
    private String buttonEnabledBackgroundColorHex = "#2CB023";
    private String buttonDisabledBackgroundColorHex = "#E0E0E0";
    private String buttonEnabledTextColorHex = "#3689ff";
    private String buttonDisabledTextColorHex = "#FFFFFF";
    private String foregroundLineDividerColorHex = "#E1E1E1";
    private String notificationIconColorHex = "#000000";
    private String secondaryBackgroundColorHex = "#F5F5F5";
    private String secondaryTextColorHex = "#666666";
    private String secondaryTitleBackgroundColorHex = "#FFFFFF";
    private String secondaryTitleTextColorHex = "#212121";
    private String tabBarBackgroundColorHex = "#FFFFFF";
    private String tabBarInactiveColorHex = "#888888";
    private String tabBarActiveColorHex = "#4180FF";
    private String settingActiveColorHex = "#00F400";
    private String settingInactiveColorHex = "#888888";
    private String graphBackgroundColorHex = "#FFFFFF";
    private String graphForegroundColorHex = "#666666";
    private String graphToggleActiveBackgroundColHex = "#666666";
    private String graphToggleActiveTextColHex = "#FFFFFF";
    private String graphToggleInactiveBackgroundColHex = "#D9D9D9";
    private String graphToggleInactiveTextColHex = "#FFFFFF";
    /**
     * Graph series colors in order. validate requires at least one entry and tests every entry
     * against HEX_PATTERN, with no empty-value exemption, unlike the single-color fields.
     */
    private String[] graphSeriesColorHexes = {"#4890CD","#69BD60","#FF9B51","#9659A1","#F64856","#686868"};
    private boolean graphShowYGrid = true;
    private String homeBackgroundColorHex = "#FFFFFF";
    private String homeLogoBackgroundColorHex = "#FFFFFF";
    private String homeStatusBackgroundColHex = "#FFFFFF";
    private String homeTitleBackgroundColorHex = "#FFFFFF";
    private String homeTitleTextColorHex = "#000000";
    private boolean showHomeLineDividers = true;
    private String evnoTraIconColHex = "#000000";
    private String evnoTraSubTextColHex = "#000000";
    private String evnoTraNameTextColHex = "#000000";
    private String featureBackgroundColorHex = "#F0F0F0";
    private String featureSecondaryTimeFrameTextColHex = "";
    private boolean applyColorToFeatureScreenStatsIcons = true;
    /**
     * Held as a String rather than the enum, so any text can be set. It is compared with
     * StatusBarTextColor names only inside validate's PlatformFlags.isJ2objc() branch.
     */
    private String statusBarTextColor = StatusBarTextColor.LIGHT.name();
    private boolean shouldOverrideFeatureStatusIconColor = true;

    public String getAccentColorHex() {
        return accentColorHex;
    }

    public String getBackgroundColorHex() {
        return backgroundColorHex;
    }

    public String getButtonDisabledBackgroundColorHex() {
        return buttonDisabledBackgroundColorHex;
    }

    public String getButtonDisabledTextColorHex() {
        return buttonDisabledTextColorHex;
    }

    public String getButtonEnabledBackgroundColorHex() {
        return buttonEnabledBackgroundColorHex;
    }

    public String getButtonEnabledTextColorHex() {
        return buttonEnabledTextColorHex;
    }

    public String getFeatureBackgroundColorHex() {
        return featureBackgroundColorHex;
    }

    public String getEvnoTraIconColHex() {
        return evnoTraIconColHex;
    }

    public String getEvnoTraNameTextColHex() {
        return evnoTraNameTextColHex;
    }

    public String getEvnoTraSubTextColHex() {
        return evnoTraSubTextColHex;
    }

    public String getFeatureSecondaryTimeFrameTextColHex() {
        return featureSecondaryTimeFrameTextColHex;
    }

    public String getForegroundColorHex() {
        return foregroundColorHex;
    }

    public String getForegroundLineDividerColorHex() {
        return foregroundLineDividerColorHex;
    }

    public String getGraphBackgroundColorHex() {
        return graphBackgroundColorHex;
    }

    public String getGraphForegroundColorHex() {
        return graphForegroundColorHex;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller writing into it changes this
     * config's series colors.
     */
    public String[] getGraphSeriesColorHexes() {
        return graphSeriesColorHexes;
    }

    public String getGraphToggleActiveBackgroundColHex() {
        return graphToggleActiveBackgroundColHex;
    }

    public String getGraphToggleActiveTextColHex() {
        return graphToggleActiveTextColHex;
    }

    public String getGraphToggleInactiveBackgroundColHex() {
        return graphToggleInactiveBackgroundColHex;
    }

    public String getGraphToggleInactiveTextColHex() {
        return graphToggleInactiveTextColHex;
    }

    public String getHomeBackgroundColorHex() {
        return homeBackgroundColorHex;
    }

    public String getHomeLogoBackgroundColorHex() {
        return homeLogoBackgroundColorHex;
    }

    public String getHomeStatusBackgroundColHex() {
        return homeStatusBackgroundColHex;
    }

    public String getHomeTitleBackgroundColorHex() {
        return homeTitleBackgroundColorHex;
    }

    public String getHomeTitleTextColorHex() {
        return homeTitleTextColorHex;
    }

    public String getMainColorHex() {
        return mainColorHex;
    }

    public String getNotificationIconColorHex() {
        return notificationIconColorHex;
    }

    public String getSecondaryBackgroundColorHex() {
        return secondaryBackgroundColorHex;
    }

    public String getSecondaryTextColorHex() {
        return secondaryTextColorHex;
    }

    public String getSecondaryTitleBackgroundColorHex() {
        return secondaryTitleBackgroundColorHex;
    }

    public String getSecondaryTitleTextColorHex() {
        return secondaryTitleTextColorHex;
    }

    public String getSettingActiveColorHex() {
        return settingActiveColorHex;
    }

    public String getSettingInactiveColorHex() {
        return settingInactiveColorHex;
    }

    public String getSplashBackgroundColorHex() {
        return splashBackgroundColorHex;
    }

    public String getStatusBarTextColor() {
        return statusBarTextColor;
    }

    public String getTabBarActiveColorHex() {
        return tabBarActiveColorHex;
    }

    public String getTabBarBackgroundColorHex() {
        return tabBarBackgroundColorHex;
    }

    public String getTabBarInactiveColorHex() {
        return tabBarInactiveColorHex;
    }

    public boolean isApplyColorToFeatureScreenStatsIcons() {
        return applyColorToFeatureScreenStatsIcons;
    }

    public boolean isGraphShowYGrid() {
        return graphShowYGrid;
    }

    public boolean isShouldOverrideFeatureStatusIconColor() {
        return shouldOverrideFeatureStatusIconColor;
    }

    public boolean isShowHomeLineDividers() {
        return showHomeLineDividers;
    }

    public void setAccentColorHex(String accentColorHex) {
        this.accentColorHex = accentColorHex;
    }

    public void setApplyColorToFeatureScreenStatsIcons(boolean applyColorToFeatureScreenStatsIcons) {
        this.applyColorToFeatureScreenStatsIcons = applyColorToFeatureScreenStatsIcons;
    }

    public void setBackgroundColorHex(String backgroundColorHex) {
        this.backgroundColorHex = backgroundColorHex;
    }

    public void setButtonDisabledBackgroundColorHex(String buttonDisabledBackgroundColorHex) {
        this.buttonDisabledBackgroundColorHex = buttonDisabledBackgroundColorHex;
    }

    public void setButtonDisabledTextColorHex(String buttonDisabledTextColorHex) {
        this.buttonDisabledTextColorHex = buttonDisabledTextColorHex;
    }

    public void setButtonEnabledBackgroundColorHex(String buttonEnabledBackgroundColorHex) {
        this.buttonEnabledBackgroundColorHex = buttonEnabledBackgroundColorHex;
    }

    public void setButtonEnabledTextColorHex(String buttonEnabledTextColorHex) {
        this.buttonEnabledTextColorHex = buttonEnabledTextColorHex;
    }

    public void setFeatureBackgroundColorHex(String featureBackgroundColorHex) {
        this.featureBackgroundColorHex = featureBackgroundColorHex;
    }

    public void setEvnoTraIconColHex(String evnoTraIconColHex) {
        this.evnoTraIconColHex = evnoTraIconColHex;
    }

    public void setEvnoTraNameTextColHex(String evnoTraNameTextColHex) {
        this.evnoTraNameTextColHex = evnoTraNameTextColHex;
    }

    public void setEvnoTraSubTextColHex(String evnoTraSubTextColHex) {
        this.evnoTraSubTextColHex = evnoTraSubTextColHex;
    }

    public void setFeatureSecondaryTimeFrameTextColHex(String featureSecondaryTimeFrameTextColHex) {
        this.featureSecondaryTimeFrameTextColHex = featureSecondaryTimeFrameTextColHex;
    }

    public void setForegroundColorHex(String foregroundColorHex) {
        this.foregroundColorHex = foregroundColorHex;
    }

    public void setForegroundLineDividerColorHex(String foregroundLineDividerColorHex) {
        this.foregroundLineDividerColorHex = foregroundLineDividerColorHex;
    }

    public void setGraphBackgroundColorHex(String graphBackgroundColorHex) {
        this.graphBackgroundColorHex = graphBackgroundColorHex;
    }

    public void setGraphForegroundColorHex(String graphForegroundColorHex) {
        this.graphForegroundColorHex = graphForegroundColorHex;
    }

    /**
     * Stores the given array reference as is. Null or empty is accepted here and rejected only
     * when validate runs.
     */
    public void setGraphSeriesColorHexes(String[] graphSeriesColorHexes) {
        this.graphSeriesColorHexes = graphSeriesColorHexes;
    }

    public void setGraphShowYGrid(boolean graphShowYGrid) {
        this.graphShowYGrid = graphShowYGrid;
    }

    public void setGraphToggleActiveBackgroundColHex(String graphToggleActiveBackgroundColHex) {
        this.graphToggleActiveBackgroundColHex = graphToggleActiveBackgroundColHex;
    }

    public void setGraphToggleActiveTextColHex(String graphToggleActiveTextColHex) {
        this.graphToggleActiveTextColHex = graphToggleActiveTextColHex;
    }

    public void setGraphToggleInactiveBackgroundColHex(String graphToggleInactiveBackgroundColHex) {
        this.graphToggleInactiveBackgroundColHex = graphToggleInactiveBackgroundColHex;
    }

    public void setGraphToggleInactiveTextColHex(String graphToggleInactiveTextColHex) {
        this.graphToggleInactiveTextColHex = graphToggleInactiveTextColHex;
    }

    public void setHomeBackgroundColorHex(String homeBackgroundColorHex) {
        this.homeBackgroundColorHex = homeBackgroundColorHex;
    }

    public void setHomeLogoBackgroundColorHex(String homeLogoBackgroundColorHex) {
        this.homeLogoBackgroundColorHex = homeLogoBackgroundColorHex;
    }

    public void setHomeStatusBackgroundColHex(String homeStatusBackgroundColHex) {
        this.homeStatusBackgroundColHex = homeStatusBackgroundColHex;
    }

    public void setHomeTitleBackgroundColorHex(String homeTitleBackgroundColorHex) {
        this.homeTitleBackgroundColorHex = homeTitleBackgroundColorHex;
    }

    public void setHomeTitleTextColorHex(String homeTitleTextColorHex) {
        this.homeTitleTextColorHex = homeTitleTextColorHex;
    }

    public void setMainColorHex(String mainColorHex) {
        this.mainColorHex = mainColorHex;
    }

    public void setNotificationIconColorHex(String notificationIconColorHex) {
        this.notificationIconColorHex = notificationIconColorHex;
    }

    public void setSecondaryBackgroundColorHex(String secondaryBackgroundColorHex) {
        this.secondaryBackgroundColorHex = secondaryBackgroundColorHex;
    }

    public void setSecondaryTextColorHex(String secondaryTextColorHex) {
        this.secondaryTextColorHex = secondaryTextColorHex;
    }

    public void setSecondaryTitleBackgroundColorHex(String secondaryTitleBackgroundColorHex) {
        this.secondaryTitleBackgroundColorHex = secondaryTitleBackgroundColorHex;
    }

    public void setSecondaryTitleTextColorHex(String secondaryTitleTextColorHex) {
        this.secondaryTitleTextColorHex = secondaryTitleTextColorHex;
    }

    public void setSettingActiveColorHex(String settingActiveColorHex) {
        this.settingActiveColorHex = settingActiveColorHex;
    }

    public void setSettingInactiveColorHex(String settingInactiveColorHex) {
        this.settingInactiveColorHex = settingInactiveColorHex;
    }

    public void setShouldOverrideFeatureStatusIconColor(boolean shouldOverrideFeatureStatusIconColor) {
        this.shouldOverrideFeatureStatusIconColor = shouldOverrideFeatureStatusIconColor;
    }

    public void setShowHomeLineDividers(boolean showHomeLineDividers) {
        this.showHomeLineDividers = showHomeLineDividers;
    }

    public void setSplashBackgroundColorHex(String splashBackgroundColorHex) {
        this.splashBackgroundColorHex = splashBackgroundColorHex;
    }

    /**
     * Accepts any string, including null or a lowercase name; validate decides when this value is
     * checked.
     */
    public void setStatusBarTextColor(String statusBarTextColor) {
        this.statusBarTextColor = statusBarTextColor;
    }

    public void setTabBarActiveColorHex(String tabBarActiveColorHex) {
        this.tabBarActiveColorHex = tabBarActiveColorHex;
    }

    public void setTabBarBackgroundColorHex(String tabBarBackgroundColorHex) {
        this.tabBarBackgroundColorHex = tabBarBackgroundColorHex;
    }

    public void setTabBarInactiveColorHex(String tabBarInactiveColorHex) {
        this.tabBarInactiveColorHex = tabBarInactiveColorHex;
    }

    /**
     * Throws IllegalArgumentException on the first invalid item and returns normally when every
     * check passes. Checks run in this order: the reflected color fields, then the series array,
     * then the status bar color. getDeclaredFields returns fields in no specified order, so which
     * of several bad colors gets reported is not fixed.
     */
    @Override
    public void validate() throws IllegalArgumentException {
        // Compiled again on each call, because the pattern is kept only as a string constant.
        Pattern colorPattern = Pattern.compile(HEX_PATTERN);

        // Use reflection to validate the format of each color automatically.
        // A hex color attribute whose name doesn't contain "Hex" is not tested here.
        for (Field field : getClass().getDeclaredFields()) {
            // The "Hex" match is case-sensitive, so the boolean fields and statusBarTextColor are
            // not selected, and the array field is excluded by name. getClass() gives the runtime
            // class, so for a subclass instance only that subclass's own declared fields would be
            // scanned.
            if (field.getName().contains("Hex") &&
                !field.getName().equals("graphSeriesColorHexes")) {
                // note: graphSeriesColorHexes will be tested separately since it is not a String.
                String fieldValue;

                try {
                    // Turns off Java access checks for this field so that get can read private
                    // fields.
                    field.setAccessible(true);
                    // String.valueOf turns a null field into the text "null". The checks below
                    // then receive a non-null string that HEX_PATTERN does not match.
                    fieldValue = String.valueOf(field.get(this));

                    // Values that StringUtils.isEmpty reports as empty skip the pattern test and
                    // are accepted. Any other value must match in full, because matches() tests
                    // the whole string, so "#FFFFFF " with a trailing space fails.
                    if (!StringUtils.isEmpty(fieldValue)) {
                        if (!colorPattern.matcher(fieldValue).matches()) {
                            throw new IllegalArgumentException("BrandingConfig - item=" + field.getName() + " is not valid color hex string");
                        }
                    }
                } catch (IllegalAccessException e) {
                    // IllegalAccessException is a checked exception, so it is rethrown as the
                    // unchecked IllegalStateException. Only its message is carried over; it is not
                    // attached as the cause.
                    throw new IllegalStateException(e.getMessage());
                }
            }
        }

        // test graphSeriesColorHexes separately.
        if (graphSeriesColorHexes == null || graphSeriesColorHexes.length == 0) {
            // A null array or one with zero entries fails before the per-entry loop, so at least
            // one series color is always required.
            throw new IllegalArgumentException("BrandingConfig - item=graphSeriesColorHex is missing or empty");
        }

        // Every entry must match HEX_PATTERN, and "" fails here. The message does not say which
        // entry failed.
        for (String hexColor : graphSeriesColorHexes) {
            if (!colorPattern.matcher(hexColor).matches()) {
                throw new IllegalArgumentException("BrandingConfig - item=graphSeriesColorHex is not valid color hex string");
            }
        }

        // These status bar checks run only when PlatformFlags.isJ2objc() returns true; otherwise
        // any value, including null, passes validate.
        if (PlatformFlags.isJ2objc()) {
            // Checked before contains so that null gets its own message; contains alone would just
            // return false for null.
            if (statusBarTextColor == null) {
                throw new IllegalArgumentException("BrandingConfig - statusBarTextColor cannot be null");
            }

            if (!StatusBarTextColor.contains(statusBarTextColor)) {
                throw new IllegalArgumentException("BrandingConfig - statusBarTextColor must" +
                        " the name of a StatusBarTextColor.");
            }
        }
    }
}
