/*
 * Settings screen for web blocking with two modes chosen by the global config. In local mode the
 * protection-level list is editable, and each change stores an int built from the chosen
 * categories and refreshes the category and DNS summaries. In web API mode both category lists are
 * emptied and made read-only. Each resume then fetches a license summary on a background thread,
 * shows its status on the UI thread and syncs that level's category list into the protection-level
 * choices. conf, uiConfig and the preference fields are set in onCreate, which must precede
 * onResume and the UI-thread updaters.
 */
package app.settings.feature2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import com.velledex.cacheengine.preference.DnsPreference;
import com.velledex.cacheengine.preference.ReadOnlyMultiSelectListPref;
import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.DnsConfig;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.core.web.akamai.AkamaiWebApi;
import app.core.web.akamai.LicenseSyncTask;
import app.core.web.akamai.LicenseFetchTask;
import app.core.web.akamai.LicenseSummary;
import app.cache.error.WrappedException;
import app.di.AppSubcomponent2;
import app.di.AppContextHolder;
import app.dimens.IdResources;
import app.dimens.StringResources;
import app.json.JsonParser;
import app.logging.LoggerProvider;
import app.prefs.FeatureType;
import app.prefs.PrefKey;
import app.prefs.ResultCallback;

import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;

public class SafeWebSettingsFragment extends FeatureSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	public final static Logger LOGGER3 = LoggerProvider.INSTANCE.loggerFactory.getLogger(SafeWebSettingsFragment.class.getName());

	@Inject
	public JsonParser webApiClient;

	public DnsPreference dnsPreference;
	public ReadOnlyMultiSelectListPref protectionLevelPref;
	public ReadOnlyMultiSelectListPref internetSecurityPref;


	public FeatureUIConfig.SafeWebFeatureUIConfig uiConfig;
	public GlobalConfig conf;
	public AkamaiWebApi akamaiClient;

	@Override
	public FeatureType getFeatureType() {
		return FeatureType.SAFEWEB;
	}

	@Override
	public int getPreferenceResId() {
		return IdResources.settings_block;
	}

	@Override
	public boolean isFeatureEnabled() {
		return featureController.isBlockingActive();
	}

	@Override
	public void applyFeatureState(final boolean newState) {
		featureController.setBlockingEnabled(newState);
	}

	@Override
	public void onFeatureStateApplied(final boolean newState) {

	}

	private static final String EXPLICIT_DNS_ENTERED = "Entered manually";

	public final void updateDnsSummary() {
		final DnsConfig dns = MoboConfigInstance.get().getGlobal().getDns();
		final boolean dnsEnabled = settingsStore.getBoolean(PrefKey.DNS_USE_SAFE_DNS);
		// With safe DNS off, the summary is "Disabled" and the level is never looked up.
		String currentDns = dnsEnabled ? settingsStore.getString(PrefKey.DNS_SAFE_DNS_LEVEL) : "Disabled";
		if (dnsEnabled) {
			try {
				// A level with a config shows its display name, or the raw level when that name is
				// null; a level with no config throws and is shown as entered manually.
				DnsProtocolConfig cfg = dns.getEnabledConfig(currentDns);
				currentDns = cfg.getDisplayName() != null ? cfg.getDisplayName() : currentDns;
			} catch (final WrappedException e) {
				currentDns = EXPLICIT_DNS_ENTERED;
			}
		}
		dnsPreference.setSummary(currentDns);
	}

	public void updateBlacklistSummary(final Set<String> values) {
		final StringBuilder sb = new StringBuilder();

		// Each category gets its name if known, followed by ", ", and the trailing separator is
		// cut below, so {malware, phishing} gives "<malware>, <phishing>".
		for(final String cat : values) {
			if(BlacklistConfig.BlacklistCategories.CATEGORY_MALWARE.isEqual(cat)) {
				sb.append(getResources().getString(StringResources.malware_category));
			} else if(BlacklistConfig.BlacklistCategories.CATEGORY_PHISHING.isEqual(cat)) {
				sb.append(getResources().getString(StringResources.phishing_category));
			} else if(BlacklistConfig.BlacklistCategories.CATEGORY_PORN.isEqual(cat)) {
				sb.append(getResources().getString(StringResources.porn_category));
			}
			sb.append(", ");
		}

		// An empty set leaves the builder empty, so the none label is shown instead.
		if(0 == sb.length()) {
			sb.append(getResources().getString(StringResources.none_category));
		} else {
			sb.delete(sb.length() - 2, sb.length());
		}

		protectionLevelPref.setSummary(sb.toString());
		updateDnsSummary();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Activity a = getActivity();

		((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(a.getApplicationContext()).getComponent()).injectSafeWebController(SafeWebSettingsFragment.this);

		dnsPreference = (DnsPreference) findPreference("safe_dns_level");

		internetSecurityPref = (ReadOnlyMultiSelectListPref) findPreference("safe_web_internet_security_ui");
		protectionLevelPref = (ReadOnlyMultiSelectListPref) findPreference("safe_web_protection_level_ui");
		conf = MoboConfigInstance.get().getGlobal();
		uiConfig = conf.getFeatureUI().getSafeWebFeatureUI();

		internetSecurityPref.titleText = uiConfig.getInternetSecurityLabel();
		protectionLevelPref.titleText = uiConfig.getProtectionLevelLabel();

		protectionLevelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// Returning false rejects edits in web API mode, so the read-only list keeps its
				// server-set state.
				if(conf.isUseAkamaiWebApi()) {
					return false;
				}
				if(newValue instanceof Set){
					@SuppressWarnings("unchecked")
					final Set<String> values = (Set<String>) newValue;
					updateBlacklistSummary(values);
					// An empty selection stores the NONE category value; otherwise
					// getEnabledCategories combines the chosen categories into one int.
					settingsStore.setInt(PrefKey.BLACKLIST_LEVEL, values.isEmpty() ? BlacklistConfig.BlacklistCategories.CATEGORY_NONE.getValue() : BlacklistConfig.BlacklistCategories.getEnabledCategories(values));
				}

				return true;
			}
		});

		// With the blacklist disabled, the list leaves the screen, but the field still holds it
		// and onResume reads its values.
		if (!settingsStore.getBoolean(PrefKey.BLACKLIST_ENABLED)) {
			getPreferenceScreen().removePreference(protectionLevelPref);
		}

		akamaiClient = new AkamaiWebApi(conf.getAkamaiWebApi());
		if(conf.isUseAkamaiWebApi()) {
			// Entries start empty and are filled once the license fetch and sync tasks report
			// back.
			internetSecurityPref.setEntries(new CharSequence[]{});
			internetSecurityPref.setEntryValues(new CharSequence[]{});
			internetSecurityPref.readOnly = true;
			internetSecurityPref.titleText = uiConfig.getInternetSecurityLabel();

			protectionLevelPref.setEntries(new CharSequence[0]);
			protectionLevelPref.setEntryValues(new CharSequence[0]);
			protectionLevelPref.readOnly = true;
			protectionLevelPref.titleText = uiConfig.getCategoriesDialogTitle();
		} else {
			// Outside web API mode, the internet-security list is removed.
			getPreferenceScreen().removePreference(internetSecurityPref);
		}


		final DnsConfig dns = MoboConfigInstance.get().getGlobal().getDns();
		// The DNS picker stays only when DNS is available with the explicit method, and then each
		// change refreshes its summary.
		if (dns.isAvailable() && DnsConfig.DnsMethods.EXPLICIT.matches(dns.getMethod())) {
			dnsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(final Preference preference, final Object newValue) {
					updateDnsSummary();
					return true;
				}
			});
		} else {
			getPreferenceScreen().removePreference(dnsPreference);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(conf.isUseAkamaiWebApi()) {
			// The license fetch runs on a new thread; its callback posts view updates to the UI
			// thread and skips them when the fragment has no activity.
			new Thread(new LicenseFetchTask(akamaiClient, webApiClient, new ResultCallback() {
				@Override
				public void callback(final Object result) {
					LicenseSummary licenseSummary = (LicenseSummary) result;
					final Activity activity = getActivity();
					if (null != activity) {
						activity.runOnUiThread(new SafeWebStatusUpdater(SafeWebSettingsFragment.this, licenseSummary));
					}
					// The sync for the fetched level starts even when the fragment has no
					// activity, and its list reaches the protection-level choices through
					// ListEntriesCallback.
					new Thread(new LicenseSyncTask(akamaiClient, licenseSummary.level, webApiClient, new ListEntriesCallback(SafeWebSettingsFragment.this))).start();
				}
			})).start();
		} else {
			// Local mode rebuilds the summary from the list's current selection on each resume.
			updateBlacklistSummary(protectionLevelPref.getValues());
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// Only the DNS level key triggers a refresh, and the match ignores case.
		if (key.equalsIgnoreCase("safe_dns_level")) {
			updateDnsSummary();
		}
	}
}
