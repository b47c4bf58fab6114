/*
 * Resolves user-facing text by key for the JVM's current locale. It uses a per-language map of
 * configured values and, when a key has no configured value, the built-in default on the matching
 * CustomizableStrings constant. The static get and getArray go through the active config
 * instance's private getString. That method picks a language map by exact language-country code,
 * then by two-letter language prefix, then by defaultLanguage, and follows values that name
 * another key in the same map. Enum defaults are shared mutable state changed through setDefault,
 * as setAppNameDefault does. validate checks the default code, the enum defaults and, when several
 * languages are configured, their codes and key sets.
 */
package com.velledex.common.config;

import app.util.StringUtils;
import app.prefs.Diagnostics;
import app.prefs.PlatformFlags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Localized text configuration, keyed by language and country code (e.g. "enUS").
 */

public class LocalizedTextConfig implements MoboConfigBase {

        /**
         * Each constant's name is the lookup key used in the language maps, and its _default is
         * the text used when no configured value is found. Constants declared without arguments
         * keep the empty-string default.
         */
        public enum CustomizableStrings {

            appName,

            // Setup Wizard
            vpnSetupWizardTitle,
            vpnSetupWizardSubTitle,
            vpnSetupWizardDescription,
            vpnSetupWizardButtonText,
            setupWizBondTitle,
            setupWizBondSubTitle,
            setupWizBondButtonText,
            setupWizBondDescriptionText,
            dnsSetupWizardTitle,
            dnsSetupWizardButtonText,
            
            welcomeSetupWizardTitle,
            welcomeSetupWizardSubTitle,
            welcomeSetupWizardDescription,
            welcomeSetupWizardButtonText,
            
            setupWizardCancelMessage,
            
            premiumFeaturesDividerTitle,
            homePageButtonLabelText,
            subscribeTitleText,
            subscribeMessageText,
            subscribeButtonText,
            confirmSubscriptionButtonText,
            resubscribeButtonText,
            homePageResubscribeButtonLabelText,
            
            subscribePremiumFeaturesTitle,
            subscribePremiumFeaturesContent,  
            
            unsubscribeButtonText,
            unsubscribeCancelButtonText,
            
            unsubscribeTitleText,
            unsubscribeMessageText,
            
            faqTitle,
            supportTitleOverride,
            websiteTitleOverride,
            
            itunesRestoreSuccessfulAlertTitle,
            itunesRestoreFailedAlertTitle,
            
            enabledButtonText,
            disabledButtonText,

            statusSecuredAndBoostedWifiInactive,
            statusSecuredWifiInactive,
            statusBoostedWifiInactive,
            
            home,
            configure,
            more,
            statusSecuredAndBoostedAndProtectedWifi,
            statusSecuredAndBoostedWifi,
            statusSecuredAndProtectedWifi,
            statusBoostedAndProtectedWifi,
            statusSecuredWifi,
            statusBoostedWifi,
            statusProtectedWifi,
            statusNotSecuredOrBoostedWifi,
            statusOptimizedAndProtectedCellular,
            statusOptimizedCellular,
            statusProtectedCellular,
            statusNotOptimizedOrProtectedCellular, 
            statusNoNetworkConnection,
            statusOptimizedInactive,
            statusNotRunning,
            statusProtectedLocalNetwork,
            statusUnprotected,
            statusUnprotectedHotspotEnabled,
            statusUnprotectedOtherVpnActive,  
            tooltipEnabled,
            tooltipEnabledNotRunning,
            tooltipDisabled,
            
            secureFeatureTitle,
            secureFeatureName,
            secureFeatureHomeStatusTitle,
            secureFeatureDescription,
            securePreferenceListing,
            secureHomeDesc,
            joinedUnsecuredNetwork,
            secureGeneralStatus,    
            secureChartLegendTitleDataEncrypted,
            secureChartLegendTitleDataUnencrypted,
            secureChartLegendTitleWifiSessions,
            secureGraphOptionData,
            secureGraphOptionSessions,
            wifiSessionsProtected,
            wifiProtected,
            wifiNetworksToSecure,  
            secureMainLabel,
            secureSubLabel,
            secureFeatureSubLabel,
            secureGeneralStatusLastDay,
            
