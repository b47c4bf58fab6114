/*
 * Shows the data saver settings list: the data-savings level and the cache percentage. When
 * `CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME` is set, it points the preference manager at that
 * file and applies the XML defaults before inflating the screen. Each setting is then either
 * removed or given its title, entries and values from the feature config and
 * `LocalizedTextConfig`. Choosing a level updates its summary and writes `DATA_SAVINGS_LEVEL_UI`
 * through `dataSaverSettings.settings`. Each resume re-applies the list decoration and shows the
 * summary for the current level.
 */
package com.velledex.cacheengine.app.datasaver;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;

import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.di.AppSubcomponent2;
import app.di.AppContextHolder;
import app.di.ProxyController;
import app.dimens.IdResources;
import app.dimens.StringResources;
import app.ui.tint.DividerDecoration;

import javax.inject.Inject;

public class SimpleDataSaversPreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Kept between resumes so the previous divider can be removed before a new one is added;
     * otherwise dividers would pile up on every resume.
     */
    private DividerDecoration mDivider;

    @Inject public PreferencesApi sharedPrefs;
    @Inject public ProxyController dataSaverSettings;

    public ListPreference dataSavingsLevelPreference;

    @Override
    public void onResume() {
        super.onResume();
        RecyclerView list = getListView();
        if (mDivider != null) {
            list.removeItemDecoration(mDivider);
        }
        mDivider = new DividerDecoration(getActivity(), 1);
        list.addItemDecoration(mDivider);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setItemAnimator(new DefaultItemAnimator());
        // The summary comes from `dataSaverSettings` rather than from the preference itself, so it
        // tracks the level stored there.
        updateDataSavingsLevelSummary(dataSaverSettings.getDataSavingsLevel());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        ((AppSubcomponent2) AppContextHolder.INSTANCE.forContext(getActivity().getApplicationContext()).getComponent()).injectDataSaverFragment(this);

        // The name must be set before `addPreferencesFromResource`, so that the inflated
        // preferences read and write that file rather than the default one.
        if (CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME != null) {
            androidx.preference.PreferenceManager psm = getPreferenceManager();
            psm.setSharedPreferencesName(CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME);
            PreferenceManager.setDefaultValues(getActivity(), CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME, 0, IdResources.simple_data_saver_preference_fragment, true);
        }

        addPreferencesFromResource(IdResources.simple_data_saver_preference_fragment);
        GlobalConfig moboConfig = MoboConfigInstance.get().getGlobal();
        FeatureUIConfig.DataDoubleFeatureUIConfig featureUIConfig = moboConfig.getFeatureUI().getDataDoublerFeatureUI();
        PrefKey dataSavingsLvl = PrefKey.DATA_SAVINGS_LEVEL_UI;
        dataSavingsLevelPreference = (ListPreference) findPreference("data_savings_level_ui");
        // When the level setting is hidden, the field still refers to the removed preference,
        // which `updateDataSavingsLevelSummary` continues to use.
        if (featureUIConfig.isHideSettingDataSavingsLevel()) {
            getPreferenceScreen().removePreference(dataSavingsLevelPreference);
        } else {
            dataSavingsLevelPreference.setTitle(StringResources.pref_optimization_level);
            dataSavingsLevelPreference.setEntries(LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.dataSavingsLevelNames.name()));
            dataSavingsLevelPreference.setEntryValues(LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.dataSavingsLevelValues.name()));
            // The default is the data-savings level while optimization is off, and the
            // optimization level while it is on.
            dataSavingsLevelPreference.setDefaultValue((!dataSaverSettings.isOptimizationActive()) ? dataSaverSettings.getDataSavingsLevel() : dataSaverSettings.getOptimizationLevel());
            dataSavingsLevelPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Non-String values skip the summary update and the extra write, but returning
                    // true still accepts the change.
                    if (newValue instanceof String) {
                        String newDataSavingsLevelUI = (String) newValue;
                        updateDataSavingsLevelSummary(newDataSavingsLevelUI);
                        dataSaverSettings.settings.setString(PrefKey.DATA_SAVINGS_LEVEL_UI, newDataSavingsLevelUI);
                    }
                    return true;
                }
            });
        }

        PrefKey cachePercentKey = PrefKey.CACHE_PERCENTAGE_NEW;
        ListPreference cachePercentagePreference = (ListPreference) findPreference("pref_cache_percent_new");
        // The activity's `updateCachePercentSummary` uses the same hide flag, so it never looks
        // for this preference once it is removed.
        if (featureUIConfig.isHideSettingCacheUsage()) {
            getPreferenceScreen().removePreference(cachePercentagePreference);
        } else {
            cachePercentagePreference.setTitle(StringResources.pref_cache_title);
            cachePercentagePreference.setEntries(LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.cachePercentNames.name()));
            cachePercentagePreference.setEntryValues(LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.cachePercentValues.name()));
        }
    }

    /**
     * Maps the level values "1", "3" and "7" to the first, second and third localized names and
     * keeps the trimmed text before the first ':'. For example, "Low: less saving" becomes "Low".
     * Any other value gives an empty summary, and each of the first three names must contain a
     * ':'.
     */
    public void updateDataSavingsLevelSummary(String dataSavingsLevel) {
        String[] dataSavingsLevelNames = LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.dataSavingsLevelNames.name());
        String summaryString = "";

        // the summary is the part of the level name before the first ':'
        switch (dataSavingsLevel) {
            case "1":
                summaryString = dataSavingsLevelNames[0].substring(0, dataSavingsLevelNames[0].indexOf(':')).trim();
                break;
            case "3":
                summaryString = dataSavingsLevelNames[1].substring(0, dataSavingsLevelNames[1].indexOf(':')).trim();
                break;
            case "7":
                summaryString = dataSavingsLevelNames[2].substring(0, dataSavingsLevelNames[2].indexOf(':')).trim();
                break;
        }
        dataSavingsLevelPreference.setSummary(summaryString);
    }
}
