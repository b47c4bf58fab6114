/*
 * Holds the settings for one setup wizard screen: an action and a type, texts, an image name,
 * color overrides, an optional nested sub-step and an optional input configuration. Action and
 * type are kept as enum names in strings and turned into enums by valueOf in getStepAction and
 * getType. The text getters pass the stored value through LocalizedTextConfig.get, while toString
 * prints the stored values unchanged. validate runs its checks in a fixed order, throws
 * IllegalArgumentException at the first failure and recurses into the sub-step and the input
 * configuration, so a step that has passed it can call getStepAction without failing.
 */
package com.velledex.common.config;

import app.util.FormatHelper;
import app.prefs.PlatformFlags;
import app.util.StringUtils;

import java.util.regex.Pattern;

/**
 * Configuration for setup steps. 
 */
public class SetupStepConfig implements MoboConfigBase {
    /**
     * validate and getStepAction resolve the action string against these names by exact,
     * case-sensitive match.
     */
    public static enum SetupWizardStepAction {
        NO_ACTION,
        PROMPT_VPN,
        PROMPT_WIFI,
        OPTIMIZE_CELLULAR,
        COLLECT_USER_INFO,
        ACTIVATION_LINK,
        REQUEST_ACTIVATION_INVITE;
    }
    
    /**
     * The enum type of the associated setup step.
     */
    public static enum SetupWizardType {
        DISPLAY_ONLY,
        BOND_SETTING,
        /**
         * Note: This type of setup step must define the inputConfig.
         */
        DATA_COLLECTION,
        
        SAFEWEB_SETTING,
        
        INPUT_FIELD
    }
    
    /**
     * Stored as a SetupWizardStepAction name and has no default, so validate rejects any step
     * whose action was never set.
     */
    private String action;
    /**
     * Text fields default to empty strings, so title and buttonText fail validate until they are
     * set; their getters return localized text.
     */
    private String buttonText = "";
    private String cancelButtonText = "";
    private boolean centerDescription = true;
    private String descriptionBottomText = "";
    private String descriptionIndent = "";
    private String descriptionText = "";
    /**
     * Nested step with the same structure; when set, validate requires subActionButtonText and
     * validates this step recursively, wrapping any failure as "Invalid subAction".
     */
    private SetupStepConfig subAction = null;
    private String subtitle = "";
    private String subActionButtonText = "";
    private String title = "";
    private String imageName = "cell_wifi";
    /**
     * Defaults to the DISPLAY_ONLY name, so getType works on a step whose type was never set;
     * DATA_COLLECTION additionally requires inputConfig.
     */
    private String type = SetupWizardType.DISPLAY_ONLY.name();
    /**
     * A null override means none is applied; a non-null value that validate checks must be "#"
     * followed by three or six hex digits, such as "#1A2B3C" or "#fff".
     */
    private String backgroundColorHexOverride = null;
    private String foregroundColorHexOverride = null;
    private String buttonBackgroundColorHexOverride = null;
    private String buttonTextColorHexOverride = null;
    private String descriptionTextColorHexOverride = null;
    private String subTitleTextColorHexOverride = null;
    private String inputTextColorHexOverride = null;
    private String inputBackgroundColorHexOverride = null;
    private String navBarBackgroundColorHexOverride = null;
    /**
     * Holds a BrandingConfig.StatusBarTextColor name, LIGHT by default; validate checks it only
     * when PlatformFlags.isJ2objc() is true.
     */
    private String statusBarTextColorOverride = BrandingConfig.StatusBarTextColor.LIGHT.name();
    private boolean showIcon = true;
    /**
     * Required when type is DATA_COLLECTION; whenever present it is validated, which in turn needs
     * at least one required input field.
     */
    private SetupInputConfig inputConfig;

    private boolean displayBeforeLicensedUI = false;
    
    private boolean shouldDisplayDataUsagePermissionPrompt = false;
    
    public String getAction() {
        return action;
    }
    
    public String getBackgroundColorHexOverride() {
        return backgroundColorHexOverride;
    }
    
    public String getButtonBackgroundColorHexOverride() {
        return buttonBackgroundColorHexOverride;
    }
    