            secureSettingTitleAutoSecure,
            secureSettingTitleAutoSecureOn,
            secureSettingTitleAutoSecureOff,
            secureSettingTitleServerRegion,
            secureSettingTitleServerRegionSummary,
            disableAutoSecurePromptTitle,
            disableAutoSecurePromptMessage,
            
            cellularSwfActivationWarningTitle,
            cellularSwfActivationWarningBody,
            
            legendTitleWifiSessionsSecured,
            legendTitleWifiSessionsUnsecured,
            allLabel,
            unsecuredOnly, 
            secureServerLocation,
            serverAutoSelectName,
            unsecuredTitle,
            unsecuredWifi,
            unknownWifi,
            warning,
            secureWifiDownDlgMsg,
            proceed,
            disconnect,
            secureWifiCantProtectSite,
            goBack,
            addSecurity,
            skip,
            dontWarnMe,
            proceedWithout,
            
            optimizeFeatureTitle,
            optimizeFeatureName,
            optimizeFeatureHomeStatusTitle,
            optimizeFeatureDescription,
            optimizeHomeDesc,
            optimizeGeneralStatus,
            optimizeGeneralStatusLastDay,
            optimizeGraphOptionUsage,
            optimizeGraphOptionSavings,
            optimizeMainLabel,
            optimizeSubLabel,
            optimizeSavedLabel,           
            
           // Optimize Setting
            optimizeSettingTitleLevel,                     
            optimizeSettingTitleMaxCacheUsage,                     
            optimizeShowByDomainTitle,  
            percentSingular,
            
            blockFeatureTitle,
            blockFeatureName,
            blockFeatureHomeStatusTitle,
            blockFeatureDescription,

            protectionLevelLabel,
            protectionLevelValuePrefix,
            categoriesDialogTitle,
            internetSecurityLabel,    
            blockHomeDesc,
            blockHomeDesc2,
            itemsScannedSuffix,
            itemsBlockedSuffix,
            blockGeneralStatus,
            blockGeneralStatusLastDay,
            blockedRequests,

           activationInputLabel,
           firstNameInputLabel,
           lastNameInputLabel, 
           activationNameEmpty,
           activationInviteInputLabel,
           activationInputInvalid,
           activationInputInvalidMessage,
           activationInvalidDomain,
           activationDefaultErrorNotifMessage,
           activationSetupWizardTitle,
           activationSetupWizardButton,
           activationSetupWizardDescription,
           activationDeepLinkUrlInvalid,
           activationFailed,
           activationConnectionFailed,
           activationResponseParseFailure,
           otherServerError,         
           activationServerError,
           setupWizActivationNamesOnlySubTitle,

            blockGraphOptionScanned,
            blockGraphOptionBlocked,
            blockProviderOfflineNotificationTitle,
            blockProviderOfflineNotificationBody,
            blockMainLabel,
            blockSubLabel,
            blockGraph,
            blockGraphSeriesNameScanned,
            blockGraphSeriesNameBlocked,
            webFiltersLabel,
            protectionLevelLabelTemplate,
            dnsPrivateName,
            dnsPrivateDesc,
            dnsProtectedName,
            dnsProtectedDesc,
            dnsFamilyName,
            dnsFamilyDesc,
            
            bondFeatureTitle,
            bondFeatureName,
            bondFeatureHomeStatusTitle,
            bondFeatureDescription,
            bondHomeDesc,
            bondPreferenceListing,
            bondPreferenceTitle,
            bondConservativeTitle,
            bondConservativeText,
            bondModerateTitle,
            bondModerateText,
            bondAggresiveTitle,
            bondAggresiveText,
            bondDeadzoneSessionsLegendTitle,
            bondAcceleratedSessionsLegendTitle,
            bondBothSessionsLegendTitle,
            bondNotBoostedLegendTitle,
            bondGraphOptionData,
            bondGraphOptionSessions,
            bondSessionsBoostedShort,
            bondBoostedByCellular,
            bondMainLabel,
            bondMain2ndLabel,
            bondSubLabel,
            bondGeneralStatus,
            bondGeneralStatusLastDay,
            bondPerformanceIncrease,
            bondBoostByCellular,
            
            bondUnsupportedTitle,
            bondUnsupportedMessage,
            bondSettingTitleCellularUsagePolicy,
            bondSettingUsupportedPolicy, 
                
            legendTitleBondMode0And1,
            legendTitleBondMode2,
            legendTitleBondMode3,
            
