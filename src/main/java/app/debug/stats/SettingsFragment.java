/*
 * Builds a settings screen from an XML preference resource, fills each preference from the
 * injected settings store, and wires handlers that check, store and apply edits. onActivityCreated
 * must run first: it injects the services, seeds widgets with persistence briefly switched off so
 * that showing a value writes nothing, removes entries that do not apply, and attaches action
 * handlers. onSharedPreferenceChanged then dispatches on the changed key to refresh summaries,
 * parse text fields into typed settings or forward toggles to services. onResume and onPause pair
 * up the registration of a state receiver and a change relay, and onStateChanged keeps the enable
 * checkbox and the save-to-SD option in step with the service state.
 */
package app.debug.stats;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.preference.DnsPreference;
import com.velledex.cacheengine.preference.YesNoPreference;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.alerts.AlertManager;
import app.account.match.ProxyService;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.ServerQuotaStore;
import app.agent.db.mapping.AbstractSqlDao;
import app.agent.db.mapping.NetworkAccessPointDao;
import f.g.q.j.session.SessionManager;
import app.billing.fetch.BillingResponseResult;
import app.billing.model.BillingSetupListener;
import app.cache.aggregate.DataUsageAggregator;
import app.cache.error.WrappedException;
import app.cache.forwarding.CacheRequestRouter;
import app.cache.forwarding.ClientConnection;
import app.cache.forwarding.ConnectionController;
import app.cache.manager.CacheManagerApi;
import app.cache.manager.CommandListener;
import app.cache.manager.NetworkController;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProxyControlBase;
import app.cache.usage.DynamicCacheAllocator;
import app.cache.usage.ResponseHandler;
import app.cache.usage.SettingsReader;
import app.device.identity.BlacklistStore;
import app.di.AppSubcomponent;
import app.di.AppContextHolder;
import app.di.ReportDialogState;
import app.di.PreferenceChangeRelay;
import app.dimens.IdResources;
import app.logging.LoggerProvider;
import app.logging.config.LogLevel;
import app.prefs.paths.AppPaths;
import app.prefs.CacheMode2;
import app.prefs.DateFormatter;
import app.prefs.Diagnostics;
import app.prefs.FileUtils;
import app.prefs.PrefKey;
import app.prefs.PreferenceKeys;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.prefs.ServiceState2;
import app.setup.auth.JsonUtils;

import java.io.IOException;

import javax.inject.Inject;

import org.slf4j.Logger;

import static app.prefs.PrefKey.*;
import static app.prefs.PreferenceKeys.*;