    /**
     * Returns the localized form of the stored value, whereas toString shows the stored value
     * unchanged.
     */
    public String getButtonText() {
        return LocalizedTextConfig.get(buttonText);
    }
    
    public String getButtonTextColorHexOverride() {
        return buttonTextColorHexOverride;
    }
    
    public String getCancelButtonText() {
        return LocalizedTextConfig.get(cancelButtonText);
    }
    
    public String getDescriptionBottomText() {
        return LocalizedTextConfig.get(descriptionBottomText);
    }
    
    public String getDescriptionIndent() {
        return descriptionIndent;
    }
    
    public String getDescriptionText() {
        return LocalizedTextConfig.get(descriptionText);
    }
    
    public String getDescriptionTextColorHexOverride() {
        return descriptionTextColorHexOverride;
    }
    
    public String getForegroundColorHexOverride() {
        return foregroundColorHexOverride;
    }
    
    public String getImageName() {
        return imageName;
    }
    
    public String getInputBackgroundColorHexOverride() {
        return inputBackgroundColorHexOverride;
    }
    
    public SetupInputConfig getInputConfig() {
        return inputConfig;
    }
    
    public String getInputTextColorHexOverride() {
        return inputTextColorHexOverride;
    }
    
    public String getNavBarBackgroundColorHexOverride() {
        return navBarBackgroundColorHexOverride;
    }
    
    /**
     * Returns null rather than an empty array when no inputConfig is set; otherwise it returns
     * that config's own array, which starts empty.
     */
    public SetupInputConfig.SetupInputConfigField[] getRequiredInputFields() {
        SetupInputConfig.SetupInputConfigField[] result = null;
        if (inputConfig != null) {
            result = inputConfig.getRequiredInputFields();
        }
        return result;
    }
    
    public String getStatusBarTextColorOverride() {
        return statusBarTextColorOverride;
    }
    
    /**
     * Enum.valueOf throws IllegalArgumentException for an unknown name and NullPointerException
     * for null, so this relies on validate having accepted the action first.
     */
    public SetupWizardStepAction getStepAction() {
        return SetupWizardStepAction.valueOf(action);
    }
    
    public SetupStepConfig getSubAction() {
        return subAction;
    }
    
    public String getSubActionButtonText() {
        return LocalizedTextConfig.get(subActionButtonText);
    }
    
    public String getSubTitleTextColorHexOverride() {
        return subTitleTextColorHexOverride;
    }
    
    public String getSubtitle() {
        return LocalizedTextConfig.get(subtitle);
    }
    
    public String getTitle() {
        return LocalizedTextConfig.get(title);
    }
    
    /**
     * Converts the stored name the same way as getStepAction; setType accepts any string, so an
     * unknown name surfaces either here or in validate.
     */
    public SetupWizardType getType() {
        return SetupWizardType.valueOf(type);
    }
    
    public boolean isCenterDescription() {
        return centerDescription;
    }

    public boolean isDisplayBeforeLicensedUI() {
        return displayBeforeLicensedUI;
    }

    public boolean isShouldDisplayDataUsagePermissionPrompt() {
        return shouldDisplayDataUsagePermissionPrompt;
    }

    public boolean isShowIcon() {
        return showIcon;
    }
    
    public void setAction(String action) {
        this.action = action;
    }
    
    public void setBackgroundColorHexOverride(String backgroundColorHexOverride) {
        this.backgroundColorHexOverride = backgroundColorHexOverride;
    }
    
    public void setButtonBackgroundColorHexOverride(String buttonBackgroundColorHexOverride) {
        this.buttonBackgroundColorHexOverride = buttonBackgroundColorHexOverride;
    }
    
    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setButtonTextColorHexOverride(String buttonTextColorHexOverride) {
        this.buttonTextColorHexOverride = buttonTextColorHexOverride;
    }

    public void setCancelButtonText(String cancelButtonText) {
        this.cancelButtonText = cancelButtonText;
    }
    
    public void setCenterDescription(boolean centerDescription) {
        this.centerDescription = centerDescription;
    }
    
    public void setDescriptionBottomText(String descriptionBottomText) {
        this.descriptionBottomText = descriptionBottomText;
    }
    
    public void setDescriptionIndent(String descriptionIndent) {
        this.descriptionIndent = descriptionIndent;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
    }