            bytes,
            kilobytes,
            megabytes,
            gigabytes,    

            on,
            off,
            turnOffConfirmation,
            globalEnableDisable,
            globalBtnOn,
            globalBtnOff,  
            
            statusEnabled,
            vpnProfileRevoked,
            statusNone,
            statusDisabled,
            statusInitializing,
            statusSuspended,
            statusNotActivated,
            statusDisabledManualMode,
            statusUnprotectedBase,
            /**
             * The only constant here with a non-empty built-in default, so on English locales
             * hasTranslation reports it as translated even without configuration.
             */
            statusCaptivePortal("Wi-Fi requires login"),
            featureSettingsPlaceholder,
            inTheLast30Days,
            evnoTraLastDay,
            evnoTraLastWeek,
            evnoTraLast4Weeks,
            featureSecondaryNoStats,
            timeFrameLast24Hours,
            timeFrameLast7Days,
            timeFrameLast4Weeks,
            timeFrameAllTime,           
            oneDayTrend,
            oneWeekTrend,
            oneMonthTrend,
            allTimeTrend,
            learnMore,
    
            contactAppName,
            requestMoreInfo,
            support,
            frequentlyAskedQuestions,       
            settingsTitle,
            configureTheApp,
            reportProblem,
            about,
            versionCopyrightPatents,
            thirdPartyLicenses,
            privacyPolicy,
            termsOfService,
            melvinorCopyrightText,
            melvinorPatentsText,
            developerSettings,
            
            openInBrowser,
            subscriptionLicenseNotFoundTitle,
            subscriptionLicenseNotFoundMessage,
            subscriptionSuccess,
            licenseTermsConditionsPolicy,
            purchaseFailedPromptTitle,
            purchaseTimedOutPromptTitle,
            purchaseRequiresAdminPromptMessage,
            accountAlertPromptTitle,
            purchaseRequiresOwnerPromptMessage,
            subscriptionLicenseNotFoundPromptMessage,
            restorePurchases,
            registrationProgressDialog,
            registrationProgressDialogTrialSurvey,
            registrationProgressDialogEmail,
            
            setupWizCancelTitle,
            setupWizCancelMessage,
            setupWizCancelNegative,
            setupWizCancelPositive,
            setupWizCancelWifiTitle,
            setupWizCancelWifiMessage,
            setupWizCancelWifiNegative,
            setupWizCancelWifiPosition,
            cancelSurvey,
            feedbackDialogBtnYes, 
            feedbackDialogBtnNo, 
            setupWizInputTitle,
            setupWizInputValidationErrorDialogTitle,
            setupWizInputFieldTitleEmail,
            setupWizInputFieldPlaceholderEmail,
            setupWizInputFieldTitleFullname,
            setupWizInputFieldPlaceholderFullname,
            setupWizardEmailSetupRequiredMessage,
            setupWizardConfirmParticipationViaEmailMessage,
            setupWizardSendConfirmationEmailMessage,
            
            notifCaptiveportalTitle,
            notifCaptiveportalBody,
            notifCaptiveportalPositiveAction,
            notifCaptiveportalNegativeAction,
            dlgCaptiveportalTitle,
            dlgCaptiveportalBody,
            dlgCaptiveportalButton1,
            dlgCaptiveportalButton2,
                        
           nameFieldLabel,
           emailLabel,
           descriptionLabel,
           moreInfoLabel,
           chkAttachExtra,
           btnSubmit,
           
           hintProblemName,
           problemNameError,
           hintProblemEmail,
           problemEmailErrorEmpty,
           problemEmailErrorInvalid,
           hintProblemDesc,
           problemDescError,
           hintProblemMoreInfo,
           hintProblemMoreContent,
           problemMoreInfoError,
           missingData,
           missingDataPromptMessage,
           prNameMissing,
           prEmailMissing,
           prDescriptionMissing,
           prMoreInfoMissing,
           sendingProblemReport,
           prSendSuccessTitle,
           prSendSuccessMessage,
           prSendFailureMessageTemplate,
           problemReport,
           
           prBackgroundSendTitle,
           prBackgroundSendMessage,
           prBackgroundSendButton,           
           otherSingular,

           errorToastMessage,
           loadingPleaseWait,
           loading,
           wifiSingular,
           unknown,
           dismiss, 
           performanceIncrease, 
           batterySaverReenableDetailed,
           dataBlockedTitle,
           dataBlockedDetailed,  

