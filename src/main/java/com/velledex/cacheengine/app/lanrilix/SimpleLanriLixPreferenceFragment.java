/*
 * Preference screen for the bonding policy. onCreatePreferences injects dependencies, points the
 * preference manager at the app's shared preferences file when one is named, and inflates the XML.
 * It then either removes the policy list, when config hides it, or fills the list's entries from
 * WifiBondingConfig titles and texts and its values from policy names. After that it selects the
 * stored policy and installs a listener that checks and saves a new choice. onResume swaps in a
 * fresh divider and resyncs the list's value from the preference store.
 */
package com.velledex.cacheengine.app.lanrilix;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;

import app.ui.tint.DividerDecoration;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.logging.LoggerProvider;
import app.di.AppContextHolder;
import app.di.AppSubcomponent;
import app.cache.manager.ProxyControlBase;
import app.core.res.R;
import app.cache.error.WrappedException;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

public class SimpleLanriLixPreferenceFragment extends PreferenceFragmentCompat {
    
    /**
     * Kept so onResume can remove the previous decoration before adding a new one. Without that,
     * every resume would add another divider.
     */
    private DividerDecoration mDivider;

    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(SimpleLanriLixPreferenceFragment.class.getSimpleName());
    
    @Inject
    public PreferencesApi preferenceStore;
    
    @Inject
    public ProxyControlBase toaster;
    
    /**
     * Set in onCreatePreferences. The reference remains even when the preference is removed from
     * the screen, so onResume can still set its value.
     */
    public ListPreference policyPreference;
    
    
    @Override
    public void onResume() {
        super.onResume();
        
        RecyclerView recyclerView = getListView();
        if (mDivider != null) {
            recyclerView.removeItemDecoration(mDivider);
        }
        mDivider = new DividerDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(mDivider);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        
        // Resyncs the shown policy with the store each time the fragment returns to the
        // foreground.
        policyPreference.setValue(preferenceStore.getString(PrefKey.WIFI_BONDING_POLICY));
    }
    
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        ((AppSubcomponent) (AppContextHolder.INSTANCE.awaitContext(getContext().getApplicationContext()).getComponent())).injectLanriLixFragment(this);
        // When the filename is null, the preference manager keeps its default shared preferences,
        // and no XML defaults are applied here.
        if (CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME != null) {
            getPreferenceManager().setSharedPreferencesName(CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME);
            // With readAgain true, defaults from the XML are applied again on each call. Values
            // already present in the file are not overwritten.
            PreferenceManager.setDefaultValues(getContext(), CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME, 0, R.xml.simple_wifi_boost_preference_fragment, true);
        }
        addPreferencesFromResource(R.xml.simple_wifi_boost_preference_fragment);
        
        policyPreference = (ListPreference) findPreference("wifi_boost_policy_pref");
        policyPreference.setTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondPreferenceTitle.name()));
        
        // Hiding the setting returns early, so entries, values, the selected index and the change
        // listener are never set.
        if (MoboConfigInstance.get().getGlobal().getFeatureUI().getLanriLixFeatureUI().isHideSettingLanriLixPolicy()) {
            getPreferenceManager().getPreferenceScreen().removePreference(policyPreference);
            return;
        }
        
        WifiBondingConfig bondingConfig = MoboConfigInstance.get().getGlobal().getWifiBonding();
        String[] policyTitles = bondingConfig.getPolicyDescriptionTitles();
        String[] policyTexts = bondingConfig.getPolicyDescriptionTexts();
        List<String> policyDescriptions = new ArrayList<>();
        // Indexes policyTexts by the length of policyTitles, so the texts array must be at least
        // as long. For example, a title "Fast" with text "Use both" becomes "\nFast:\nUse both".
        for (int i = 0; i < policyTitles.length; ++i) {
            policyDescriptions.add(new StringBuilder("\n").append(policyTitles[i]).append(":\n").append(policyTexts[i]).toString());
        }
        
        String[] entries = new String[policyDescriptions.size()];
        policyDescriptions.toArray(entries);
        policyPreference.setEntries(entries);
        
        // Entry values pair with entries by index, so policy names must come in the same order as
        // the description titles.
        String[] policyEntries = bondingConfig.getPolicyNames();
        policyPreference.setEntryValues(policyEntries);
        
        String prefPolicy = preferenceStore.getString(PrefKey.WIFI_BONDING_POLICY);
        int prefPolicyIndex;
        try {
            // The stored policy must be one the config knows. Any other value turns the
            // WrappedException into an IllegalStateException while the screen is being built.
            prefPolicyIndex = bondingConfig.getPolicyIndex(prefPolicy);
        } catch (WrappedException e) {
            throw new IllegalStateException("Invalid policy: " + prefPolicy);
        }
        policyPreference.setValueIndex(prefPolicyIndex);
        
        policyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                if (newValue instanceof String) {
                    String newPolicy = (String) newValue;
                    try {
                        MoboConfigInstance.get().getGlobal().getWifiBonding().getPolicyValues(newPolicy);
                        preferenceStore.setString(PrefKey.WIFI_BONDING_POLICY, newPolicy);
                        policyPreference.setValue(preferenceStore.getString(PrefKey.WIFI_BONDING_POLICY));
                    } catch (WrappedException e) {
                        toaster.showToast("Unsupported policy: " + newPolicy, Toast.LENGTH_LONG);
                    }
                }
                return true;
            }
        });
    }
}