    public void setDescriptionTextColorHexOverride(String descriptionTextColorHexOverride) {
        this.descriptionTextColorHexOverride = descriptionTextColorHexOverride;
    }

    public void setDisplayBeforeLicensedUI(boolean displayBeforeLicensedUI) {
        this.displayBeforeLicensedUI = displayBeforeLicensedUI;
    }

    public void setForegroundColorHexOverride(String foregroundColorHexOverride) {
        this.foregroundColorHexOverride = foregroundColorHexOverride;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setInputBackgroundColorHexOverride(String inputBackgroundColorHexOverride) {
        this.inputBackgroundColorHexOverride = inputBackgroundColorHexOverride;
    }


    public void setInputConfig(SetupInputConfig inputConfig) {
        this.inputConfig = inputConfig;
    }
    
    public void setInputTextColorHexOverride(String inputTextColorHexOverride) {
        this.inputTextColorHexOverride = inputTextColorHexOverride;
    }

    public void setShouldDisplayDataUsagePermissionPrompt(
        boolean shouldDisplayDataUsagePermissionPrompt) {
        this.shouldDisplayDataUsagePermissionPrompt = shouldDisplayDataUsagePermissionPrompt;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public void setStatusBarTextColorOverride(String statusBarTextColorOverride) {
        this.statusBarTextColorOverride = statusBarTextColorOverride;
    }

    public void setSubAction(SetupStepConfig subAction) {
        this.subAction = subAction;
    }
    
    public void setSubActionButtonText(String subActionButtonText) {
        this.subActionButtonText = subActionButtonText;
    }

    public void setSubTitleTextColorHexOverride(String subTitleTextColorHexOverride) {
        this.subTitleTextColorHexOverride = subTitleTextColorHexOverride;
    }
    
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    @Override
    public String toString() {
        // Appends the raw stored values, not localized text, and labels subtitle as "Text"; of the
        // color overrides, only the seven that validate format-checks appear.
        return FormatHelper.newBuilder("Action: ").append(action)
                .append(" Title: ").append(title)
                .append(" Text: ").append(subtitle)
                .append(" BTN: ").append(buttonText)
                .append(" description: ").append(descriptionText)
                .append(" cancelButtonText: ").append(cancelButtonText)
                .append(" backgroundColorHexOverride: ").append(backgroundColorHexOverride)
                .append(" foregroundColorHexOverride: ").append(foregroundColorHexOverride)
                .append(" descriptionTextColorHexOverride: ").append(descriptionTextColorHexOverride)
                .append(" buttonBackgroundColorHexOverride: ").append(buttonBackgroundColorHexOverride)
                .append(" buttonTextColorHexOverride: ").append(buttonTextColorHexOverride)
                .append(" inputTextColorHexOverride: ").append(inputTextColorHexOverride)
                .append(" inputBackgroundColorHexOverride: ").append(inputBackgroundColorHexOverride)
                .toString();
    }
    
    @Override
    public void validate() throws IllegalArgumentException {
        // Checks the stored title and buttonText, not their localized forms, so a non-empty value
        // passes whatever the lookup would return.
        if (title == null || title.length() == 0) {
            throw new IllegalArgumentException("title cannot be null or empty");
        }
        if (buttonText == null || buttonText.length() == 0) {
            throw new IllegalArgumentException("buttonText cannot be null or empty");
        }
        // The null check comes first because Enum.valueOf rejects a null name with
        // NullPointerException; the try block then turns an unknown name into an
        // IllegalArgumentException that carries the bad value and the cause.
        if (action == null) {
            throw new IllegalArgumentException("step must have an action");
        }
        try {
            SetupWizardStepAction.valueOf(action);
        } catch (Exception e) {
            throw new IllegalArgumentException(FormatHelper.newBuilder("Invalid SetupWizardStepAction=").append(action).toString(), e);
        }
        // The button text is checked before recursing, so a sub-step without subActionButtonText
        // fails here even if the sub-step itself is valid.
        if (subAction != null) {
            if (StringUtils.isEmpty(subActionButtonText)) {
                throw new IllegalArgumentException("subAction must have subActionButtonText");
            }
            try {
                subAction.validate();
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid subAction", e);
            }
        }
        // A null type skips both type checks. Otherwise an unknown name fails first, and then
        // "DATA_COLLECTION" with no inputConfig throws before the inputConfig check below is
        // reached.
        if (type != null) {
            try {
                SetupWizardType.valueOf(type);
            } catch (Exception e) {
                throw new IllegalArgumentException(FormatHelper.newBuilder("Invalid SetupWizardType=").append(type).toString(), e);
            }
            if (type.equals(SetupWizardType.DATA_COLLECTION.toString()) && inputConfig == null) {
                throw new IllegalArgumentException(FormatHelper.buildMessage(FormatHelper.newBuilder("type == "), type, ", inputConfig cannot be null"));
            }
        }

        // Runs for any type that has an inputConfig, not only DATA_COLLECTION, and its exception
        // propagates without wrapping; an empty requiredInputFields fails here.
        if (inputConfig != null) {
            inputConfig.validate();
        }

        // Accepts "#" plus exactly six or exactly three hex digits in either case: "#1A2B3C" and
        // "#abc" pass, while "1A2B3C", "#1A2B" and "#1A2B3C4D" fail. The pattern is compiled again
        // on every validate call.
        Pattern patternName = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");
        // Each override is checked independently in this order, and the first bad value stops
        // validation with a message naming that field and its value.
        if (backgroundColorHexOverride != null && !patternName.matcher(backgroundColorHexOverride).matches()) {
            throw new IllegalArgumentException(FormatHelper.buildMessage(FormatHelper.newBuilder("SetupStepConfig - backgroundColorHexOverride="),
                    backgroundColorHexOverride, " is not valid color hex string"));
        }
        if (foregroundColorHexOverride != null && !patternName.matcher(foregroundColorHexOverride).matches()) {
            throw new IllegalArgumentException(FormatHelper.buildMessage(FormatHelper.newBuilder("SetupStepConfig - foregroundColorHexOverride="),
                    foregroundColorHexOverride, " is not valid color hex string"));
        }
        if (buttonBackgroundColorHexOverride != null && !patternName.matcher(buttonBackgroundColorHexOverride).matches()) {
            throw new IllegalArgumentException(FormatHelper.buildMessage(FormatHelper.newBuilder("SetupStepConfig - buttonBackgroundColorHexOverride="),
                    buttonBackgroundColorHexOverride, " is not valid color hex string"));
        }
        if (buttonTextColorHexOverride != null && !patternName.matcher(buttonTextColorHexOverride).matches()) {
            throw new IllegalArgumentException(FormatHelper.buildMessage(FormatHelper.newBuilder("SetupStepConfig - buttonTextColorHexOverride="),
                    buttonTextColorHexOverride, " is not valid color hex string"));
        }
        if (descriptionTextColorHexOverride != null && !patternName.matcher(descriptionTextColorHexOverride).matches()) {
            throw new IllegalArgumentException(FormatHelper.buildMessage(FormatHelper.newBuilder("SetupStepConfig - descriptionTextColorHexOverride="),
                    descriptionTextColorHexOverride, " is not valid color hex string"));
        }
        if (inputTextColorHexOverride != null && !patternName.matcher(inputTextColorHexOverride).matches()) {
            throw new IllegalArgumentException(FormatHelper.buildMessage(FormatHelper.newBuilder("SetupStepConfig - inputTextColorHexOverride="),
                    inputTextColorHexOverride, " is not valid color hex string"));
        }
        if (inputBackgroundColorHexOverride != null && !patternName.matcher(inputBackgroundColorHexOverride).matches()) {
            throw new IllegalArgumentException(FormatHelper.buildMessage(FormatHelper.newBuilder("SetupStepConfig - inputBackgroundColorHexOverride="),
                    inputBackgroundColorHexOverride, " is not valid color hex string"));

        }
        // Skipped entirely when PlatformFlags.isJ2objc() returns false, so on that path any string
        // or null is kept; otherwise StatusBarTextColor.contains decides whether the value is
        // accepted.
        if (PlatformFlags.isJ2objc() && statusBarTextColorOverride != null
            && !BrandingConfig.StatusBarTextColor.contains(statusBarTextColorOverride)) {
            throw new IllegalArgumentException(
                "SetupStepConfig - statusBarTextColorOverride must the name of a StatusBarTextColor.");
        }
    }
    
}
