/*
 * Abstract secure wifi screen built on SimpleBaseActivity. It shows an on/off button tied to the
 * traffic redirect service state and the wifi privacy flag, a monthly data size, a protected
 * sessions count, and a preference fragment for networks to secure, server region and automatic or
 * manual mode. onCreate sets the feature config, injects dependencies, fills fragment entries from
 * localized config and registers a redirect listener on the event bus, which onDestroy
 * unregisters. onResume refreshes every displayed value and starts an async stats task.
 * onSharedPreferenceChanged dispatches on the changed key to keep the fragment entries and the
 * stored settings in step in both directions. Turning the button on over cellular shows a warning
 * instead.
 */
package com.velledex.cacheengine.app.securewifi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.cacheengine.widget.WelviZaSwitchPreference;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiPrivacyOnlyProxyForwardingConfig;

import androidx.preference.PreferenceFragmentCompat;

import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ConnectionTypeInfo;
import app.prefs.BroadcastEvent;
import app.prefs.ServiceState2;
import app.prefs.RedirectStateListener;
import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import app.cache.manager.ManualModeController;
import app.cache.manager.NetworkRedirectListener;
import app.dimens.DrawableIds;
import app.dimens.ViewIds;
import app.dimens.StringResources;
import app.dimens.LayoutRes;
import app.dimens.ArrayIds;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.SessionProvider;
import f.g.q.j.session.SessionManager;
import app.cache.CompressionProxyState;
import app.cache.usage.AgentSettingsStore;
import app.cache.usage.CacheBackend;
import app.logging.LoggerProvider;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Activity for simple secure wifi UI.
 */
public abstract class SimpleSecureWifiActivity extends SimpleBaseActivity implements RedirectStateListener {

    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(SimpleSecureWifiActivity.class.getSimpleName());

    /**
     * Key of the list entry in the fragment; its value is an index string, "0" or "1", that
     * mirrors the boolean stored under PROTECT_SECURE_WIFIS.
     */
    public static final String PROTECT_SECURE_WIFIS_SETTING
            = "protect_secure_wifis_stub";

    /**
     * Key of the switch whose checked state means automatic protection.
     */
    public static final String PROTECT_MANUAL_MODE_SETTING
            = "protection_mode";

    /**
     * Key of the server region list; updateServerRegionSummary looks it up, and
     * onSharedPreferenceChanged matches it.
     */
    private static final String SERVER_REGION = "server_region";

    /**
     * All three are set by injectSecureWifiActivity in onCreate and used by the network checks and
     * mode handling below.
     */
    @Inject public CompressionProxyState cacheEngineContext; // for getting connection info
    @Inject public AgentSettingsStore ssidPreferences;
    @Inject public ManualModeController manualProtectionManager;

    /**
     * Replaced with a new task on each onResume; its onPostExecute refreshes the protected
     * sessions count.
     */
    public MonthlyStatsTask monthlyStatsTask;
    
    // Preference fragment and fragment settings
    private PreferenceFragmentCompat prefFragment;
    private PreferenceScreen rootPreferences;
    /**
     * Declared here; the shown code never assigns it.
     */
    private WelviZaSwitchPreference protectionSwitchPreference;

    // Personality settings
    private WifiPrivacyOnlyProxyForwardingConfig wifiPrivacyConfig;
    /**
     * Assigned before super.onCreate, so getBaseTitle and getFeatureUIConfig are non-null if the
     * base class calls them during its own onCreate.
     */
    private FeatureUIConfig.SecureWifiFeatureUIConfig featureUIConfig;

    private TextView txtWifiProtectedLabel;

    /*
     * SECTION: shared prefs listener
     */
    
    private boolean isCellular() {
        // True only when the current connection type equals CELLULAR; used both to block turning
        // on and to force the button off.
        ConnectionTypeInfo ctwircom = cacheEngineContext.getCurrentConnectionInfo();
        return ctwircom.connectionType.equals(ConnectionType.CELLULAR);
    }
    