           promptButtonCancel,
           promptButtonOK,
           promptButtonCopy,
           cellularDataIsNotAvailablePromptTitle,
           openSettings,      
           enableNotificationsPromptTitle,
           promptButtonNo,
           promptButtonYes, 
           promptRenableTitle,
           promptiOSVPNResetTitle,
           promptiOSVPNResetMessage, 
           
           appInfoHeader,
           deviceIDText,
           mcogInfoText,
           mcagInfoText,

           // enum translation lists 
           serverRegionNamesNondev,
           /**
            * These keys resolve to arrays through getArray. Each element of the resolved array is
            * itself passed through get, so elements may be key names.
            */
           serverRegionValuesNondev,
           wifiNetworksToSecureNames,
           wifiNetworksToSecureValues, 
           dataSavingsLevelNames,
           dataSavingsLevelNamesWithoutDescriptions,
           dataSavingsLevelDescriptions,
           dataSavingsLevelValues,
           cachePercentNames,
           cachePercentValues,

           // Notifications
           notificationVpnDisabledTitle(true, ""),
           notificationVpnReenableText(true, ""),
           notificationRunningBackground(true, ""),
           notificationRunningWifiBoosted(true, ""),
           notificationRunningWifiSecured(true, ""),
           notificationRunningWifiProtected(true, ""),
           notificationRunningCellOptimized(true, ""),
           notificationRunningCellProtected(true, ""),
           cellular(true, ""),
           notifBondActiveTitle(true, ""),
           notifBondActiveText(true, ""),
           notifServicePlanTitle(true, ""),
           notifServicePlanText(true, ""),
           notifSubscribedText(true, ""),
           notifWelcomeTitle(true, ""),
           notifWelcomeText(true, ""),
           notifBlockedTitle(true, ""),
           notifBlockedText(true, ""), 
           notifBlockDnsError(true, ""),
           tapToProtectWifi(true, ""), 
           notifUpgradeRequiredTitle(true, ""),
           notifUpgradeRequiredMessage(true, ""),
           notifUpgradeRequiredButtonText(true, ""),
           notifCustomDnsIncompatibleTitle(true, ""),
           notifCustomDnsIncompatibleMessage(true, ""),
           notifUnprotectedTitle(true, "");
           
           /**
            * Holds either a String or a String[], so readers must cast to the type that was
            * stored. Changing it affects every later lookup in the process, because enum constants
            * are singletons.
            */
           private Object _default = "";
           
           public void setDefault(Object newDefault) {
                 _default = newDefault;
           }
           
           /**
            * The cast is unchecked, so asking for a String from an array default, or the reverse,
            * fails with ClassCastException at the caller's assignment, not here.
            */
           @SuppressWarnings("unchecked")
           public <T> T getDefault() {
               return (T)_default;
           }    
           
           CustomizableStrings() {
           }
           
           /**
            * Delegates to the two-argument form; only the default value is stored.
            */
           CustomizableStrings(String defaultValue) {
                    this(false, defaultValue);
           }
            
           CustomizableStrings(boolean includeTestBuilds, String defaultValue) {
                  _default = defaultValue;
           }
                
           // for enum translation lists
           CustomizableStrings(String[] defaultValues) {
                    // Same delegation for array defaults; the stored default is the array itself.
                    this(false, defaultValues);
           }
                
           CustomizableStrings(boolean includeTestBuilds, String[] defaultValues) {
                  _default = defaultValues;
           }    
        }; 
    
