/*
 * Drives the home screen's WelviZaScreen view: it colours and enables the four feature buttons,
 * fills their descriptions, sets the status footer and developer menu items, and can auto-launch a
 * single displayed feature or show the premium dialog. The constructor runs injection before
 * anything else, and every method works on the shared view and preferences. Preference changes and
 * redirect state changes lead to updateFeatureStates, while service state changes lead to
 * updateDebugMenuItems. The nested callbacks hold the presenter weakly and call back into
 * postFeatureUpdate or updateFeatureDescriptions once config or stats arrive. Work bound to
 * another thread goes through the view's handler or the activity's runOnUiThread.
 */
package app.welviza;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.MenuItem;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.app.lanrilix.SimpleLanriLixActivity;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.common.config.ToggleEnabledUIConfig;

import app.cache.ConnectionDetailsManager;
import app.dimens.DrawableIds;
import app.dimens.StringResources;
import app.dimens.ViewIds;
import app.cache.forwarding.ConnectionController;
import app.di.AppSubcomponent2;
import app.di.PreferenceChangeRelay;
import app.di.ProxyController;
import app.home.BaseHomeFeature;
import app.cache.manager.CommandListener;
import app.cache.manager.NetworkRedirectListener;
import app.cache.manager.ProxyControlBase;
import app.cache.manager.ProblemReportSender;
import app.prefs.FeatureType;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.RedirectStateListener;
import app.prefs.ResultCallback;
import app.prefs.ServiceState2;
import app.prefs.TrialManager;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.datausage.stats.DataUsageStats;
import app.setup.auth.JsonUtils;
import app.billing.model.BillingContext;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.SessionProvider;
import f.g.q.j.session.SessionManager;
import app.setup.model.FeatureController;
import app.util.StringUtils;
import app.cache.usage.CacheBackend;
import app.cache.usage.ProblemReportBackend;
import app.cache.usage.ResponseHandler;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Feature presenter that displays membership and feature status, toggle, and host home screen
 *
 */