    // Update preference value based on ACTUAL protect secured setting
    // settings
    private void onProtectSecureWifiSettingChanged() {
        // Stored boolean to UI: true selects index 1 and false index 0, and that index picks both
        // the list value and the summary label.
        ListPreference sw
                = (ListPreference) prefFragment.findPreference(PROTECT_SECURE_WIFIS_SETTING);

        if (sw != null) {
            String[] labels = LocalizedTextConfig.getArray(
                    LocalizedTextConfig.CustomizableStrings.wifiNetworksToSecureNames.name());

            // True -> All wifi
            boolean protectSecuredOn = moboSharedPrefs.getBoolean(PrefKey.PROTECT_SECURE_WIFIS);

            // Toggle value and label of preference
            int secureWifiIndex = protectSecuredOn ? 1 : 0;
            sw.setValue(Integer.toString(secureWifiIndex));
            sw.setSummary(labels[secureWifiIndex]);

            // The entry is updated first and then removed from the screen when the config does not
            // allow managing networks to secure.
            if (!wifiPrivacyConfig.isAllowManageNetworksToSecure()) {
                rootPreferences.removePreference(sw);
            }
        }
    }

    // Update actual protect secure setting based on UI pref setting value
    // settings
    private void onUIProtectSecureWifiSettingChanged() {
        // UI to stored boolean: the list's value is parsed as an index, and only index 1 stores
        // true.
        ListPreference sw
                = (ListPreference) prefFragment.findPreference(PROTECT_SECURE_WIFIS_SETTING);

        if (sw != null) {
            String[] labels = LocalizedTextConfig.getArray(
                    LocalizedTextConfig.CustomizableStrings.wifiNetworksToSecureNames.name());

            // If the value is missing or not a number, the parse fails and the index stays 1, so
            // protecting all wifi is stored.
            int index = 1; // default index is AllWifi
            try {
                index = Integer.parseInt(sw.getValue());
            } catch (Exception e) {}

            boolean protectSecured = index == 1;
            moboSharedPrefs.setBoolean(PrefKey.PROTECT_SECURE_WIFIS, protectSecured);

            // Update label of preference
            sw.setSummary(labels[index]);
        }
    }

    /**
     * The switch shows the inverse of isAutoSecureEnabled, copied from the manager on each resume.
     */
    private void setProtectManualModeSetting() {
        WelviZaSwitchPreference manualModeSwitchPref
                = (WelviZaSwitchPreference) prefFragment.findPreference(PROTECT_MANUAL_MODE_SETTING);

        if (manualModeSwitchPref != null) {
            manualModeSwitchPref.setChecked(!manualProtectionManager.isAutoSecureEnabled());
        }
    }