    // **********************************************************************************
    // Instance stuff
    // **********************************************************************************
    private String defaultLanguage = Locale.ENGLISH.getLanguage() + Locale.US.getCountry();
    /**
     * Outer key is a language-country code such as "frFR". Inner map goes from string key to a
     * String, a String[] or a List of strings.
     */
    private Map<String, Map<String, Object>> textByLanguage = new HashMap<>();

    
    /**
     * Sets the default of the appName string when no localized value is configured for it.
     */
    static public void setAppNameDefault(String appName) {
        CustomizableStrings customizableString = CustomizableStrings.appName;
        // Resolves through the normal lookup, so a value configured for the current language, or a
        // non-empty default already set, leaves the default untouched.
        String existingValue = get(customizableString.name()); 
        if (StringUtils.isEmpty(existingValue)) {
            // Mutates the shared enum constant, so every later fallback to the appName default in
            // this process returns this name.
            customizableString.setDefault(appName);
        }
    }

    
    /**
     * Gets the localized string value for the specified string key in the config file, based on the
     * current language configured at Java {@link Locale}.
     * 
     * @param stringKey the localized string.key used to map back to the locale specific raw string
     *            configured and returned
     * @return the localized string associated with stringKey
     */
    public static String get(final String stringKey) {
        if(stringKey == null) {
            return null;
        }
        // The cast assumes the key resolves to a String. Array-valued keys belong to getArray.
        String localText = (String)MoboConfigInstance.get().getLocalizedText().getString(stringKey);
        // A result equal to the key means nothing was found. Non-enum keys make valueOf throw
        // IllegalArgumentException, which is swallowed, so the key itself is returned as the text.
        if (localText.equals(stringKey)) {
            try {
                CustomizableStrings value = CustomizableStrings.valueOf(stringKey);
                localText = value.getDefault();
            } catch (Exception e){
                // Don't do anything special.
                // Localizing with the stringKey.
            }
        }
        return localText;
    }


   /**
    * Gets the localized array/enum mappings for the specified string key. The language locale
    * detection is the same as get().
    * 
    * @param stringKey the localized string.key used to map back to the
    *            locale specific raw string array configured and returned
    * @return the localized string array associated with platform config value
    */
   public static String[] getArray(final String stringKey) {
       if(stringKey == null) {
           return null;
       }
       // Kept as Object because a configured value may arrive as a List, a String[] or, when
       // nothing is found, the key string itself.
       Object localizedArray = MoboConfigInstance.get().getLocalizedText().getString(stringKey);

       String[] returnedArray = null;
       // For an enum key with an array default, getString's String cast of the default fails and
       // it returns the key, which this equality test catches. When nothing is configured,
       // stringKey must be an enum name, or valueOf throws IllegalArgumentException to the caller.
       if (localizedArray == null || stringKey.equals(localizedArray)) {
           CustomizableStrings value = CustomizableStrings.valueOf(stringKey);
           returnedArray = (String[])value.getDefault();
       } else {           
          // Configured arrays may be parsed as lists. Converting them keeps the element order.
          if (localizedArray instanceof List) {
              List<String> arrayAsList = (List<String>)localizedArray;
              returnedArray = arrayAsList.toArray(new String[0]);
          } else {
              returnedArray = (String[])localizedArray;
          }
       }
       
       // localize each element into a copy, leaving shared default or configured arrays intact
       returnedArray = returnedArray.clone();
       for (int i=0; i < returnedArray.length; i++) {
           // Each element goes back through get, so an element naming a key becomes that key's
           // text, while plain text passes through unchanged. For example, an element "on" becomes
           // the text resolved for the "on" key.
           returnedArray[i] = LocalizedTextConfig.get(returnedArray[i]); 
       }
       return returnedArray;      
   }  
    
    /**
     * languageCountryCode must be at least 2 chars for language, usually followed by 2 for country,
     * e.g. "en" + "US" = "enUS". Anything shorter throws.
     */
    private <T> T getString(String languageCountryCode, String stringKey) {
        // Only two characters are needed here because getLanguageMap falls back to the first two
        // characters when the full code has no exact entry.
        if (StringUtils.isEmpty(languageCountryCode) || languageCountryCode.length() < 2) {
            throw new IllegalArgumentException("languageCountryCode must define a language (2 chars) concatenated with country (2 chars): "
                    + languageCountryCode);
        }

        Map<String, Object> textByKey = getLanguageMap(languageCountryCode);
        if (textByKey == null) {
            // For example, with defaultLanguage "enUS" and locale "deDE" and no "de" map, the
            // lookup is retried against "enUS". The equality check stops the recursion when the
            // default itself has no map.
            if (!languageCountryCode.equals(defaultLanguage)) {
                // for un-configured languages, use the string of the default language if available
                return getString(defaultLanguage, stringKey);
            }
            // fall back to the defaults below
        } else {
            // When the language map exists but lacks this key, the default language's map is not
            // consulted. The lookup goes straight to the enum default below.
            Object value = textByKey.get(stringKey);
            if (value != null) {

            	// A string value that is also a key in the same map acts as an alias and is
            	// resolved again. For example, "a" mapped to "b" and "b" mapped to "Hello" yields
            	// "Hello" for "a".
            	if (value instanceof String &&
            			textByKey.containsKey(value)) {

            		value = getString(languageCountryCode, (String)value);
            	}

                return (T) value;
            }
        }

        // fall back to the CustomizableStrings default, else the key itself
        try {
            // The default text is itself looked up as a key, so a default naming a configured key
            // resolves to that key's text. Plain text such as "Wi-Fi requires login" is not found
            // and comes back unchanged. For a non-enum key, valueOf throws, and an array default
            // fails the String cast; both are caught and the key is returned.
            CustomizableStrings value = CustomizableStrings.valueOf(stringKey);
            stringKey = (String) getString(languageCountryCode, (String) value.getDefault());
        } catch (Exception e){
        }
        return (T)stringKey;
    }