public class HomePresenter extends BaseHomeFeature implements CommandListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        BillingContext,
        RedirectStateListener {
    /**
     * Logger named after the simple class name and shared by all instances; used for the setup
     * wizard report check, DCP lookup errors and service state logging.
     */
    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(HomePresenter.class.getSimpleName());

    @Inject
    public DaoProvider dataManager;

    @Inject
    public SessionProvider notifier;

    @Inject
    public SessionManager serviceState;

    @Inject
    public PreferencesApi preferences;

    @Inject
    public ResponseHandler featureRegistry;

    @Inject
    public ProxyController featureAvailability;

    @Inject
    public FeatureController securityService;

    @Inject
    public DataCompressionProxyManager dcpManager;

    @Inject
    public CacheBackend configProvider;

    @Inject
    public ConnectionController lanriLixState;

    @Inject
    public TrialManager connectionStatus;

    @Inject
    public ProblemReportBackend problemReporter;

    @Inject
    public ConnectionDetailsManager connectionDetails;

    @Inject
    public ProxyControlBase featureUpdater;

    @Inject
    public ProblemReportSender securityInfo;

    public NetworkRedirectListener serviceManagerHolder;

    /**
     * Set by launchFirstFeature once its switch has run, so the automatic launch happens at most
     * once per presenter instance.
     */
    public boolean setupWizardShown = false;

    public final WelviZaScreen view;

    public final PreferenceChangeRelay stateListener;

    public HomePresenter(AppSubcomponent2 subcomponent, WelviZaScreen view) {
        subcomponent.injectConfigHandler(this);
        this.view = view;
        stateListener = new PreferenceChangeRelay(this);
    }

    /**
     * Config callback that refreshes the feature buttons. It reaches the presenter only through a
     * WeakReference, so a pending callback does not keep the presenter alive, and it does nothing
     * once the presenter has been collected.
     */
    public static class ConfigChangeCallback implements ResultCallback {
        public WeakReference<HomePresenter> featureRef;

        public ConfigChangeCallback(HomePresenter feature) {
            featureRef = new WeakReference<>(feature);
        }

        @Override
        public void callback(final Object result) {
            MoboConfig config = (MoboConfig) result;
            HomePresenter feature = featureRef.get();
            GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
            if (feature != null) {
                // Visibility is read from MoboConfigInstance's current global config. Each flag is
                // the inverse of a hide setting, except data saver, which also depends on opt-in
                // through isDataSaverVisible.
                feature.postFeatureUpdate(globalConfig.getFeatureUI().getDisplayOrderList(),
                        !globalConfig.isHideSecureWifi(),
                        feature.isDataSaverVisible(globalConfig),
                        !globalConfig.isHideSafeWeb(),
                        !globalConfig.isHideLanriLix());
            }
        }
    }

    /**
     * Stats task whose completion rebuilds the four feature descriptions. Like
     * ConfigChangeCallback it holds the presenter weakly and skips the refresh once the presenter
     * is gone.
     */
    public static class DescriptionUpdateTask extends UIHelper.StatsLoadTask {
        public WeakReference<HomePresenter> presenterRef;

        public DescriptionUpdateTask(Context context, Logger logger, PreferencesApi preferences, DaoProvider dataManager, SessionManager serviceState, SessionProvider notifier, HomePresenter feature, CacheBackend configProvider) {
            super(context, logger, preferences, dataManager, serviceState, notifier, true, true, configProvider);
            presenterRef = new WeakReference<>(feature);
        }

        @Override
        public void onPostExecute(Object result) {
            String text = (String) result;
            HomePresenter feature = presenterRef.get();
            if (feature != null) {
                feature.updateFeatureDescriptions();
            }
        }
    }

    /**
     * Sends a silent setup wizard problem report once the device is registered. The flag is
     * cleared only after a send, so while AOID is -1 the report stays pending and a later call
     * tries again. Example: flag true and AOID -1 logs a warning and leaves the flag set.
     */
    public final void checkSetupWizardProblemReport() {
        boolean hasExtraProblemReport = preferences.getBoolean(PrefKey.SETUP_WIZARD_NEEDS_PROBLEM_REPORT);
        if (hasExtraProblemReport) {
            // An AOID of -1 is treated as not registered; any other value counts as registered.
            boolean registered = preferences.getLong(PrefKey.AOID) !=-1L;
            log.warn("checkSetupWizardProblemReport hasRegisteredWithMMC={} AOID={}", registered, preferences.getLong(PrefKey.AOID));
            if (registered) {
                ProblemReportSender.sendReportAsync("SetupWizard Silent PR", preferences, serviceState, problemReporter, null, securityInfo);
                preferences.setBoolean(PrefKey.SETUP_WIZARD_NEEDS_PROBLEM_REPORT, false);
            }
        }
    }

    /**
     * Copies DataUsageStats.UNITS into a new array on every call; updateFeatureDescriptions passes
     * it as the placeholder values for each configured description.
     */
    public final String[] getFeatureNames() {
        return DataUsageStats.UNITS.toArray(new String[]{});
    }

    /**
     * Read fresh from the global config on every call; callers treat a null result as the toggle
     * not being shown.
     */
    public ToggleEnabledUIConfig getToggleEnabledUIConfig2() {
        return MoboConfigInstance.get().getGlobal().getToggleEnabledUIConfig();
    }

    /**
     * Opens the displayed feature's screen automatically only when the config shows exactly one
     * feature and it has not already done so. The menu must also be closed, HASVPN set, the setup
     * wizard complete and the view not paused. The feature is the first display order entry: if it
     * maps to SAFEWEB, startSafeWebActivity(true) runs.
     */
    public void launchFirstFeature() {
        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        SetupWizardConfig wizardConfig = globalConfig.getSetupWizardConfig();
        FeatureUIConfig featureUIConfig = globalConfig.getFeatureUI();
        if (featureUIConfig.getNumberFeaturesDisplayed() == 1 && !setupWizardShown && !view.menuVisible && preferences.getBoolean(PrefKey.HASVPN) && wizardConfig.isWizardCompleted(preferences) && !view.paused) {
            String[] displayOrder = featureUIConfig.getDisplayOrderList();
            try {
                // A type outside the four cases launches nothing, yet setupWizardShown still
                // becomes true below. A WrappedException thrown inside the try is rethrown
                // unchecked as IllegalStateException.
                switch (FeatureType.fromName(displayOrder[0])) {
                    case BONDING:
                        view.activity.startLanriLixActivity(true);
                        break;
                    case SAFEWEB:
                        view.activity.startSafeWebActivity(true);
                        break;
                    case OPTIMIZE:
                        view.activity.startDataSaverActivity(true);
                        break;
                    case SECUREWIFI:
                        view.activity.startSecureWifiActivity(true);
                        break;
                }
            } catch (WrappedException wrappedException) {
                throw new IllegalStateException(wrappedException);
            }
            setupWizardShown = true;
        }
    }

    /**
     * A feature counts as licensed when either its own license or the premium license is active,
     * so a premium license unlocks every feature type.
     */
    public boolean isFeatureActive(FeatureType featureType) {
        boolean licenseActive = JsonUtils.hasFeatureLicense(preferences, featureType);
        boolean premiumLicenseActive = JsonUtils.hasPremiumLicense(preferences);
        return licenseActive || premiumLicenseActive;
    }

    /**
     * Builds the premium features dialog from the billing config and stores it in view.dialog. A
     * missing billing config throws IllegalStateException. The branding config is read for colours
     * only when the subscribe button colour override is empty.
     */
    public final void showPremiumFeaturesDialog2() {
        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        BillingConfig billingConfig = globalConfig.getBillingConfig();
        BrandingConfig brandingConfig = globalConfig.getBrandingConfig();
        if (billingConfig == null) {
            throw new IllegalStateException(SubscriptionsActivity.class.getSimpleName()
                    + ".showPremiumFeaturesDialog() billingConfig is NULL");
        }
        // A non-empty subscribe button colour override wins over the branding's enabled button
        // colour, and the same override check chooses the text colour below. Color.parseColor
        // throws IllegalArgumentException for a string it cannot parse.
        String buttonColorHex = !StringUtils.isEmpty(billingConfig.getSubscribeButtonColorHexOverride())
                ? billingConfig.getSubscribeButtonColorHexOverride()
                : brandingConfig.getButtonEnabledBackgroundColorHex();
        String buttonTextColorHex = !StringUtils.isEmpty(billingConfig.getSubscribeButtonColorHexOverride())
                ? billingConfig.getSubscribeButtonTextColorHexOverride() : brandingConfig.getButtonEnabledTextColorHex();
        view.dialog = f.e.a.d.d.o.r.b.B0(view.activity, billingConfig.getSubscribePremiumFeaturesTitle(),
                billingConfig.getSubscribePremiumFeaturesContent(), DrawableIds.secure_wifi,
                billingConfig.getSubscribeButtonText(), Color.parseColor(buttonColorHex), Color.parseColor(buttonTextColorHex),
                view.getString(android.R.string.cancel), view.textFormatter, new PremiumDialogListener(view));
    }

    /**
     * Writes the home status footer's label and colour. A null argument is replaced with the
     * activity's current connection type or connection state, so callers that know only one of
     * them pass null for the other. The label is the display name for that type and state,
     * resolved through featureUpdater.
     */
    public final void updateStatusFooter(ConnectionType connectionType, ServiceState2 serviceState) {
        boolean enableByDefault = connectionStatus.isTrialEnabled();
        boolean trialCompleted = connectionStatus.isSurveyDone(connectionStatus.getCurrentPhase());
        boolean showExpiredMessage = !StringUtils.isEmpty(connectionStatus.getTrialConfig().getEndDisplayText());
        // The footer is skipped when the config hides it, or when all three of these hold: the
        // trial is enabled, its end text is non-empty and the survey for the current phase is
        // done. Example: trial enabled and survey done but empty end text still updates.
        if (MoboConfigInstance.get().getGlobal().getFeatureUI().isShowHomeStatusFooter() && (!enableByDefault || !showExpiredMessage || !trialCompleted)) {
            if (connectionType == null)
                connectionType = view.activity.connectionDetailsManager.connectionType;
            if (serviceState == null)
                serviceState = view.activity.serviceManagerState.getConnectionState();
            view.activity.getApplicationContext();
            final String label = featureUpdater.resolveValue(securityService.getDisplayName(connectionType, serviceState));
            view.setFooterText(label);
            // The active or inactive colour depends only on whether any feature is enabled. The
            // colour is posted to the UI thread, and only when a footer label exists, while the
            // text above is set on the calling thread.
            final String textColorHex = featureAvailability.isAnyFeatureEnabled() ? MoboConfigInstance.get().getGlobal().getBrandingConfig().getSettingActiveColorHex() : MoboConfigInstance.get().getGlobal().getBrandingConfig().getSettingInactiveColorHex();

            if (view.activity != null && view.footerLabel != null) {
                view.activity.runOnUiThread(new FooterColorUpdater(view, textColorHex));
            }
        }
    }

    /**
     * Data saver shows unless the config hides it, and then only if the user opted in or the
     * wizard does not require opt-in. Example: not hidden, opt-in required and OPTIMIZE_OPTED_IN
     * false gives false.
     */
    public boolean isDataSaverVisible(GlobalConfig globalConfig) {
        return !globalConfig.isHideDataSaver() && (preferences.getBoolean(PrefKey.OPTIMIZE_OPTED_IN) || !globalConfig.getSetupWizardConfig().isOptInRequired());
    }

    /**
     * Shows the debug, connection monitor and settings menu items only in developer mode and hides
     * them otherwise. Nothing happens before the menu exists, and any item absent from the menu is
     * skipped.
     */
    public void updateDebugMenuItems() {
        boolean developerMode = preferences.isDeveloperMode();
        if (view.menu != null) {
            MenuItem debugItem = view.menu.findItem(ViewIds.action_debug);
            if (debugItem != null) {
                debugItem.setVisible(developerMode);
            }
            MenuItem monitorItem = view.menu.findItem(ViewIds.action_connection_monitor);
            if (monitorItem != null) {
                monitorItem.setVisible(developerMode);
            }
            MenuItem settingItem = view.menu.findItem(ViewIds.action_settings);
            if (settingItem != null) {
                settingItem.setVisible(developerMode);
            }
        }
    }

    /**
     * Rebuilds the four feature descriptions in a fixed order. Each uses the configured
     * description with its placeholders filled, unless the config hides it on home. If that is
     * hidden or empty, a localized format string is filled with a statistic from UIHelper's static
     * fields. Developer mode appends proxy details to secure wifi and DNS servers to safe web.
     */
    public void updateFeatureDescriptions() {
        String text = null;

        // secure wifi description
        FeatureUIConfig.BaseFeatureUIConfig secureWifiUIConfig = view.featureUIConfig.getSecureWifiFeatureUI();
        if (!secureWifiUIConfig.isHideDescOnHome()) {
            text = UIHelper.replacePlaceholders(secureWifiUIConfig.getDescription(), getFeatureNames());
        }
        if (StringUtils.isEmpty(text)) {
            String savings = UIHelper.getSavingsText(false);
            text = String.format(LocalizedTextConfig.get(CustomizableStrings.secureHomeDesc.name()), savings);
        }
        // If getDcpConfig throws WrappedException, the message is logged and the description is
        // kept without the DCP line.
        if (preferences.isDeveloperMode()) {
            try {
                DataCompressionProxyForwardingConfig dcpConfig = dcpManager.getDcpConfig();
                text += "\n\nDCP: " + dcpConfig.getProxyHostname() + ":" + dcpConfig.getProxyPort();

            } catch (WrappedException e) {
                log.error(e.getMessage());
            }
        }
        view.secureWifiButton.setDescription(text);

        // safe web description
        text = null;
        // text was reset just above so the secure wifi text cannot carry over into this button;
        // the same reset comes before each later section.
        FeatureUIConfig.BaseFeatureUIConfig safeWebUIConfig = view.featureUIConfig.getSafeWebFeatureUI();
        if (!safeWebUIConfig.isHideDescOnHome()) {
            text = UIHelper.replacePlaceholders(safeWebUIConfig.getDescription(), getFeatureNames());
        }
        if (StringUtils.isEmpty(text)) {
            // With zero blocked sites, the scanned request count is shown instead of the blocked
            // count. If the chosen count string is empty, text is left unchanged.
            if (UIHelper.maliciousSitesBlocked.equals("0")) {
                String safeWebRequestsScanned = UIHelper.safeWebRequestsScanned;
                if (!safeWebRequestsScanned.isEmpty()) {
                    text = String.format(LocalizedTextConfig.get(CustomizableStrings.blockHomeDesc.name()), safeWebRequestsScanned);
                }
            } else {
                String maliciousSites = UIHelper.maliciousSitesBlocked;
                if (!maliciousSites.isEmpty()) {
                    text = String.format(LocalizedTextConfig.get(CustomizableStrings.blockHomeDesc2.name()), maliciousSites);
                }
            }
        }
        // DNS lines are added only in developer mode with safe DNS on. A null address is treated
        // as empty and adds no line, so DNS2 can appear without DNS1.
        if (preferences.isDeveloperMode() && preferences.getBoolean(PrefKey.DNS_USE_SAFE_DNS)) {
            String dns1 = preferences.getString(PrefKey.DNS_PRIMARY_DNS_IP);
            if (!(dns1 == null ? "" : dns1).isEmpty()) {
                text += "\n\nDNS1: " + preferences.getString(PrefKey.DNS_PRIMARY_DNS_IP);
            }

            String dns2 = preferences.getString(PrefKey.DNS_SECONDARY_DNS_IP);
            if (!(dns2 == null ? "" : dns2).isEmpty()) {
                text += "\nDNS2: " + preferences.getString(PrefKey.DNS_SECONDARY_DNS_IP);
            }
        }
        view.safeWebButton.setDescription(text);

        // data saver description
        text = null;
        FeatureUIConfig.BaseFeatureUIConfig dataSaverUIConfig = view.featureUIConfig.getDataDoublerFeatureUI();
        if (!dataSaverUIConfig.isHideDescOnHome()) {
            text = UIHelper.replacePlaceholders(dataSaverUIConfig.getDescription(), getFeatureNames());
        }
        if (StringUtils.isEmpty(text)) {
            String monthlyDataSavings = UIHelper.monthlyDataSavings;
            text = String.format(LocalizedTextConfig.get(CustomizableStrings.optimizeHomeDesc.name()), monthlyDataSavings);
        }
        view.dataSaverButton.setDescription(text);

        // double tap description
        text = null;
        FeatureUIConfig.BaseFeatureUIConfig lanriLixUIConfig = view.featureUIConfig.getLanriLixFeatureUI();
        if (!lanriLixUIConfig.isHideDescOnHome()) {
            text = UIHelper.replacePlaceholders(lanriLixUIConfig.getDescription(), getFeatureNames());
        }
        // For this button the fallback value is the count of wifi sessions accelerated in the last
        // period, read from UIHelper.
        if (StringUtils.isEmpty(text)) {
            String monthlyLanriLixSpeed = UIHelper.totalWifiSessionsAcceleratedLastPeriod;
            text = String.format(LocalizedTextConfig.get(CustomizableStrings.bondHomeDesc.name()), monthlyLanriLixSpeed);
        }
        view.lanriLixButton.setDescription(text);
    }

    /**
     * The update is posted rather than applied directly, so populateFeatureButtons runs on the
     * view handler's thread with the arguments captured at post time.
     */
    public void postFeatureUpdate(String[] displayOrder, boolean secureWifiVisible, boolean dataSaverVisible, boolean safeWebVisible, boolean lanriLixVisible) {
        view.handler.post(new FeatureViewUpdater(view, displayOrder, secureWifiVisible, dataSaverVisible, safeWebVisible, lanriLixVisible));
    }

    /**
     * Refreshes each feature button's background, icon, title colour and enabled state, then the
     * premium section. A button shows as on only when the enable toggle allows it,
     * featureAvailability reports the feature active and isFeatureActive finds a license. Example:
     * toggle shown and ENABLED false turns all four off, even with licenses.
     */
    public void updateFeatureStates() {
        // When load balancing is active while lanriLixState is not, the lanriLix validator runs
        // with that state before the buttons are drawn.
        if ((featureAvailability.isLoadBalancingActive() && !lanriLixState.isActive())) {
            SimpleLanriLixActivity.makeLanriLixValidator(lanriLixState, view.activity, featureAvailability).func(featureAvailability.isLoadBalancingActive());
        }
        ToggleEnabledUIConfig toggleConfig = getToggleEnabledUIConfig2();
        // features only count as on when the enable toggle is hidden or switched on
        boolean toggleOn = toggleConfig == null || !toggleConfig.getShow() || preferences.getBoolean(PrefKey.ENABLED);
        final boolean secureWifiOn = toggleOn && featureAvailability.isSecureWifiActive() && isFeatureActive(FeatureType.SECUREWIFI);
        final boolean optimizeOn = toggleOn && featureAvailability.isOptimizationActive() && isFeatureActive(FeatureType.OPTIMIZE);
        final boolean safeWebOn = toggleOn && featureAvailability.isBlockingActive() && isFeatureActive(FeatureType.SAFEWEB);
        final boolean bondingOn = toggleOn && featureAvailability.isLoadBalancingActive() && isFeatureActive(FeatureType.BONDING);
        view.secureWifiButton.setBackgroundColor(MoboConfigInstance.get().getGlobal().getBrandingConfig().getFeatureBackgroundColorHex());
        view.secureWifiButton.setIcon(secureWifiOn ? DrawableIds.secure_wifi_on : DrawableIds.secure_wifi_off);
        view.secureWifiButton.setTitleColor(secureWifiOn);
        view.secureWifiButton.setFeatureEnabled(secureWifiOn);
        view.dataSaverButton.setBackgroundColor(MoboConfigInstance.get().getGlobal().getBrandingConfig().getFeatureBackgroundColorHex());
        view.dataSaverButton.setIcon(optimizeOn ? DrawableIds.data_saver_on : DrawableIds.data_saver_off);
        view.dataSaverButton.setTitleColor(optimizeOn);
        view.dataSaverButton.setFeatureEnabled(optimizeOn);
        view.safeWebButton.setBackgroundColor(MoboConfigInstance.get().getGlobal().getBrandingConfig().getFeatureBackgroundColorHex());
        view.safeWebButton.setIcon(safeWebOn ? DrawableIds.safe_web_on : DrawableIds.safe_web_off);
        view.safeWebButton.setTitleColor(safeWebOn);
        view.safeWebButton.setFeatureEnabled(safeWebOn);
        view.lanriLixButton.setBackgroundColor(MoboConfigInstance.get().getGlobal().getBrandingConfig().getFeatureBackgroundColorHex());
        view.lanriLixButton.setIcon(bondingOn ? DrawableIds.dbltap_on : DrawableIds.dbltap_off);
        view.lanriLixButton.setTitleColor(bondingOn);
        view.lanriLixButton.setFeatureEnabled(bondingOn);
        // Without premium enabled, the title and section are both hidden. With it, the title is
        // only ever turned on here, when the view wants the divider, and the section reflects
        // whether premium is active in preferences.
        if (!JsonUtils.isPremiumEnabled()) {
            view.setPremiumTitleVisible(false);
            view.updatePremiumSection(false);
        } else {
            if (view.shouldShowPremiumDivider())
                view.setPremiumTitleVisible(true);
            view.updatePremiumSection(JsonUtils.isPremiumActive(preferences));
        }
    }

    /**
     * Any change of the traffic redirecting state redraws the feature buttons.
     */
    @Override
    public void onNetworkTrafficRedirectingStateChange(ServiceState2 serviceState2) {
        updateFeatureStates();
    }

    /**
     * Only keys feeding updateFeatureStates trigger a redraw, matched case-insensitively; other
     * keys are ignored. "enabled" counts only while the toggle config exists and is shown, because
     * otherwise toggleOn in updateFeatureStates is true whatever is stored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equalsIgnoreCase("pref_license_active") ||
                key.equalsIgnoreCase("optimization_level") ||
                key.equalsIgnoreCase("blacklist_enabled") ||
                key.equalsIgnoreCase("use_safe_dns") ||
                key.equalsIgnoreCase("double_tap"))
            updateFeatureStates();
        else if (getToggleEnabledUIConfig2() != null && getToggleEnabledUIConfig2().getShow() && key.equalsIgnoreCase("enabled"))
            updateFeatureStates();

    }

    /**
     * Refreshes the developer menu items on every service state change, then logs a readable name.
     * The mapping is 0 None, 1 stopped, 2 stopping, 3 starting and 4 started, using string
     * resources, and any other value is Unknown.
     */
    @Override
    public void onStateChanged(Context context, int state) {
        updateDebugMenuItems();
        String stateString = "Unknown";
        switch (state) {
            case 0:
                stateString = "None";
                break;
            case 1:
                stateString = view.getString(StringResources.state_service_stopped);
                break;
            case 3:
                stateString = view.getString(StringResources.state_service_starting);
                break;
            case 2:
                stateString = view.getString(StringResources.state_service_stopping);
                break;
            case 4:
                stateString = view.getString(StringResources.state_service_started);
                break;
        }
        log.info("stateChanged: " + stateString);
    }

    @Override
    public void onCommand(Context context, int command, int state, String result) {
    }
}