    private void showCellularNetworkWarning() {
        LOGGER.warn("showCellularNetworkWarning");

        // The title goes in an h2 and the body in a paragraph, both taken from localized config;
        // Html.fromHtml renders them in the dialog.
        String message  = "<html><body><h2>" +
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.cellularSwfActivationWarningTitle.name())
                + "</h2>"
                + "<p>" + LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.cellularSwfActivationWarningBody.name()) + "</p>"
                + "</body></html>";
        // The %%APPNAME%% placeholder in either text is replaced with the literal "Secure".
        message = message.replace("%%APPNAME%%", "Secure");

        // The dialog cannot be cancelled, and OK only dismisses it; the button state is left
        // unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Html.fromHtml(message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();
    }

    private void updateManualModeSetting() {

        LOGGER.warn("Update manual mode settings current: {}",
                manualProtectionManager.isAutoSecureEnabled());

        final SwitchPreference protectionModePref
                = (SwitchPreference) prefFragment.findPreference(PROTECT_MANUAL_MODE_SETTING);

        // Turning auto secure Off requires confirmation
        if (protectionModePref.isChecked()) {
            updateProtectionMode(true);
        }
        else {
            String title = getResources().getString(StringResources.auto_secure_disable_title);
            String message = getResources().getString(StringResources.auto_secure_disable_description);
            String okText = getResources().getString(StringResources.auto_secure_disable_ok);
            String cancelText = getResources().getString(StringResources.auto_secure_disable_cancel);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                    .setTitle(title)
                    .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            updateProtectionMode(false);
                        }
                    })
                    .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            updateProtectionMode(true);
                        }
                    }).show();
        }

        // show() does not wait for an answer, so this logs the switch state before the user
        // answers the dialog.
        LOGGER.warn("Current manual switchPref setting: {}", protectionModePref.isChecked());
    }

    private void updateProtectionMode(boolean autoModeEnabled) {

        // The manager is updated first; the switch summary and checked state are then set to
        // match, and the on/off button is refreshed.
        manualProtectionManager.setAutoProtection(autoModeEnabled);

		final SwitchPreference protectionModePref
                = (SwitchPreference) prefFragment.findPreference(PROTECT_MANUAL_MODE_SETTING);
        if (autoModeEnabled) {
            protectionModePref.setSummary("Automatic");
            protectionModePref.setChecked(true);
        } else {
            protectionModePref.setSummary("Manual");
            protectionModePref.setChecked(false);
        }

        // Refresh the UI
        updateSecureWifiEnabled();
    }
    
    // Update the on/off button based on the actual state of the VPN
    private void updateSecureWifiEnabled() {

        // ServiceState2.valueOf parses the stored state name; any state except STOPPED counts as
        // running.
        final Boolean vpnServiceRunning = ServiceState2.valueOf(
                moboSharedPrefs.getString(PrefKey.NETWORK_TRAFFIC_REDIRECTING_STATE))
                != ServiceState2.STOPPED;

        final Boolean protectOnThisWifi
                = moboSharedPrefs.getBoolean(PrefKey.IS_WIFI_PRIVACY_ON);

        // Both conditions must hold: for example, a running service with the privacy flag false
        // still shows the button off.
        if (vpnServiceRunning && protectOnThisWifi) {
            setOnOffButtonOn();
        } else {
            setOnOffButtonOff();
        }
    }

    private void updateSecuredCount() {
        boolean forChart = false;
        // false asks UIHelper for the display value, not chart data.
        firstIconTextLarge.setText(UIHelper.getProtectedWifiSessions(forChart));
    }
    
    private void updateServerRegionSummary() {

        ListPreference sr
                = (ListPreference) prefFragment.findPreference(SERVER_REGION);

        if (sr != null) {
            PrefKey key = PrefKey.DCP_SERVER_REGION;

            // The stored region is matched against the resource value array, and the label at the
            // same index becomes the summary; with no match the summary is empty.
            final String include = moboSharedPrefs.getString(key);

            String useLabel = "";
            String[] labels = getResources().getStringArray(ArrayIds.server_region_names);
            String[] values = getResources().getStringArray(ArrayIds.server_region_values);

            for (int i=0; i<labels.length; i++) {
                if (include.equals(values[i])) {
                    useLabel = labels[i];
                    break;
                }
            }

            // Update label of preference
            sr.setSummary(useLabel);

            // As with the networks entry, the summary is set before the entry is removed when the
            // config disallows managing the server location.
            if (!wifiPrivacyConfig.isAllowManageServerLocation()) {
                rootPreferences.removePreference(sr);
            }
        }
    }

    /*
     * SECTION: life cycle
     */

    @Override
    public String getBaseTitle() {
        return featureUIConfig.getFeatureTitle();
    }
    
    @Override
    public int getContentView() {
        return LayoutRes.simple_secure_wifi_activity;
    }

    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig() {
        return featureUIConfig;
    }

    @Override
    public void onButtonStateChanged(boolean on) {

        // Configure on or off based on connection subtype when in manual mode
        if (!manualProtectionManager.isAutoSecureEnabled()) {
            ConnectionTypeInfo ctwircom = cacheEngineContext.getCurrentConnectionInfo();

            if (ctwircom.connectionType.equals(ConnectionType.WIFI)) {
                String dutKey = ssidPreferences.getToken();
                String key  = ctwircom.subType;
                ssidPreferences.putValue(dutKey, key, on);
            }
        }

        // Runs in every mode, so the settings change event is always handed to the service state
        // after the button changes.
        serviceManagerState.shouldHandle(BroadcastEvent.SETTINGS_CHANGE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        featureUIConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getSecureWifiFeatureUI();
        super.onCreate(savedInstanceState);
        AppSubcomponent2 subcomponent = (AppSubcomponent2)AppContextHolder.INSTANCE
                .awaitContext(getApplicationContext())
                .getComponent();

        subcomponent.injectSecureWifiActivity(this);
        
        // The label view and the privacy config are read here and used by onResume, so onCreate
        // must run first.
        this.txtWifiProtectedLabel = (TextView) findViewById(ViewIds.wifi_protected_label);
        this.wifiPrivacyConfig = MoboConfigInstance.get().getGlobal().getWifiPrivacyForwardingConfig();

        firstIcon.setImageResource(DrawableIds.secure_wifi_wifi);
        firstIconTextSmall.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.wifiSessionsProtected.name()));
        this.txtWifiProtectedLabel.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.wifiProtected.name()));

        this.prefFragment = ((PreferenceFragmentCompat)getSupportFragmentManager()
                .findFragmentById(ViewIds.simple_secure_wifi_preference_fragment_id));
        // Holds the root screen that entries are removed from when the config disallows managing
        // them.
        this.rootPreferences = (PreferenceScreen) this.prefFragment.findPreference("root_preferences");

        // Toggle value of protect secured
        ListPreference sw
                = (ListPreference) prefFragment.findPreference(PROTECT_SECURE_WIFIS_SETTING);
        // Initial summary and entries come from localized config; onResume replaces the summary
        // with the stored choice.
        sw.setSummary(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.allLabel.name()));
        sw.setEntries(LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.wifiNetworksToSecureNames.name()));
        sw.setEntryValues(LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.wifiNetworksToSecureValues.name()));

        // Toggle server location
        ListPreference sr
                = (ListPreference) prefFragment.findPreference(SERVER_REGION);
        // Unlike the networks list, the server region entry may be absent, so it is checked for
        // null.
        if (sr != null) {
            sr.setSummary(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.serverAutoSelectName.name()));
            sr.setEntries(LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.serverRegionNamesNondev.name()));
            sr.setEntryValues(LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.serverRegionValuesNondev.name()));
        }

        networkRedirectListener
                = new NetworkRedirectListener(this);

        // This listener is what drives onNetworkTrafficRedirectingStateChange. onDestroy
        // unregisters it.
        this.eventBus.register(networkRedirectListener);
    }

    private NetworkRedirectListener networkRedirectListener;

    @Override
    public void onDestroy() {
        // Pairs with the register in onCreate, so the listener does not outlive the activity.
        this.eventBus.unregister(networkRedirectListener);
        super.onDestroy();
    }
    
    @Override
    public void onNetworkTrafficRedirectingStateChange(ServiceState2 currentState) {
        // Redirect state changes only refresh the button; the new state is read again from
        // storage.
        updateSecureWifiEnabled();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update monthly stats
        monthlyStatsTask = new MonthlyStatsTask(
                this,
                LOGGER,
                moboSharedPrefs,
                dataUsageDataSourceFactory,
                objectStoreManager,
                domainBlacklistDataSourceFactory,
                cacheUsage);
        // Runs asynchronously; the synchronous refreshes below do not wait for it.
        monthlyStatsTask.execute();

        updateSecureWifiEnabled();
        onProtectSecureWifiSettingChanged();
        updateServerRegionSummary();
        setProtectManualModeSetting();

        // If neither list may be managed, the whole preference fragment view is hidden.
        if (wifiPrivacyConfig.isAllowManageServerLocation() || wifiPrivacyConfig.isAllowManageNetworksToSecure()) {
            // NO OP
        } else {
            prefFragment.getView().setVisibility(View.GONE);
        }

        updateSecuredCount();
        final TextView textViewBig = (TextView) findViewById(ViewIds.simple_secure_wifi_activity_textview_big);
        final String sizeUI = UIHelper.getMonthlySize(this,
                moboSharedPrefs,
                dataUsageDataSourceFactory,
                domainBlacklistDataSourceFactory,
                objectStoreManager,
                cacheUsage);

        // The formatted size is split on spaces: the first field goes in the large text and the
        // second in the units text. For example, "12.5 MB" shows 12.5 and MB.
        final String size = UIHelper.formatSize(sizeUI, true, getDataUnits());
        String[] fields = size.split(" ");
        String num = fields[0];
        String units = fields[1];

        textViewBig.setText(num);

        final TextView sizeBytesTV = (TextView) findViewById(ViewIds.simple_secure_wifi_activity_bytes_textview);
        sizeBytesTV.setText(units);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        PrefKey protectSecuredWifiKey = PrefKey.PROTECT_SECURE_WIFIS;
        PrefKey serverRegionKey = PrefKey.DCP_SERVER_REGION;

        // Keys are compared ignoring case: the UI keys go to their handlers, and the stored
        // PROTECT_SECURE_WIFIS key is matched by its lowercased enum name.
        if (key.equalsIgnoreCase(SERVER_REGION)) {
            updateServerRegionSummary();
        } else if (key.equalsIgnoreCase(PROTECT_SECURE_WIFIS_SETTING)) {
            onUIProtectSecureWifiSettingChanged();
        } else if (key.equalsIgnoreCase(protectSecuredWifiKey.name().toLowerCase())) {
            onProtectSecureWifiSettingChanged();
        } else if (key.equalsIgnoreCase(PROTECT_MANUAL_MODE_SETTING)) {
            updateManualModeSetting();
        } else if (key.equalsIgnoreCase(PrefKey.LAST_NETWORK_TYPE.name().toLowerCase()) && manualProtectionManager.isAutoSecureEnabled() && isCellular()) {
            setOnOffButtonOff();
        }
    }

    @Override
    public void setOnOffButtonOff() {
        // The manager is told about the change before the base class updates the button.
        manualProtectionManager.onManualModeChanged(false);
        super.setOnOffButtonOff();
    }

    @Override
    public void setOnOffButtonOn() {
        // On cellular only the warning appears; neither the manager nor the base button state
        // changes.
        if (isCellular()) {
            showCellularNetworkWarning();
        } else {
            manualProtectionManager.onManualModeChanged(true);
            super.setOnOffButtonOn();
        }
    }
    
    /*
     * SECTION: charts stuff.
     */
    public class MonthlyStatsTask extends UIHelper.StatsLoadTask {

        public MonthlyStatsTask(
                Context context,
                Logger LOGGER,
                PreferencesApi moboSharedPrefs,
                DaoProvider dataUsageDataSourceFactory,
                SessionManager objectStoreManager,
                SessionProvider domainBlacklistDataSourceFactory,
                CacheBackend cacheUsage) {

            // The two false flags are passed to the base stats task alongside the shared data
            // sources.
            super(context,
                    LOGGER,
                    moboSharedPrefs,
                    dataUsageDataSourceFactory,
                    objectStoreManager,
                    domainBlacklistDataSourceFactory,
                    false,
                    false,
                    cacheUsage);
        }
        
        @Override
        public void onPostExecute(Object unused) {
            String size = (String) unused;
            // Refreshes the protected sessions count once loading finishes.
            updateSecuredCount();
        }
    }

}
