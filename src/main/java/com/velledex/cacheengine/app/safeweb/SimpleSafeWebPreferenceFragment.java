/*
 * Builds the Safe Web settings screen from an XML preference resource and keeps its internet
 * security, protection level and DNS level entries in step with stored settings and the app
 * config. onCreatePreferences injects the preferences store and JSON parser, inflates the screen
 * and fills the fields that onResume later depends on. When the config enables the Akamai web API,
 * both category lists become read-only; onResume then fetches the license on a background thread,
 * posts the status to the UI thread and starts a sync thread. Otherwise a protection level change
 * is stored as an integer under BLACKLIST_LEVEL. Config objects are read once and cached in
 * fields.
 */
package com.velledex.cacheengine.app.safeweb;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.preference.ReadOnlyMultiSelectListPreference;
import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.DnsConfig;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;

import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.Diagnostics;
import app.logging.LoggerProvider;
import app.prefs.ResultCallback;
import app.di.AppContextHolder;
import app.safeweb.callbacks.LicenseStatusUpdater;
import app.safeweb.callbacks.DoNotWarnCallback;
import app.di.AppSubcomponent2;
import app.dimens.StringResources;
import app.dimens.IdResources;
import app.core.web.akamai.AkamaiWebApi;
import app.core.web.akamai.LicenseFetchTask;
import app.core.web.akamai.LicenseSyncTask;
import app.core.web.akamai.LicenseSummary;
import app.json.JsonParser;
import app.cache.error.WrappedException;
import app.ui.tint.DividerDecoration;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;

public class SimpleSafeWebPreferenceFragment extends PreferenceFragmentCompat {
    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(SimpleSafeWebPreferenceFragment.class.getSimpleName());

    // Settings related to the user interface
    public ReadOnlyMultiSelectListPreference internetSecurityPref;
    /**
     * Assigned in onCreatePreferences; when the Akamai web API is off, onResume reads its selected
     * values to build the summary.
     */
    public ReadOnlyMultiSelectListPreference protectionLevelPref;
    public ListPreference dnsLevelPref;
	
    /**
     * Created in onCreatePreferences whatever the config flag says, then handed to the background
     * fetch and sync tasks started in onResume.
     */
    public AkamaiWebApi akamaiWebApi;
    /**
     * Filled on first use by getGlobalConfig and reused afterwards.
     */
    public GlobalConfig globalConfig;
    /**
     * Filled on first use by getSafeWebFeatureUIConfig; the DNS level setup reads this field
     * directly.
     */
    public FeatureUIConfig.SafeWebFeatureUIConfig safeWebFeatureUI;

    /**
     * Both are set by injectSafeWebFragment at the start of onCreatePreferences, so they are null
     * before that call.
     */
    @Inject public PreferencesApi sharedPrefs;
    @Inject public JsonParser dataSource;

    /**
     * Kept so onResume can remove the decoration it added last time; without the removal, each
     * resume would add another divider to the list.
     */
    private DividerDecoration divider;

    @Override
    public void onResume() {
        super.onResume();
        RecyclerView recyclerView = getListView();
        if (divider != null) {
            recyclerView.removeItemDecoration(divider);
        }
        divider = new DividerDecoration(getActivity(), 1);
        recyclerView.addItemDecoration(divider);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());