    /**
     * Builds the code from the JVM default Locale, e.g. "fr" + "FR" = "frFR". A locale with no
     * country gives only the language, which getString() matches by language prefix.
     */
    private static String getCurrentLanguageAndCountryCode() {
        return Locale.getDefault().getLanguage() + Locale.getDefault().getCountry();
    }

    private Map<String, Object> getLanguageMap(String language) {
        // Exact code wins, for example "frCA" over any other "fr" entry.
        if (textByLanguage.containsKey(language)) {
            return textByLanguage.get(language);
        }

        // default to "same language for any country"
        String languageRoot = language.substring(0, 2);
        // With several entries sharing the prefix, for example "enGB" and "enAU" for a lookup of
        // "enNZ", which one is returned depends on HashMap iteration order and is not fixed.
        for (Map.Entry<String, Map<String, Object>> entry : textByLanguage.entrySet()) {
            if (languageRoot.equals(entry.getKey().substring(0, 2))) {
                return entry.getValue();
            }
        }

        // Null tells getString to fall back to the default language or the enum default.
        return null;
    }

    private <T> T getString(final String stringKey) {
        // Reads Locale.getDefault on every call, so a change to the JVM default locale takes
        // effect on the next lookup without rebuilding anything.
        return (T)getString(getCurrentLanguageAndCountryCode(), stringKey);
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    /**
     * Returns the live map, so changes by callers alter lookups directly.
     */
    public Map<String, Map<String, Object>> getTextByLanguage() {
        return textByLanguage;
    }

    public boolean hasTranslation(final CustomizableStrings id) {
        // Uses the same exact-then-prefix map choice as getString, but never falls back to
        // defaultLanguage's map.
        String languageCode = getCurrentLanguageAndCountryCode();
        Map<String, Object> languageMap = getLanguageMap(languageCode);
        if (languageMap != null) {
            if (languageMap.containsKey(id.name())) {
                return true; // found a config override
            }
        }

        // For example, a constant with a non-empty default counts as translated on "enGB" without
        // configuration, but not on "frFR". Array defaults always give a non-empty toString, so
        // they count too.
        if (languageCode.startsWith(Locale.ENGLISH.getLanguage())) {
            // for english, a non-empty built-in default counts as a translation
            return id._default == null || StringUtils.isEmpty(id._default.toString()) ? false : true;
        }

        return false;
    }

    // **********************************************************************************
    // Java Bean stuff
    // **********************************************************************************

    public void setDefaultLanguage(final String defaultLanguage) {
        // Not checked until validate runs. Lookups before that use whatever code is stored here.
        this.defaultLanguage = defaultLanguage;
    }

    /**
     * Stores the caller's map itself, so the caller's later edits show up in lookups.
     */
    public void setTextByLanguage(final Map<String, Map<String, Object>> textByLanguage) {
        this.textByLanguage = textByLanguage;
    }

    // **********************************************************************************
    // Misc config stuff
    // **********************************************************************************

    @Override
    public void validate() throws IllegalArgumentException {
        // Requires at least four characters so that both the language part (0 to 2) and the
        // country part (2 to 4) can be checked below.
        if (StringUtils.isEmpty(defaultLanguage) || defaultLanguage.length() < 4) {
            throw new IllegalStateException("defaultLanguage cannot be empty. Must define language (2 chars) followed by county (2 chars)");
        }
        
        // For example, "enUS" passes with "en" as the language and "US" as the country.
        if (!isValidLanguage(defaultLanguage)) {
            throw new IllegalArgumentException("default language not supported: " + defaultLanguage);
        }
        if (!isValidCountry(defaultLanguage)) {
            throw new IllegalArgumentException("default country not supported: " + defaultLanguage);
        }
        
        // Ensure no enum has a default value equal to its own name
        CustomizableStrings[] values = CustomizableStrings.values();
        StringBuilder missingDefaults = new StringBuilder();
        for (CustomizableStrings value : values) {
            try {
                // A default equal to its own name could not be told apart from the key that
                // lookups return when nothing is found. getDefault on an array default makes
                // equals return false, not throw.
                if (value.name().equals(value.getDefault())) {
                    missingDefaults.append(" ").append(value.name());
                }
            } catch (Exception e) {
                // ignored
            }
        }
        if (missingDefaults.length() > 0) {
            throw new IllegalStateException("CustomizableStrings enums cannot have a default value equal to their enum name: " + missingDefaults);
        }

        // With zero or one configured language, no language codes or key sets are checked.
        if (textByLanguage.size() > 1) {
	        ArrayList<String> languages = new ArrayList<>(textByLanguage.keySet());
	        for (String language : languages) {
	            if (!isValidLanguage(language)) {
	                throw new IllegalArgumentException("language not supported: " + language);
	            }
	            if (!isValidCountry(language)) {
	                throw new IllegalArgumentException("country not supported: " + language);
	            }
	        }
	
	        // ensure that every language has the same set of keys
	        for (int index = 0; index < languages.size() - 1; index++) {
	            // The default language is excluded from the comparison, so it may define a
	            // different key set. For example, with "enUS" as the default plus "frFR" and
	            // "deDE", only "frFR" and "deDE" are compared.
	            String language1 = languages.get(index);
	            if (defaultLanguage.equals(language1)) { // skip the default language
	                continue;
	            }
	            Set<String> keys1 = textByLanguage.get(languages.get(index)).keySet();
	
	            for (int j=index + 1; j < languages.size(); j++) {
	                String language2 = languages.get(j);
	                if (defaultLanguage.equals(language2)) { // skip the default language
	                    continue;
	                }
	                Set<String> keys2 = textByLanguage.get(language2).keySet();
	                // Under J2objc only the key counts are compared, so two languages with equal
	                // counts but different keys pass there.
	                if (PlatformFlags.isJ2objc() ? keys1.size() != keys2.size() : !keys1.equals(keys2)) {
	                    throw new IllegalStateException("All localize languages must define the same textId keys. There is a difference between '" + languages.get(index) + "' and '" +
	                            languages.get(j));
	                }
	            }
	
	            // Make sure that there are no localized string ids present that are unknown
	            if (Diagnostics.debugEnabled) {
    		        // Copies the key set so it can be walked by index.
    		        List<String> keys = new ArrayList<>(keys1);
    		        for (int i=0; i < keys.size(); i++) {
    		            String key = keys.get(i);
    		            try {
    		                // valueOf throws IllegalArgumentException for a name that is not an
    		                // enum constant, and that exception is rethrown as
    		                // IllegalStateException naming the key.
    		                Diagnostics.assertTrue(CustomizableStrings.valueOf(key) != null);
    		            } catch (IllegalArgumentException e) {
    		                throw new IllegalStateException("Unknown localized string: " + key);
    		            }
    		        }
	            }
	        }
        }
    }
    
    private static boolean isValidLanguage(String language) {
        // Codes shorter than two characters cannot contain a language, so they fail without a
        // search.
        if(language == null || language.length() < 2) {
            return false;
        }
        language = language.substring(0, 2);
        
        // Compares case-sensitively against the JDK's two-letter lowercase ISO 639 codes, so "EN"
        // fails where "en" passes.
        String[] languages = Locale.getISOLanguages();
        for (String lang : languages) {
            if (language.equals(lang)) {
                return true;
            }
        }                        
        return false;
    }
    
    private static boolean isValidCountry(String language) {
        // Needs characters 2 to 4, so a code with only a language, such as "fr", fails.
        if(language == null || language.length() < 4) {
            return false;
        }
        language = language.substring(2, 4);
        
        // Compares case-sensitively against the JDK's two-letter uppercase ISO 3166 codes, so
        // "frfr" fails while "frFR" passes.
        String[] languages = Locale.getISOCountries();
        for (String lang : languages) {
           if (language.equals(lang)) {
               return true;
           }
        }     
        return false;
    }
}