/**
 * Acts as the listener for shared-preference changes, commands and billing setup; onCommand and
 * onBillingSetupFinished have empty bodies, so commands and billing results arriving here have no
 * effect on the screen.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, CommandListener, BillingSetupListener
{
	/**
	 * One static logger is shared by every instance and records changed keys, the stats-by-app
	 * toggle, DNS level failures and invalid number input.
	 */
	public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(SettingsFragment.class.getName());
	@Inject public app.cache.forwarding.ProxyService statsCollector;
	@Inject public app.cache.CompressionProxyState engineConfig;
	@Inject public PreferencesApi settings;
	@Inject public NetworkController statusProvider;
	@Inject public DaoProvider agentProvider;
	@Inject public SettingsReader serviceState;
	@Inject public ResponseHandler receiverRegistrar;
	@Inject public BlacklistStore blockedSitesStore;
	@Inject public NetworkStateController connectionState;
	/**
	 * Created right after injection; onResume hands it to receiverRegistrar.onSuccess and onPause
	 * passes it to receiverRegistrar.onError, so the two calls stay paired across the fragment's
	 * visible lifetime.
	 */
	public PreferenceChangeRelay listener;
	@Inject public SessionManager sessionManager;
	@Inject public ConnectionController doubleTapController;
	@Inject public ProxyControlBase notifier;
	@Inject public ProxyService vpnManager;
	/**
	 * Stays null until onActivityCreated builds it with this fragment as its target; onResume
	 * registers it with its own intent filter and onPause unregisters it.
	 */
	public CacheStateReceiver stateReceiver = null;
	/**
	 * Holds -1 until updateSaveToSdSummary reads PROXY_STATE; only the values 0 and 1 leave the
	 * save-to-SD checkbox enabled.
	 */
	public int proxyState = -1;
	/**
	 * Counts taps on the unlock entry and is seeded from DEVELOPER_MODE; reaching 8 unlocks the
	 * developer category and stores 9, and any stored value above 8 hides the unlock entry at
	 * start.
	 */
	public int devTapCount = 0;

	@Override
	public void onActivityCreated(Bundle state)
	{
		super.onActivityCreated(state);
		// Injection has to come before any preference code below, because nearly every block reads
		// the settings store or another injected service.
		AppSubcomponent context = (AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(getActivity().getApplicationContext()).getComponent();
		context.injectSettingsFragment(this);
		// The relay wraps this fragment and is only registered later, in onResume.
		listener = new PreferenceChangeRelay(this);
		// When the file name constant is set, preferences bind to that named file, and the XML
		// defaults are written into it only for keys that have no value yet, before the screen is
		// inflated.
		if (CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME != null) {
			getPreferenceManager().setSharedPreferencesName(CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME);
			PreferenceManager.setDefaultValues(getActivity(), CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME, 0,
					IdResources.settingsfragment, true);
		}
		// Inflation comes after the file name is set so that every preference reads and writes the
		// same file that the defaults were written into.
		addPreferencesFromResource(IdResources.settingsfragment);
		final PreferenceScreen screen = this.getPreferenceScreen();
		// Kept as a final local because the unlock tap handler adds it back to the screen, and
		// several steps below remove entries from it.
		final PreferenceCategory developerCategory = (PreferenceCategory) screen.findPreference("pref_cat_dev");
		// The variable is reused as a scratch key for each block that follows; some blocks read it
		// and others only assign it.
		PrefKey prefBooleanKey = GUI_NOTIFICATION_ICON_SHOW;
		CheckBoxPreference notificationPreference =  (CheckBoxPreference) screen.findPreference("show_notification_bar");
		// Persistence is off while setChecked runs so the value read from the settings store is
		// shown without being written back to the preference file, which would also fire change
		// listeners; it is switched on again so that user edits are saved.
		notificationPreference.setPersistent(false);
		notificationPreference.setChecked(this.settings.getBoolean(prefBooleanKey));
		notificationPreference.setPersistent(true);
		prefBooleanKey = PrefKey.CACHE_PERCENT;
		// The global config's percentage becomes the default value, which only matters when the
		// preference file holds no value for this key.
		Object defaultCachePercent = MoboConfigInstance.get().getGlobal().getDynamicCacheTotalSizePercentDefault();
		Preference dynamicCacheTotal = screen.findPreference("pref_cache_percent");
		dynamicCacheTotal.setDefaultValue(defaultCachePercent);
		EditTextPreference tposPr = (EditTextPreference) screen.findPreference(THROTTLING_MAX_KBPS_OVERRIDE_KEY);
		tposPr.setPersistent(false);
		String tposString = settings.getString(THROTTLING_MAX_KBPS_OVERRIDE);
		// The summary is set before the text so the field shows the stored override as its
		// subtitle even when it is empty.
		tposPr.setSummary(tposString);
		tposPr.setPersistent(false);
		tposPr.setText(tposString);
		tposPr.setPersistent(true);
		prefBooleanKey = PrefKey.ALLOW_WIFI_COMPRESSION;
		CheckBoxPreference allowWifiCompressionPreference = (CheckBoxPreference) screen.findPreference("pref_allow_wifi_compression");
		allowWifiCompressionPreference.setPersistent(false);
		allowWifiCompressionPreference.setChecked(this.settings.getBoolean(prefBooleanKey));
		allowWifiCompressionPreference.setPersistent(true);
		prefBooleanKey = PrefKey.DISPLAY_USER_ACTIVITY;
		CheckBoxPreference displayUserActivityPreference = (CheckBoxPreference) screen.findPreference("pref_display_user_activity");
		displayUserActivityPreference.setPersistent(false);
		displayUserActivityPreference.setChecked(this.settings.getBoolean(prefBooleanKey));
		displayUserActivityPreference.setPersistent(true);
	    prefBooleanKey = WIFI_LOADBAL_ENABLED;
		CheckBoxPreference wifiLoadBalEnabledPreference = (CheckBoxPreference) screen.findPreference("wifi_loadbal_enabled");
		wifiLoadBalEnabledPreference.setPersistent(false);
		// This checkbox reflects JsonUtils.isLoadBalancingEnabled rather than a single stored
		// boolean, so the scratch key set just above is not read here.
		wifiLoadBalEnabledPreference.setChecked(JsonUtils.isLoadBalancingEnabled(settings));
		wifiLoadBalEnabledPreference.setPersistent(true);
		prefBooleanKey = WIFI_LOADBAL_ROAMING;
		CheckBoxPreference wifiLoadBalRoamingPreference = (CheckBoxPreference) screen.findPreference("wifi_loadbal_roaming");
		wifiLoadBalRoamingPreference.setPersistent(false);
		wifiLoadBalRoamingPreference.setChecked(this.settings.getBoolean(prefBooleanKey));
		wifiLoadBalRoamingPreference.setPersistent(true);
		EditTextPreference lbPercentPreference = (EditTextPreference) screen.findPreference(WIFI_LOADBAL_PERCENT_KEY);
		lbPercentPreference.setPersistent(false);
		// The percent text is loaded without persistence; later edits are mirrored back from the
		// settings store in onSharedPreferenceChanged.
		lbPercentPreference.setText(settings.getString(WIFI_LOADBAL_PERCENT));
		lbPercentPreference.setPersistent(true);
		prefBooleanKey = WIFI_RSSI_AUTOSWITCH;
		CheckBoxPreference wifiRssiAutoswitchPreference = (CheckBoxPreference) screen.findPreference("wifi_rssi_autoswitch");
		wifiRssiAutoswitchPreference.setPersistent(false);
		wifiRssiAutoswitchPreference.setChecked(this.settings.getBoolean(prefBooleanKey));
		wifiRssiAutoswitchPreference.setPersistent(true);
		prefBooleanKey = BOND_SWITCH_RESETHANDLERS;
		CheckBoxPreference bondSwitchResethandlersPreference = (CheckBoxPreference) screen.findPreference("bond_switch_resethandlers");
		bondSwitchResethandlersPreference.setPersistent(false);
		bondSwitchResethandlersPreference.setChecked(this.settings.getBoolean(prefBooleanKey));
		bondSwitchResethandlersPreference.setPersistent(true);
		String mmcValue = settings.getString(MMC_ADDRESS);
		ListPreference mmcListPreference =  (ListPreference) findPreference("mmc_value");
		// Only the summary shows the stored address; the list's selected value is left to what the
		// preference file holds.
		mmcListPreference.setSummary(mmcValue);
		prefBooleanKey = MMC_REQUEST_INTERVAL_STRING;
		EditTextPreference mmcIntervalPreference = (EditTextPreference) screen.findPreference("mmc_request_interval_string");
		// The interval is stored as a long and shown in decimal, so 3600 becomes "3600"; edits are
		// parsed back into a long in onSharedPreferenceChanged.
		String mmcIntervalValue = Long.toString(settings.getLong(MMC_REQUEST_INTERVAL));
		mmcIntervalPreference.setSummary(mmcIntervalValue);
		mmcIntervalPreference.setPersistent(false);
		mmcIntervalPreference.setText(mmcIntervalValue);
		mmcIntervalPreference.setPersistent(true);
		prefBooleanKey = DOUBLE_TAP_MINRSSI;
		EditTextPreference doubleTapMinRssiPreference = (EditTextPreference) screen.findPreference("doubletap_minrssi");
		String doubleTapMinRssiValue = settings.getString(DOUBLE_TAP_MINRSSI);
		doubleTapMinRssiPreference.setSummary(doubleTapMinRssiValue);
		// Persistence stays off for this field, so its value reaches storage only through the
		// change listener below, which writes through the settings store.
		doubleTapMinRssiPreference.setPersistent(false);
		doubleTapMinRssiPreference.setText(doubleTapMinRssiValue);
		doubleTapMinRssiPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The listener's result comes from saveValidatedPreference: true accepts the edit,
				// false keeps the old value, and a rejection is signalled by the callback
				// throwing.
				return saveValidatedPreference(SettingsFragment.this, DOUBLE_TAP_MINRSSI, (String)newValue, new ResultCallback() {
					@Override
					public void callback(Object newValue) {
						Integer rssi = (Integer)newValue;
						// A value is refused when it is above -40 or below -90: -30 and -95 both
						// throw and their message appears in a toast, while -60 passes and is
						// stored as the string "-60".
						if (rssi > -40 || rssi < -90) {
							throw new IllegalArgumentException("Invalid RSSI, must be -40 <= RSSI <= -90");
						}
					}});
			}
		});
		prefBooleanKey = DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD;
		EditTextPreference edtPref = (EditTextPreference) screen.findPreference("doubletap_good_wifi_connections_threshold_stub");
		// The int setting is shown as text under a key ending in _stub; edits are parsed back into
		// the int setting in onSharedPreferenceChanged.
		String doubleTapGwwcValue = String.valueOf(this.settings.getInt(prefBooleanKey));
		edtPref.setSummary(doubleTapGwwcValue);
		edtPref.setPersistent(false);
		edtPref.setText(doubleTapGwwcValue);
		edtPref.setPersistent(true);
		prefBooleanKey = DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD;
		edtPref = (EditTextPreference) screen.findPreference("doubletap_good_wifi_reads_threshold_stub");
		String doubleTapGwrValue = String.valueOf(this.settings.getInt(prefBooleanKey));
		edtPref.setSummary(doubleTapGwrValue);
		edtPref.setPersistent(false);
		edtPref.setText(doubleTapGwrValue);
		edtPref.setPersistent(true);
		prefBooleanKey = FORWARD_ALL_CELLULAR_TRAFFIC;
		CheckBoxPreference forwardAllCellularTrafficPreference = (CheckBoxPreference) screen.findPreference("forward_all_cellular_traffic");
		forwardAllCellularTrafficPreference.setPersistent(false);
		forwardAllCellularTrafficPreference.setChecked(this.settings.getBoolean(prefBooleanKey));
		forwardAllCellularTrafficPreference.setPersistent(true);
		prefBooleanKey = SIMULATE_STATUS_CODE;
		EditTextPreference simulateStatusCodePreference = (EditTextPreference) screen.findPreference("simulate_status_code");
		// The simulated status code is shown as stored; it is checked for being numeric only when
		// it changes, in onSharedPreferenceChanged.
		String statusCode = settings.getString(prefBooleanKey);
		simulateStatusCodePreference.setSummary(statusCode);
		simulateStatusCodePreference.setPersistent(false);
		simulateStatusCodePreference.setText(statusCode);
		simulateStatusCodePreference.setPersistent(true);
		prefBooleanKey = VPN_MTU;
		EditTextPreference vpnMtuPreference = (EditTextPreference) screen.findPreference("vpn_mtu");
		String vpnMtuValue = settings.getString(prefBooleanKey);
		vpnMtuPreference.setSummary(vpnMtuValue);
		// Persistence stays off here too, so a new MTU is stored only by saveValidatedPreference
		// once the callback below accepts it.
		vpnMtuPreference.setPersistent(false);
		vpnMtuPreference.setText(vpnMtuValue);
		vpnMtuPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return saveValidatedPreference(SettingsFragment.this, VPN_MTU, (String)newValue, new ResultCallback() {
					@Override
					public void callback(Object newValue) {
						Integer mtu = (Integer)newValue;
						// The accepted range is 1500 up to ClientConnection.getMaxBufferSize(), both
						// inclusive. Any value outside it throws, and the old value stays.
						if (mtu < 1500 || mtu > ClientConnection.getMaxBufferSize()) {
							throw new IllegalArgumentException("Invalid MTU, must be 1500 <= MTU <= " + ClientConnection.getMaxBufferSize());
						} else {
							// Only while the service state is STARTED is a command intent with
							// code 115 and a reason text sent; in any other state the new MTU is
							// only stored.
							if (connectionState.getConnectionState() == ServiceState2.STARTED) {
								Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
								.putExtra("command", 115)
								.putExtra("string", "MTU changed");
								f.e.a.d.d.o.r.b.v0(getActivity().getApplicationContext(), intent);
							}
						}
					}});
			}
		});
		prefBooleanKey = STATS_BY_APP;
		// Read before the listener is built; it is used below as the checkbox value when the
		// stored stats-by-app setting reads false.
		final boolean originalValueFromConfig = MoboConfigInstance.get().getGlobal().isUseProcReader();
		Preference.OnPreferenceChangeListener prefListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The checkbox is not persistent, so the listener stores the setting itself and
				// then flips the collector and the process-wide static domain flag to match;
				// returning true lets the box show the new state.
				settings.setBoolean(PrefKey.STATS_BY_APP, (Boolean)newValue);
				log.info(STATS_BY_APP_KEY + " new value=" + newValue);
				if((Boolean)newValue) {
					statsCollector.setEnabled(true);
					DataUsageAggregator.useBrowserDomain = true;
				} else {
					statsCollector.setEnabled(false);
					DataUsageAggregator.useBrowserDomain = false;
				}
				return true;
			}};
		CheckBoxPreference checkBoxPreference = (CheckBoxPreference) screen.findPreference("statsByApp");
		if (checkBoxPreference != null) {
			checkBoxPreference.setPersistent(false);
			checkBoxPreference.setOnPreferenceChangeListener(prefListener);
			// When the stored value reads false the box takes the config value instead; the later
			// setChecked from STATS_BY_APP in this method then sets it again, and that later value
			// is what remains.
			if(!settings.getBooleanDefaultTrue(prefBooleanKey)) {
				checkBoxPreference.setChecked(originalValueFromConfig);
			}
		} else {
			// A missing checkbox is only logged and setup continues without this handler.
			log.error("Invalid preference specified: " + prefBooleanKey);
		}
		prefBooleanKey = CACHE_CLEAR_FLAG;
		// For these confirm-style entries, newValue is true when the user confirms; persistence is
		// switched off by attachChangeListener, so nothing is stored and returning true only
		// closes the dialog.
		attachChangeListener(screen, "pref_clear_cache", new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if ((Boolean)newValue)
				{
					String deviceIdentifier = statusProvider.getName();
					// reportFailure is called only when the device name is non-empty, so an empty
					// name turns a confirmation into a no-op.
					if (deviceIdentifier.length() > 0) {
						CacheUtilities.reportFailure(deviceIdentifier, getActivity());
					}
				}
				return true;
			}});
		attachChangeListener(screen, "clear_blocked_sites", new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if ((Boolean)newValue)
				{
					// Confirming removes every entry from the blocked-sites store.
					blockedSitesStore.clearAll();
				}
				return true;
			}});
		EditTextPreference prefsPreference =  (EditTextPreference) screen.findPreference("show_preferences");
		prefsPreference.setPersistent(false);
		// The field shows the settings store's toString output taken once at creation, and with
		// persistence off editing it stores nothing.
		prefsPreference.setText(this.settings.toString());
		attachChangeListener(screen, "copy_appdata", new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if ((Boolean)newValue)
				{
					try
					{
						String sourcePath = AppPaths.DATABASE_DIR.path;
					    String destParentDirPath = getActivity().getExternalFilesDir(null).getAbsolutePath();
					    // Copies files whose names match the regex .*\.db from the database
					    // directory into the app's external files directory; a count of 0 means
					    // nothing matched and produces an alert instead of silence.
					    int result = FileUtils.copyMatchingFiles(sourcePath, ".*\\.db", destParentDirPath);
				    	if (result == 0)
				    	{
				    		AlertManager.showAlert(getActivity(), "Copy failed", "No files found matching: " + sourcePath + "/.*\\.db", android.R.string.ok, false);
				    	}
					}
					catch (WrappedException e)
					{
						// A WrappedException from the copy is shown as an alert with its message,
						// and the handler still returns true.
						AlertManager.showAlert(getActivity(), "Copy failed", e.getMessage(), android.R.string.ok, false);
					}
				}
				return true;
			}});
		attachChangeListener(screen, "trace_dump", new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if ((Boolean)newValue)
				{
					try
					{
						// The dump file name carries a yyyy-MM-dd-HHmmss timestamp, so dumps taken
						// in different seconds never overwrite each other.
						String logfile = AppPaths.USER_DIR.getPath() + "/logs/tracedump-" + DateFormatter.formatDate(System.currentTimeMillis(), "yyyy-MM-dd-HHmmss") + ".txt";
						Diagnostics.dumpThreads(logfile);
						Toast.makeText(getActivity(), "Saved: " + logfile, Toast.LENGTH_SHORT).show();
					}
					catch (IOException e)
					{
						// An IOException while dumping threads is shown as a toast; the preference
						// still accepts the confirmation.
						Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
				return true;
			}});
		attachChangeListener(screen, "resend_network_access_point_mmc", new Preference.OnPreferenceChangeListener() {
			 @Override
			 public boolean onPreferenceChange(Preference preference, Object newValue) {
				 if ((Boolean)newValue) {
					 // The DAO is flushed before the posted flags are cleared and closed in the
					 // finally block even when clearing fails; any exception in between only shows
					 // its message in a toast.
					 ServerQuotaStore store = agentProvider.getDeviceDao();
					 try {
						 ((AbstractSqlDao) store).flush();
						 NetworkAccessPointDao napDao = (NetworkAccessPointDao) store;
						 napDao.clearPostedToMmc();
						 Toast.makeText(getActivity(), "Cleared Network Access Point posted to MMC", Toast.LENGTH_SHORT).show();
					 } catch(Exception e) {
						 Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
					 } finally {
						 ((AbstractSqlDao) store).close();
					 }
				 }
				 return true;
			 }
		});
		// Created here with this fragment as its callback target so that onResume can register it.
		stateReceiver = new CacheStateReceiver(this);
		// getExternalFilesDir returns null when external storage is unavailable; in that case the
		// save-to-SD checkbox is removed, and updateSaveToSdSummary skips it through its null
		// check.
		if (getActivity().getExternalFilesDir(null) != null) {
	    	updateSaveToSdSummary();
	    } else {
	    	developerCategory.removePreference((CheckBoxPreference) findPreference("savetosd"));
	    }
    	// Each update call reads stored settings and sets the matching summary, and some also push
    	// the value into a runtime flag or logger.
    	updateDebugModeSummary();
    	updateLogLevelSummary();
    	// Mirrors DUPLICATE_RESPONSE into the engine config; onSharedPreferenceChanged repeats the
    	// same assignment when the key changes.
    	engineConfig.active = settings.getBoolean(DUPLICATE_RESPONSE);
    	updateOptimizeSummary();
    	updateDcpRegionSummary();
      	CheckBoxPreference cpref = (CheckBoxPreference) findPreference(PreferenceKeys.STATS_BY_APP_KEY);
  		cpref.setChecked(this.settings.getBoolean(PrefKey.STATS_BY_APP));
  		updateDnsSummary();
    	// isDcpEnabled returns false in this class, so unless a subclass overrides it the DCP
    	// caching checkbox is removed from the developer category.
    	if (isDcpEnabled()) {
	    	syncChromeDcpCaching();
	    } else {
	    	developerCategory.removePreference(findPreference(PreferenceKeys.ENABLE_CHROME_DCP_CACHING_KEY));
	    }
    	// The global-proxy checkbox is offered only while ALLOW_DISABLE is set.
    	if (! settings.getBoolean(PrefKey.ALLOW_DISABLE)) {
	    	developerCategory.removePreference(findPreference("useGlobalProxy"));
	    }
    	prefBooleanKey = DOUBLE_TAP;
    	CheckBoxPreference doubleTapPreference = (CheckBoxPreference) screen.findPreference("double_tap");
    	if (doubleTapPreference != null) {
    		doubleTapPreference.setPersistent(false);
    		// This checkbox reflects JsonUtils.isWifiBondingEnabled, and its change listener
    		// receives this fragment.
    		doubleTapPreference.setChecked(JsonUtils.isWifiBondingEnabled(this.settings));
    		doubleTapPreference.setPersistent(true);
    		doubleTapPreference.setOnPreferenceChangeListener(new PreferenceToggleListener(this));
    	}
    	prefBooleanKey = SHOW_BANDWIDTH_OVERLAY;
    	CheckBoxPreference bandwidthOverlayEnablePreference = (CheckBoxPreference) screen.findPreference("show_bandwidth_overlay");
    	if (bandwidthOverlayEnablePreference != null) {
    		bandwidthOverlayEnablePreference.setPersistent(false);
    		// The overlay checkbox shows the load-balancing state from JsonUtils, not a stored
    		// overlay flag.
    		bandwidthOverlayEnablePreference.setChecked(JsonUtils.isLoadBalancingEnabled(this.settings));
    		bandwidthOverlayEnablePreference.setPersistent(true);
    		bandwidthOverlayEnablePreference.setOnPreferenceChangeListener(new PreferenceToggleListener(this));
    	}
    	updateWifiThresholdSummary();
    	EditTextPreference wifiThresholdPreference = (EditTextPreference) findPreference("wifi_loadbal_wifithreshold_stub");
		StringBuilder stringBuilder = new StringBuilder().append("");
		// The stored int is turned into text, so 25 becomes "25"; the summary was set just above
		// by updateWifiThresholdSummary.
		String wifiThresholdString = stringBuilder.append(settings.getInt(WIFI_LOADBAL_WIFITHRESHOLD)).toString();
		wifiThresholdPreference.setText(wifiThresholdString);

		prefBooleanKey = NOTIFY_OPEN_WIFI;
		CheckBoxPreference notifyOpenWifiPreference =  (CheckBoxPreference) screen.findPreference("notify_open_wifi");
		// Persistence is off only while the stored value is shown, as with the checkboxes above.
		notifyOpenWifiPreference.setPersistent(false);
		notifyOpenWifiPreference.setChecked(settings.getBoolean(prefBooleanKey));
		notifyOpenWifiPreference.setPersistent(true);
		prefBooleanKey = PrefKey.ACTIVATE_SECURE_WIFI_PURCHASING;
    	CheckBoxPreference activateSecureWifiPurchasePreference = (CheckBoxPreference) screen.findPreference("activate_secure_wifi_purchasing");
    	// This and the checkbox blocks that follow skip setup when the entry is absent from the
    	// resource instead of failing.
    	if (activateSecureWifiPurchasePreference != null) {
    		activateSecureWifiPurchasePreference.setPersistent(false);
    		activateSecureWifiPurchasePreference.setChecked(this.settings.getBoolean(prefBooleanKey));
    		activateSecureWifiPurchasePreference.setPersistent(true);
    	}
		prefBooleanKey = PrefKey.OVERRIDE_SURVEY_REMINDER_SCHEDULES;
    	CheckBoxPreference surveyReminderTimeNoticeEnablePreference = (CheckBoxPreference) screen.findPreference("override_survey_reminder_schedules");
    	if (surveyReminderTimeNoticeEnablePreference != null) {
    		surveyReminderTimeNoticeEnablePreference.setPersistent(false);
    		surveyReminderTimeNoticeEnablePreference.setChecked(this.settings.getBoolean(prefBooleanKey));
    		surveyReminderTimeNoticeEnablePreference.setPersistent(true);
    	}
		prefBooleanKey = PrefKey.CHECK_BONDING_ALLOWED;
    	CheckBoxPreference bondingCheckEnablePreference = (CheckBoxPreference) screen.findPreference("check_bonding_allowed");
    	if (bondingCheckEnablePreference != null) {
    		bondingCheckEnablePreference.setPersistent(false);
    		bondingCheckEnablePreference.setChecked(this.settings.getBoolean(prefBooleanKey));
    		bondingCheckEnablePreference.setPersistent(true);
    	}
    	prefBooleanKey = DNS64_SUPPORTED;
    	CheckBoxPreference dnscryptSupportEnablePreference = (CheckBoxPreference) screen.findPreference("dns64_supported");
    	if (dnscryptSupportEnablePreference != null) {
    		dnscryptSupportEnablePreference.setPersistent(false);
    		dnscryptSupportEnablePreference.setChecked(this.settings.getBoolean(prefBooleanKey));
    		dnscryptSupportEnablePreference.setPersistent(true);
    	}
    	prefBooleanKey = FORCE_REPORT_ERROR_ON_DISABLE;
    	CheckBoxPreference forceReportOnErrorEnablePreference = (CheckBoxPreference) screen.findPreference("check_force_report_error_on_disable");
    	if (forceReportOnErrorEnablePreference != null) {
    		forceReportOnErrorEnablePreference.setPersistent(false);
    		forceReportOnErrorEnablePreference.setChecked(this.settings.getBoolean(prefBooleanKey));
    		forceReportOnErrorEnablePreference.setPersistent(true);
    	}

    	prefBooleanKey = DEVELOPER_MODE;
      	// unlock dev menu
    	final Preference unlockDevPreference = findPreference("pref_unlock_dev");
    	boolean isServiceRunning = statsCollector.isRunning();
    	// While the collector is running, the stats-by-app checkbox is removed from the developer
    	// category.
    	if(isServiceRunning) {
    		developerCategory.removePreference(findPreference(PreferenceKeys.STATS_BY_APP_KEY));
    	}
    	// A stored 9 is above 8, so the hidden-settings flag is set and the unlock entry removed;
    	// a stored 3 keeps the entry, and taps continue counting from 3.
    	devTapCount = settings.getInt(prefBooleanKey);
    	if (devTapCount > 8) {
    		MoboConfigInstance.get().getGlobal().setShowHiddenSettings(true);
    		screen.removePreference(unlockDevPreference);
    	}
    	// hasOptionalFeature returns false in this class, so the legacy DNS level entry is removed
    	// whenever it is present.
    	if(! hasOptionalFeature()) {
	    	Preference dnsLevelPreference = findPreference(SAFE_DNS_LEVEL_LEGACY_KEY);
    		if (dnsLevelPreference != null) {
    			developerCategory.removePreference(dnsLevelPreference);
    		}
	    }
    	// Starting from 0, taps 1 to 4 are silent, taps 5, 6 and 7 show 3, 2 and 1 remaining, and
    	// tap 8 raises the count to 9, stores it, removes the unlock entry and adds the developer
    	// category to the screen.
    	unlockDevPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// count taps until the dev options unlock
				if (devTapCount < 8) {
					devTapCount++;
				}
				if (devTapCount > 4 && devTapCount < 8) {
					Toast.makeText(getActivity(), "You are now " + (8 - devTapCount) + " away from unlocking dev options.", Toast.LENGTH_SHORT).show();
				}
				if (devTapCount == 8) {
					// unlock advanced settings
					++devTapCount;
					settings.setInt(PrefKey.DEVELOPER_MODE, devTapCount);
					screen.removePreference(unlockDevPreference);
					screen.addPreference(developerCategory);
				}
				return true;
			}
		});

    	prefBooleanKey = PrefKey.SUBSCRIPTION_PERIOD_MINUTES_STRING;
		EditTextPreference subscriptionPeriodPreference = (EditTextPreference) screen.findPreference("subscription_period_string");
		// The minutes value is stored as an int and shown in decimal; edits are parsed back in
		// onSharedPreferenceChanged.
		String subPeriodMinutesString = Integer.toString(settings.getInt(SUBSCRIPTION_PERIOD_MINUTES));
		subscriptionPeriodPreference.setPersistent(false);
		subscriptionPeriodPreference.setText(subPeriodMinutesString);
		subscriptionPeriodPreference.setPersistent(true);

		prefBooleanKey = PrefKey.BILLING_SUB_GRACE_PERIOD_MS_STRING;
		EditTextPreference billingSubGracePeriodPreference = (EditTextPreference) screen.findPreference("billing_sub_grace_period_ms_string");
		// The grace period is stored as a long in milliseconds and shown as plain digits.
		String billingSubGraceMinutesString = Long.toString(settings.getLong(BILLING_SUB_GRACE_PERIOD_MS));
		billingSubGracePeriodPreference.setPersistent(false);
		billingSubGracePeriodPreference.setText(billingSubGraceMinutesString);
		billingSubGracePeriodPreference.setPersistent(true);
		// Calling this a second time refreshes proxyState again; if the save-to-SD checkbox was
		// removed earlier, its null check leaves the screen unchanged.
		updateSaveToSdSummary();

		prefBooleanKey = PrefKey.DNS_HANDLER_SIMULATE_ERROR_CODE_STRING;
		EditTextPreference simulateDnsErrorCodePreference = (EditTextPreference) screen.findPreference("dns_handler_simulate_error_code_string");
		// The error code is stored as an int and shown as text in both the summary and the field.
		String dnsHandlerErrorCodeString = String.valueOf(settings.getInt(PrefKey.DNS_HANDLER_SIMULATE_ERROR_CODE));
		simulateDnsErrorCodePreference.setSummary(dnsHandlerErrorCodeString);
		simulateDnsErrorCodePreference.setPersistent(false);
		simulateDnsErrorCodePreference.setText(dnsHandlerErrorCodeString);
		simulateDnsErrorCodePreference.setPersistent(true);

		prefBooleanKey = PrefKey.PROTECTED_NETWORK_ID;
		EditTextPreference protectedNetworkIdPreference = (EditTextPreference) screen.findPreference("protected_network_id");
		// String.valueOf turns a null setting into the text "null", so the field shows a string
		// rather than failing.
		String protectedNetworkIdString = String.valueOf(settings.getString(prefBooleanKey));
		protectedNetworkIdPreference.setSummary(protectedNetworkIdString);
		protectedNetworkIdPreference.setPersistent(false);
		protectedNetworkIdPreference.setText(protectedNetworkIdString);
		protectedNetworkIdPreference.setPersistent(true);
	}
	/**
	 * Provide consistent handling for numeric preferences that require validation
	 *
	 * @param	pageController
	 * 			fragment holding the preference
	 *
	 * @param	pref
	 * 			preference key to save
	 *
	 * @param	newValue
	 *			pending value for the preference, as a string
	 *
	 * @param	parseHandler
	 *			the custom handler in charge of parsing the input for the preference
	 *
	 * @return	either accept or reject preference changes for editable EditText preferences
	 */
	public static boolean saveValidatedPreference(SettingsFragment pageController, PrefKey pref, String newValue, ResultCallback parseHandler) {
		// The preference is found by the key's own key string; when it is missing nothing is
		// stored and false is returned.
		final EditTextPreference preference = (EditTextPreference) pageController.findPreference(pref.key);
		boolean result = false;
		String viewValue = null;
		if (preference != null) {
			try {
				// newValue is parsed as an int and boxed for the callback; either a parse failure
				// such as "abc" or a rejection thrown by the callback skips the store and goes to
				// the catch.
				parseHandler.callback(Integer.parseInt(newValue));
				// Stored as the original string, so the settings store holds the text the user
				// typed, for example "1500".
				pageController.settings.setString(pref, newValue);
				viewValue = newValue;
				result = true;
			} catch (Exception e) {
				// Invalid input, keep existing value
				viewValue = pageController.settings.getString(pref);
				Toast.makeText(pageController.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
			// Text and summary are reset on both paths, so after a rejection the field shows the
			// old value again rather than the refused input.
			preference.setText(viewValue);
			preference.setSummary(viewValue);
		}
		return result;
	}

	/**
	 * Looks up a confirm-style preference by key, switches its persistence off and attaches the
	 * handler; a missing key is skipped without an error.
	 */
	public final void attachChangeListener(PreferenceScreen screen, String preferenceKey, Preference.OnPreferenceChangeListener changeListener) {
		YesNoPreference prefClearCache = (YesNoPreference) screen.findPreference(preferenceKey);
		if (prefClearCache != null) {
			prefClearCache.setPersistent(false);
			prefClearCache.setOnPreferenceChangeListener(changeListener);
		}
	}

	/**
	 * Returns false here and is not final, so a subclass may override it to keep the DCP caching
	 * checkbox.
	 */
	public boolean isDcpEnabled() {
		return false;
	}

	/**
	 * Returns false here and is not final; a subclass returning true keeps the legacy DNS level
	 * entry.
	 */
	public boolean hasOptionalFeature() {
		return false;
	}

	/**
	 * Pushes the stored DCP caching flag into the engine config, but only when the checkbox exists
	 * on the screen.
	 */
	public final void syncChromeDcpCaching() {
	    CheckBoxPreference cpref = (CheckBoxPreference) findPreference("enableChromeDCPCaching");
		if(cpref != null) {
		    engineConfig.setEnabled(settings.getBoolean(CHROME_DCP_CACHING_ENABLE));
		}
	}

	/**
	 * Update the summary text for debug mode preference
	 */
    public final void updateDebugModeSummary() {
		// Display the current value in the summary line
		int modeId = Integer.parseInt(settings.getString(PrefKey.DEBUG_MODE));
		// The stored debug mode is parsed as an int first; text that is not a number makes
		// parseInt throw before any summary is set.
		ListPreference modePreference = (ListPreference) findPreference(DEBUG_MODE_KEY);
		String summary;
		// Values 0 to 3 set the static router mode and show the mode's name, so "2" gives
		// WRITE_TO_CACHE; any other number shows UNDEFINED and leaves the router mode as it was.
		switch (modeId) {
		case 0:
			CacheRequestRouter.debugMode = CacheMode2.NORMAL;
			summary = CacheMode2.NORMAL.name();
			break;
		case 1:
			CacheRequestRouter.debugMode = CacheMode2.PASSTHROUGH_ONLY;
			summary = CacheMode2.PASSTHROUGH_ONLY.name();
			break;
		case 2:
			CacheRequestRouter.debugMode = CacheMode2.WRITE_TO_CACHE;
			summary = CacheMode2.WRITE_TO_CACHE.name();
			break;
		case 3:
			CacheRequestRouter.debugMode = CacheMode2.READ_FROM_CACHE;
			summary = CacheMode2.READ_FROM_CACHE.name();
			break;
		default:
			summary = "UNDEFINED";
			break;
		}
		modePreference.setSummary(summary);
	}

    /**
     * Update summary for DNS preference
     */
    public final void updateDnsSummary() {
		// Display the current value in the summary line
		boolean isSafeDnsEnabled = settings.getBoolean(DNS_USE_SAFE_DNS);
		// The DNS summary depends on two keys: the safe-DNS switch and the chosen level.
		DnsPreference modePreference = (DnsPreference) findPreference(SAFE_DNS_LEVEL_KEY);
		String summary = "";
		if (isSafeDnsEnabled) {
			String safeDnsLevel = settings.getString(DNS_SAFE_DNS_LEVEL);
			try {
				// The manual entry has no config, so it gets a fixed label; other levels are
				// looked up in the global DNS config, and a non-null display name replaces the raw
				// level text.
				if (safeDnsLevel.equals("ENTER MANUALLY")) {
					summary = "Entered manually";
				} else {
					summary = safeDnsLevel;
					DnsProtocolConfig newConfig = MoboConfigInstance.get().getGlobal().getDns().getEnabledConfig(summary);
					if (newConfig.getDisplayName() != null) {
						summary = newConfig.getDisplayName();
					}
				}
			} catch (WrappedException e) {
				// A WrappedException from the lookup removes both DNS keys, so the next refresh
				// shows Disabled, and a toast names the rejected level.
				log.error("Unsupported DNS level, disabling it");
				settings.removeKey(DNS_SAFE_DNS_LEVEL);
				settings.removeKey(DNS_USE_SAFE_DNS);
				notifier.showToast("Invalid DNS level: " + safeDnsLevel, Toast.LENGTH_LONG);
				summary = "";
			}
		} else {
			summary = "Disabled";
		}
		modePreference.setSummary(summary);
	}

	/**
	 * Alter summary display for the log level preference
	 */
	public final void updateLogLevelSummary() {
		// Starts at -1, which matches no case below, until either the stored level or the fallback
		// fills it in.
		int levelId = -1;
		try {
			levelId = Integer.parseInt(settings.getString(LOG_LEVEL));
		} catch (NumberFormatException e) {
			// When the stored level is not a number, the config's level name is used; a null name
			// or one that LogLevel.valueOf rejects falls back to LogLevel.DEFAULT, and that
			// level's value is then matched against the cases.
			String configLevel = MoboConfigInstance.get().getGlobal().getLogLevel();
			LogLevel level;
			if (configLevel == null) {
				level = LogLevel.DEFAULT;
			} else {
				try {
					level = LogLevel.valueOf(configLevel);
				} catch (IllegalArgumentException iae) {
					level = LogLevel.DEFAULT;
				}
			}
			levelId = level.value;
		}
		ListPreference modePreference = (ListPreference) findPreference("log_level");
		if (modePreference != null) {
			String summary;
			// Values 0 to 7 set the logger level from OFF up to ALL, so "5" gives DEBUG; anything
			// else shows UNDEFINED without setting a level.
			switch (levelId) {
			case 0:
				LoggerProvider.INSTANCE.loggerFactory.setLevel2(LogLevel.OFF);
				summary = "OFF";
				break;
			case 1:
				LoggerProvider.INSTANCE.loggerFactory.setLevel2(LogLevel.FATAL);
				summary = "FATAL";
				break;
			case 2:
				LoggerProvider.INSTANCE.loggerFactory.setLevel2(LogLevel.ERROR);
				summary = "ERROR";
				break;
			case 3:
				LoggerProvider.INSTANCE.loggerFactory.setLevel2(LogLevel.WARN);
				summary = "WARN";
				break;
			case 4:
				LoggerProvider.INSTANCE.loggerFactory.setLevel2(LogLevel.INFO);
				summary = "INFO";
				break;
			case 5:
				LoggerProvider.INSTANCE.loggerFactory.setLevel2(LogLevel.DEBUG);
				summary = "DEBUG";
				break;
			case 6:
				LoggerProvider.INSTANCE.loggerFactory.setLevel2(LogLevel.TRACE);
				summary = "TRACE";
				break;
			case 7:
				LoggerProvider.INSTANCE.loggerFactory.setLevel2(LogLevel.ALL);
				summary = "ALL";
				break;
			default:
				summary = "UNDEFINED";
				break;
			}
			// applyLevel runs after the switch in every case, including UNDEFINED, where it
			// applies whatever level was already set.
			LoggerProvider.INSTANCE.loggerFactory.applyLevel();
			modePreference.setSummary(summary);
		}
	}

	/**
	 * Update the summary text for save to SD CARD preference
	 */
    public final void updateSaveToSdSummary() {
    	// The proxy state is cached in the field on every call, even when the checkbox has been
    	// removed from the screen.
    	proxyState = settings.getInt(PrefKey.PROXY_STATE);
    	CheckBoxPreference sdpref = (CheckBoxPreference) findPreference("savetosd");
    	if (sdpref != null) {
    		String summary = settings.getBoolean(SAVE_TO_SDCARD) ? "Enabled" : "Disabled";
    		// Only proxy states 0 and 1 allow editing; with state 2 and saving turned on, the box
    		// is disabled and reads "Enabled (The Proxy must be disabled in order to change this
    		// preference)".
    		if (proxyState == 0 || proxyState == 1) {
		    	sdpref.setEnabled(true);
    		} else {
    			sdpref.setEnabled(false);
    			summary += " (The Proxy must be disabled in order to change this preference)";
    		}
			sdpref.setSummary(summary);
		}
	}

    /**
     * Set the summary text for cache usage
     */
    public final void updateCacheSummary() {
		// Nothing changes when the status or its cache allocator is null, so the summary keeps its
		// previous text.
		CacheManagerApi status = statusProvider.getStatus();
		if (status != null) {
			DynamicCacheAllocator used = status.getCacheService();
			PreferenceScreen screen = getPreferenceScreen();
			PrefKey prefKey = PrefKey.CACHE_PERCENT;
			Preference prefEditText = screen.findPreference("pref_cache_percent");
			if (prefEditText != null && used != null) {
				// Byte counts are divided by 1048576 with integer division, so 52428800 allocated
				// shows 50MB and 1572864 used shows 1MB; %% prints a literal percent sign.
				prefEditText.setSummary(String.format("%s%%, %dMB allocated, %dMB used", settings.getInt(prefKey), (used.allocatedSize.get() / 1048576L), (used.usedSize.get() / 1048576L)));
			}
		}
	}

	/**
	 * 	Set summary for wifi threshold
	 */
	public final void updateWifiThresholdSummary() {
		// Shows the stored int threshold as the field's summary, so a stored 40 reads "40".
		int threshold = settings.getInt(WIFI_LOADBAL_WIFITHRESHOLD);
		EditTextPreference wifiThresholdPreference = (EditTextPreference) findPreference("wifi_loadbal_wifithreshold_stub");
		wifiThresholdPreference.setSummary("" + threshold);
	}

	public final void updateOptimizeSummary() {
		// Optimization Level
		String optimizationLevelString = MoboConfigInstance.get().getGlobal().getOptimizeConfig().getLevel();
		// The config level must be numeric, since parseInt throws otherwise; the parsed value
		// becomes only the preference's default.
		int optimizationLevelInt = Integer.parseInt(optimizationLevelString);
		Preference optimizationLevelPref = findPreference(OPTIMIZATION_LEVEL_KEY);
		optimizationLevelPref.setDefaultValue(optimizationLevelInt);
		String summary;
		// The stored level decides the summary: 0 shows None, 1 Minimum, 7 Maximum, and any other
		// number, such as 3, shows Standard.
		optimizationLevelInt = Integer.parseInt(settings.getString(OPTIMIZATION_LEVEL));
		switch(optimizationLevelInt) {
			case 0:
				summary = "None";
				break;
			case 1:
				summary = "Minimum";
				break;
			case 7:
				summary = "Maximum";
				break;
			default:
				summary = "Standard";
				break;
		}
		optimizationLevelPref.setSummary(summary);
	}

	public final void updateDcpRegionSummary() {
		String dcpRegionString = settings.getString(PrefKey.DCP_SERVER_REGION);
		ListPreference dcpRegionPref = (ListPreference) findPreference(SERVER_REGION_KEY);
		// The stored region is used as both the default value and the summary, so the list shows
		// the region that is currently in effect.
		dcpRegionPref.setDefaultValue(dcpRegionString);
		dcpRegionPref.setSummary(dcpRegionString);
	}

	@Override
	public void onCommand(Context context, int command, int responseCode,
			String reasonPhrase) {
	}

	@Override
	public void onBillingSetupFinished(BillingResponseResult result) {
	}
	
	@Override
	public void onStateChanged(Context context, int newState) {
		// Refreshes the save-to-SD state first, since it depends on the same proxy state.
		updateSaveToSdSummary();
		CheckBoxPreference enablePref =  (CheckBoxPreference) findPreference(ENABLED_KEY);
		// States 2 and 3 disable the enable checkbox; every other state enables it.
		if (newState == 2 || newState == 3) {
			enablePref.setEnabled(false);
		} else {
			enablePref.setEnabled(true);
		}
	}

	@Override
	public void onPause() {
		try {
			// Any exception from unregistering is swallowed, so pausing continues even when the
			// receiver was never registered.
			CacheUtilities.safeUnregisterReceiver(getActivity(), stateReceiver);
		} catch (Exception e) {
		}
		// The relay is handed back before super.onPause so no change callbacks arrive while the
		// fragment is paused.
		receiverRegistrar.onError(listener);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the enable checkbox and save-to-SD state using the value from
		// getOptimizationLevel before the receiver starts delivering updates.
		onStateChanged(getActivity(), connectionState.getOptimizationLevel());
		// Registration pairs with the unregister in onPause; the receiver's own intent filter
		// decides which broadcasts arrive.
		getActivity().registerReceiver(stateReceiver, stateReceiver.intentFilter);
		ReportDialogState.INSTANCE.checkPending(getActivity(), settings);
		boolean connected = settings.getBoolean(PROXY_USE_GLOBALPROXY);
		// Sends the toggle command with the stored global-proxy flag on every resume, not only
		// when the flag changes.
		ServiceManager.sendToggleCommand(getActivity(), connected);
		CheckBoxPreference vpnEnabledPref = (CheckBoxPreference) findPreference(ENABLED_KEY);
		// The enable checkbox is refreshed from ENABLED each time the screen returns.
		vpnEnabledPref.setChecked(settings.getBoolean(PrefKey.ENABLED));

		updateCacheSummary();
		// The relay is registered last, after the widgets above have been updated.
		receiverRegistrar.onSuccess(listener);
		if (settings.isDeveloperMode()) {
			notifier.showDeveloperNotice(getActivity());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Logs every changed key at info level before dispatching on it.
		log.info("TESTEST pref: " + key);
		PrefKey pref = SAVE_TO_SDCARD;
		// Keys are compared ignoring case, except the Wi-Fi threshold key further down, which
		// needs an exact match.
		if (key.equalsIgnoreCase("savetosd")) {
			updateSaveToSdSummary();
		} else if (key.equalsIgnoreCase("debug_mode")) {
			updateDebugModeSummary();
		} else if (key.equalsIgnoreCase("log_level")) {
			updateLogLevelSummary();
		} else if (key.equalsIgnoreCase(DUP_RESPONSE_DETECT_KEY)) {
			// Keeps the engine config flag equal to the stored duplicate-response setting.
			engineConfig.active = settings.getBoolean(DUPLICATE_RESPONSE);
		} else if (key.equalsIgnoreCase("useGlobalProxy")) {
	    	// The new flag is read from the preference file with false as the fallback and passed
	    	// straight to the service toggle.
	    	boolean connected = sharedPreferences.getBoolean(key, false);
	    	ServiceManager.sendToggleCommand(getActivity(), connected);
	    } else if (key.equalsIgnoreCase("pref_cache_percent")) {
	    	updateCacheSummary();
	    } else if (key.equalsIgnoreCase(SHOW_PER_SITE_KEY)) {
	    	// The per-site value is only logged, falling back to the global config when the key is
	    	// missing.
	    	boolean showPerSite = sharedPreferences.getBoolean(SHOW_PER_SITE_KEY, MoboConfigInstance.get().getGlobal().isPerSiteShowing());
	    	log.info("Show per-site UI? " + showPerSite);
	    } else if (key.equalsIgnoreCase("enable_on_reboot")) {
	    	// Only logged; the fallback when the key is missing is true.
	    	boolean enabledOnReboot = sharedPreferences.getBoolean("enable_on_reboot", true);
	    	log.info("Enable on reboot? " + enabledOnReboot);
	    } else if (key.equalsIgnoreCase(ENABLE_CHROME_DCP_CACHING_KEY)) {
	    	syncChromeDcpCaching();
		} else if (key.equalsIgnoreCase(SERVER_REGION_KEY)) {
			updateDcpRegionSummary();
		} else if (key.equalsIgnoreCase(OPTIMIZATION_LEVEL_KEY)) {
			updateOptimizeSummary();
		} else if (key.equalsIgnoreCase(THROTTLING_MAX_KBPS_OVERRIDE_KEY)) {
			EditTextPreference tposPr = (EditTextPreference) findPreference(THROTTLING_MAX_KBPS_OVERRIDE_KEY);
			String tposString = settings.getString(THROTTLING_MAX_KBPS_OVERRIDE);
			tposPr.setSummary(tposString);
			tposPr.setText(tposString);
			// An empty override sets CLEAR_MAX_KBPS, which marks the throttle limit for clearing.
			if (tposString.length() == 0) {
				settings.setBoolean(CLEAR_MAX_KBPS, true);
			}
		} else if (key.equalsIgnoreCase(WIFI_LOADBAL_PERCENT_KEY)) {
			EditTextPreference lbPercentPreference = (EditTextPreference) findPreference(WIFI_LOADBAL_PERCENT_KEY);
			// Mirrors the stored percent string back into the field so the field shows what the
			// settings store kept.
			lbPercentPreference.setText(settings.getString(WIFI_LOADBAL_PERCENT));
		} else if (key.equalsIgnoreCase(SAFE_DNS_LEVEL_LEGACY_KEY) || key.equalsIgnoreCase(USE_SAFE_DNS_KEY)) {
			updateDnsSummary();
		} else if (key.equalsIgnoreCase("activate_secure_wifi_purchasing")) {
			boolean activateWifi = settings.getBoolean(PrefKey.ACTIVATE_SECURE_WIFI_PURCHASING);
			// LICENSE_ACTIVE is set to the opposite of the purchasing switch: turning the switch
			// on stores false and turning it off stores true.
			if(activateWifi) {
				settings.setBoolean(PrefKey.LICENSE_ACTIVE, false);
			} else {
				settings.setBoolean(PrefKey.LICENSE_ACTIVE, true);
			}
		} else if (key.equalsIgnoreCase("mmc_value")) {
			log.warn("TESTEST onmmcAddressChanged.");
			String msgTxt = "The mmc address was changed in the shared prefs, but the Agent GUID could not be reset. Enable the client and try again.";
			try{
				// Clearing the agent GUID switches the message to the re-registering text; an
				// IllegalStateException keeps the default message, and the dialog is shown either
				// way.
				sessionManager.getPreferencesManager().getActualPreferences().agentGuid = "";
				msgTxt = "Re-registering with MMC...";
			} catch (IllegalStateException ise) {
			}
			String mmcValue = settings.getString(MMC_ADDRESS);
			ListPreference mmcList =  (ListPreference) findPreference("mmc_value");
			mmcList.setSummary(mmcValue);
            AlertDialog clearCacheMsg = new AlertDialog.Builder(getActivity()).create();
			clearCacheMsg.setTitle("Alert");
			clearCacheMsg.setMessage(msgTxt);
			clearCacheMsg.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok), new DismissClickListener(this));
			clearCacheMsg.show();
		} else if (key.equalsIgnoreCase("double_tap")) {
			boolean doubleTapEnabled = sharedPreferences.getBoolean(key, false);
			// Forwards the new double-tap flag to the controller, falling back to false when the
			// key is missing.
			doubleTapController.setAllowed(doubleTapEnabled);
		} else if (key.equalsIgnoreCase("doubletap_good_wifi_connections_threshold_stub")) {
            EditTextPreference test = (EditTextPreference) findPreference("doubletap_good_wifi_connections_threshold_stub");
            if (test != null) {
                try {
					// Text that does not parse as an int shows a toast and leaves the stored
					// threshold unchanged.
					int value = Integer.parseInt(test.getText());
					settings.setInt(DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD, value);
				} catch (Exception e) {
					Toast.makeText(getActivity(), "Invalid value: " + test.getText() + " error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
                // The field is reloaded from the settings store afterwards, so it shows what was
                // actually stored rather than the raw input.
                String valueString = String.valueOf(settings.getString(DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD));
                test.setText(valueString);
                test.setSummary(valueString);
            }
		} else if (key.equalsIgnoreCase("doubletap_good_wifi_reads_threshold_stub")) {
			EditTextPreference test = (EditTextPreference) findPreference("doubletap_good_wifi_reads_threshold_stub");
			if (test != null) {
				try {
					// Same pattern as the connections threshold: parse the text, store it as an
					// int, toast on failure, then reload the field.
					int value = Integer.parseInt(test.getText());
					settings.setInt(DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD, value);
				} catch (Exception e) {
					Toast.makeText(getActivity(), "Invalid value: " + test.getText() + " error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
				String valueString = String.valueOf(settings.getString(DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD));
				test.setText(valueString);
				test.setSummary(valueString);
			}
		} else if (key.equalsIgnoreCase("mmc_request_interval_string")) {
			EditTextPreference mmcRequestIntervalPreference = (EditTextPreference) findPreference("mmc_request_interval_string");
			try {
				// A valid long is stored and the overridden flag is set; on failure neither
				// changes, and the field is reset to the stored interval.
				long newValue = Long.parseLong(mmcRequestIntervalPreference.getText());
				settings.setLong(PrefKey.MMC_REQUEST_INTERVAL, newValue);
				settings.setBoolean(PrefKey.MMC_REQUEST_INTERVAL_OVERRIDDEN, true);
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Invalid MMC interval: " + mmcRequestIntervalPreference.getText(), Toast.LENGTH_SHORT).show();
			}
			String mmcRequestIntervalString = Long.toString(settings.getLong(PrefKey.MMC_REQUEST_INTERVAL));
			mmcRequestIntervalPreference.setText(mmcRequestIntervalString);
			mmcRequestIntervalPreference.setSummary(mmcRequestIntervalString);
		} else if (key.equals("wifi_loadbal_wifithreshold_stub")) {
            EditTextPreference edtWifiThresh = (EditTextPreference) findPreference("wifi_loadbal_wifithreshold_stub");
            try {
            	// On success the threshold is stored and the summary refreshed; a
            	// NumberFormatException is only logged, and the field keeps the typed text.
            	int curTh = Integer.parseInt(edtWifiThresh.getText());
            	settings.setInt(WIFI_LOADBAL_WIFITHRESHOLD, curTh);
            	updateWifiThresholdSummary();	// Set the new summary text too
            } catch (NumberFormatException e) {
               	log.error(new StringBuilder().append("Invalid value ").append(e.getMessage()).toString());
            }
       } else if (key.equalsIgnoreCase("bp_query_interval_string")) {
			EditTextPreference bpQueryIntervalPreference = (EditTextPreference) findPreference("bp_query_interval_string");
			try {
				// Works like the MMC interval: a valid long is stored with its overridden flag,
				// otherwise a toast is shown, and the field is reset from storage either way.
				long newValue = Long.parseLong(bpQueryIntervalPreference.getText());
				settings.setLong(PrefKey.BP_QUERY_INTERVAL, newValue);
				settings.setBoolean(PrefKey.BP_QUERY_INTERVAL_OVERRIDDEN, true);
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Invalid MMC interval: " + bpQueryIntervalPreference.getText(), Toast.LENGTH_SHORT).show();
			}
			String bpQueryIntervalString = Long.toString(settings.getLong(PrefKey.BP_QUERY_INTERVAL));
			bpQueryIntervalPreference.setText(bpQueryIntervalString);
			bpQueryIntervalPreference.setSummary(bpQueryIntervalString);
		} else if (key.equalsIgnoreCase("subscription_period_string")) {
			EditTextPreference subscriptionPeriodPreference = (EditTextPreference) findPreference("subscription_period_string");
			try {
				// Parsed as an int number of minutes; invalid text leaves the stored period
				// unchanged and the field is reset to it.
				int newValue = Integer.parseInt(subscriptionPeriodPreference.getText());
				settings.setInt(SUBSCRIPTION_PERIOD_MINUTES, newValue);
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Invalid subscription interval: " + subscriptionPeriodPreference.getText(), Toast.LENGTH_SHORT).show();
			}
			String subscriptionPeriodString = Integer.toString(settings.getInt(SUBSCRIPTION_PERIOD_MINUTES));
			subscriptionPeriodPreference.setText(subscriptionPeriodString);
			subscriptionPeriodPreference.setSummary(subscriptionPeriodString);
		} else if (key.equalsIgnoreCase("billing_sub_grace_period_ms_string")) {
			EditTextPreference billingSubGracePeriodPreference = (EditTextPreference) findPreference("billing_sub_grace_period_ms_string");
			try {
				// Parsed as a long in milliseconds; invalid text leaves the stored grace period
				// unchanged.
				long newValue = Long.parseLong(billingSubGracePeriodPreference.getText());
				settings.setLong(BILLING_SUB_GRACE_PERIOD_MS, newValue);
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Invalid grace interval: " + billingSubGracePeriodPreference.getText(), Toast.LENGTH_SHORT).show();
			}
			String billingSubGracePeriodMinutesString = Long.toString(settings.getLong(BILLING_SUB_GRACE_PERIOD_MS));
			billingSubGracePeriodPreference.setText(billingSubGracePeriodMinutesString);
			billingSubGracePeriodPreference.setSummary(billingSubGracePeriodMinutesString);
		} else if (key.equalsIgnoreCase("dns_handler_simulate_error_code_string")) {
			EditTextPreference simulatedErrorCodePreference = (EditTextPreference) findPreference("dns_handler_simulate_error_code_string");
			try {
				// Parsed as an int; invalid text shows a toast and the field is reset to the
				// stored code.
				int newValue = Integer.parseInt(simulatedErrorCodePreference.getText());
				settings.setInt(DNS_HANDLER_SIMULATE_ERROR_CODE, newValue);
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Dns Handler Simulate Error code: " + simulatedErrorCodePreference.getText(), Toast.LENGTH_SHORT).show();
			}
			String dnsHandlerErrorCodeString = Integer.toString(settings.getInt(DNS_HANDLER_SIMULATE_ERROR_CODE));
			simulatedErrorCodePreference.setText(dnsHandlerErrorCodeString);
			simulatedErrorCodePreference.setSummary(dnsHandlerErrorCodeString);
		} else if (key.equalsIgnoreCase("protected_network_id")) {
			EditTextPreference protectedNetworkIdPreference = (EditTextPreference) findPreference("protected_network_id");
			// No parsing is done; the stored string is copied back into the field as it is.
			String newValue = settings.getString(PROTECTED_NETWORK_ID);
			protectedNetworkIdPreference.setText(newValue);
			protectedNetworkIdPreference.setSummary(newValue);
		} else if (key.equalsIgnoreCase("simulate_status_code")) {
            EditTextPreference simulateStatusCodePreference = (EditTextPreference) findPreference("simulate_status_code");
			try {
				// Empty text stores nothing; a numeric code is stored as its original text, and
				// auto-reconnect is turned on in both cases.
				if (! simulateStatusCodePreference.getText().isEmpty()) {
					Integer.valueOf(simulateStatusCodePreference.getText());
					settings.setString(SIMULATE_STATUS_CODE, simulateStatusCodePreference.getText());
				}
				vpnManager.setAutoReconnect(true);
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Unable to set CAS error code to " + simulateStatusCodePreference.getText() + " : " + e.getMessage(), Toast.LENGTH_SHORT).show();
				settings.setString(SIMULATE_STATUS_CODE, "");
			}
			String statusCode = settings.getString(SIMULATE_STATUS_CODE);
			simulateStatusCodePreference.setText(statusCode);
			simulateStatusCodePreference.setSummary(statusCode);
		}
	}
}