        // In Akamai mode the summary comes from the fetched license rather than from the locally
        // selected categories.
        if(getGlobalConfig().isUseAkamaiWebApi()) {
            new Thread(new LicenseFetchTask(akamaiWebApi, dataSource, new ResultCallback() {
                @Override public void callback(Object result) {

                    // First update the displayed status
                    final LicenseSummary status = (LicenseSummary) result;
                    // The callback runs off the UI thread, so the display update is posted with
                    // runOnUiThread. The getActivity() result is null once the fragment is detached, and in
                    // that case the UI update is skipped.
                    final Activity activityContext = getActivity();
                    if (activityContext != null) {
                        activityContext.runOnUiThread(new LicenseStatusUpdater(SimpleSafeWebPreferenceFragment.this, status));
                    }

                    // Starts outside the attached check, so the sync runs even when the UI update
                    // was skipped, using the license id from the fetched summary.
                    new Thread(new LicenseSyncTask(
                            akamaiWebApi,
                            status.licenseId,
                            dataSource,
                            new DoNotWarnCallback(SimpleSafeWebPreferenceFragment.this))).start();
                }
            })).start();
        }
        else {
            // Local mode: the summary is rebuilt from the current selection; for example, a
            // selection holding only the malware category shows only the malware label.
            updateProtectionLevelSummary(protectionLevelPref.getValues());
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Gets the app subcomponent through AppContextHolder and injects sharedPrefs and
        // dataSource, which the DNS setup further down reads.
        AppSubcomponent2 subcomponent = ((AppSubcomponent2)AppContextHolder.INSTANCE
                .awaitContext(getActivity().getApplicationContext())
                .getComponent());
        subcomponent.injectSafeWebFragment(this);

		String prefStoreName = CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME;
        // The store name is set before the XML is inflated, so the inflated entries read and write
        // that file. setDefaultValues with readAgain true writes XML defaults only for keys the
        // file does not hold yet.
        if(prefStoreName != null) {
            getPreferenceManager().setSharedPreferencesName(prefStoreName);

            PreferenceManager.setDefaultValues(
                    getActivity(), CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME,
                    Context.MODE_PRIVATE,
                    IdResources.simple_safe_web_preference_fragment,
                    true);
        }

        addPreferencesFromResource(IdResources.simple_safe_web_preference_fragment);

        internetSecurityPref = (ReadOnlyMultiSelectListPreference) findPreference("safe_web_internet_security_ui");
        // The title comes from the config label rather than the XML.
        internetSecurityPref.title = getSafeWebFeatureUIConfig().getInternetSecurityLabel();

        protectionLevelPref = (ReadOnlyMultiSelectListPreference) findPreference("safe_web_protection_level_ui");

        // When the config hides this setting, the entry is removed from the screen, but the field
        // still holds it.
        if (getSafeWebFeatureUIConfig().isHideSettingProtectionLevel()) {
            PreferenceScreen ps = getPreferenceScreen();
            ps.removePreference(protectionLevelPref);
        } else {
            protectionLevelPref.title = getSafeWebFeatureUIConfig().getProtectionLevelLabel();
            protectionLevelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {

                    // Returning false rejects the change, so the selection cannot be altered while
                    // the Akamai web API is in use.
                    if(getGlobalConfig().isUseAkamaiWebApi()) {
                        return false;
                    }

                    // Update summary
                    if (newValue instanceof Set) {
                        Set newCategories = (Set) newValue;
                        updateProtectionLevelSummary(newCategories);

                        // Update domain categories
                        final int categories;
                        // An empty selection maps to CATEGORY_NONE's value instead of being passed
                        // to getEnabledCategories.
                        if (newCategories.isEmpty()) {
                            categories = BlacklistConfig.BlacklistCategories.CATEGORY_NONE.getValue();
                        } else {
                            categories = BlacklistConfig.BlacklistCategories.getEnabledCategories(newCategories);
                        }

                        sharedPrefs.setInt(PrefKey.BLACKLIST_LEVEL, categories);
                    }

                    return true;
                }
            });
        }

        dnsLevelPref = (ListPreference) findPreference("dns_level_id");
        String dns_method = sharedPrefs.getString(PrefKey.DNS_METHOD);
        // The DNS level entry is shown only when the stored DNS method matches EXPLICIT; otherwise
        // it is logged and removed.
        if (!DnsConfig.DnsMethods.EXPLICIT.matches(dns_method)) {
            LOGGER.error("SimpleSafeWebPreferenceFragment.onCreatePreferences() dns method is not explicit");
            PreferenceScreen ps = getPreferenceScreen();
            ps.removePreference(dnsLevelPref);
        } else {
            // Parallel arrays are built in the key set's iteration order: values hold the map
            // keys, and entries hold the display name and description, each wrapped in newlines.
            // For example, key k with name A and description B gives the value k and the entry
            // "\nA\nB\n".
            Map<String, DnsProtocolConfig> dnsLevels = getGlobalConfig().getDns().getExplicit();
            String [] entries = new String[dnsLevels.size()];
            String [] values = new String[dnsLevels.size()];
            ArrayList<String> levels = new ArrayList<String>(dnsLevels.keySet());
            for (int i = 0; i < levels.size(); i++) {
                DnsProtocolConfig level = dnsLevels.get(levels.get(i));
                values[i] = levels.get(i);
                entries[i] = "\n" + level.getDisplayName() + "\n" + level.getDescription() + "\n";
            }
            // Reads the field directly; it is already set because getSafeWebFeatureUIConfig ran
            // above for the internet security title.
            dnsLevelPref.setTitle(safeWebFeatureUI.getProtectionLevelLabel());
            dnsLevelPref.setDialogTitle(safeWebFeatureUI.getProtectionLevelLabel());
            dnsLevelPref.setEntries(entries);
            dnsLevelPref.setEntryValues(values);

            // Shows the currently stored level before the change listener is attached.
            updateDnsLevelSummary();

            dnsLevelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference p1, Object p2) {
                    // The new value is written to storage first, because updateDnsLevelSummary
                    // reads the level back from storage rather than from the preference.
                    sharedPrefs.setString(PrefKey.DNS_SAFE_DNS_LEVEL, String.valueOf(p2));
                    updateDnsLevelSummary();
                    return true;
                }
            });
        }

        // Built from the Akamai section of the global config.
        akamaiWebApi = new AkamaiWebApi(getGlobalConfig().getAkamaiWebApi());

        // Akamai mode: both lists get empty entries and become read-only, and the protection level
        // entry takes the categories dialog title as its title.
        if(getGlobalConfig().isUseAkamaiWebApi()) {

            internetSecurityPref.setVisible(true);
            internetSecurityPref.setEntries(new CharSequence[] {});
            internetSecurityPref.setEntryValues(new CharSequence[] {});
            internetSecurityPref.readOnly = true;
            internetSecurityPref.title = getSafeWebFeatureUIConfig().getInternetSecurityLabel();

            protectionLevelPref.setEntries(new CharSequence[]{});
            protectionLevelPref.setEntryValues(new CharSequence[]{});
            protectionLevelPref.readOnly = true;
            protectionLevelPref.title = getSafeWebFeatureUIConfig().getCategoriesDialogTitle();
        }
        else {
            // Without the Akamai web API, the internet security entry is hidden but not removed.
            internetSecurityPref.setVisible(false);
        }
    }

    public GlobalConfig getGlobalConfig() {
        if (globalConfig == null) {
            globalConfig = MoboConfigInstance.get().getGlobal();
        }

        return globalConfig;
    }

    public FeatureUIConfig.SafeWebFeatureUIConfig getSafeWebFeatureUIConfig() {
        if (safeWebFeatureUI == null) {
            safeWebFeatureUI = getGlobalConfig().getFeatureUI().getSafeWebFeatureUI();
        }
        return safeWebFeatureUI;
    }

    public final void updateDnsLevelSummary() {
        // The stored level becomes both the default and the current value. The summary shows the
        // enabled config's display name, or the raw key when that name is null.
        String mode = sharedPrefs.getString(PrefKey.DNS_SAFE_DNS_LEVEL);
        dnsLevelPref.setDefaultValue(mode);
        dnsLevelPref.setValue(mode);
        try {
            DnsProtocolConfig dnsLevel = getGlobalConfig().getDns().getEnabledConfig(mode);
            dnsLevelPref.setSummary(dnsLevel.getDisplayName() != null ? dnsLevel.getDisplayName() : mode);
        } catch (WrappedException e) {
            // When no enabled config exists for the key, only the diagnostic assert runs and the
            // summary keeps its previous text.
            Diagnostics.assertWithMessage(false, "Not possible since pref can only be set to a valid level");
        }
    }

    // Update description of preference
    public void updateProtectionLevelSummary(final Set<String> categories) {
        // Each category appends its label, or nothing if unrecognised, followed by ", ". For
        // example, malware and phishing give "<malware>, <phishing>, ", and trimming the last two
        // characters leaves "<malware>, <phishing>".
        final StringBuilder summaryBuilder = new StringBuilder();
        for (final String curCategory : categories) {
            if (BlacklistConfig.BlacklistCategories.CATEGORY_MALWARE.isEqual(curCategory)) {
                summaryBuilder.append(getResources().getString(StringResources.malware_category));
            } else if (BlacklistConfig.BlacklistCategories.CATEGORY_PHISHING.isEqual(curCategory)) {
                summaryBuilder.append(getResources().getString(StringResources.phishing_category));
            } else if (BlacklistConfig.BlacklistCategories.CATEGORY_PORN.isEqual(curCategory)) {
                summaryBuilder.append(getResources().getString(StringResources.porn_category));
            }
            summaryBuilder.append(", ");
        }
        // Because every loop pass appends at least the separator, the length is zero only for an
        // empty set, which shows the none label.
        if (summaryBuilder.length() == 0) {
            summaryBuilder.append(getResources().getString(StringResources.none_category));
        } else {
            // delete last comma separator
            summaryBuilder.delete(summaryBuilder.length() - 2, summaryBuilder.length());
        }
        protectionLevelPref.setSummary(summaryBuilder.toString());
    }
}
