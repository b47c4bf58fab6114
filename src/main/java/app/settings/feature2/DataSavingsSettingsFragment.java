/*
 * Settings screen for data optimization that ties the feature switch to the optimization state and
 * sets up a savings-level list, a cache-percentage list and a per-site switch from localized
 * config arrays. The level list's summary shows only the short name of the chosen level. It is
 * refreshed on every change through the listener and again on each resume from the controller's
 * stored level. Level changes are written to the settings under DATA_SAVINGS_LEVEL_UI.
 */
package app.settings.feature2;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.velledex.cacheengine.preference.BrandedListPreference;
import com.velledex.cacheengine.preference.BrandedSwitchPreference;
import com.velledex.common.config.LocalizedTextConfig;

import app.di.AppSubcomponent2;
import app.di.AppContextHolder;
import app.dimens.IdResources;
import app.prefs.FeatureType;
import app.prefs.PrefKey;
import app.util.FormatHelper;

public class DataSavingsSettingsFragment extends FeatureSettingsFragment{

	public BrandedListPreference dataSavingsPref;

	@Override
	public FeatureType getFeatureType() {
		return FeatureType.OPTIMIZE;
	}

	@Override
	public int getPreferenceResId() {
		return IdResources.settings_optimize;
	}

	@Override
	public boolean isFeatureEnabled() {
		return featureController.isOptimizationActive();
	}

	@Override
	public void applyFeatureState(boolean newState) {
		featureController.setOptimizationEnabled(newState);
	}

	@Override
	public void onFeatureStateApplied(boolean newState) {

	}

	/**
	 * Maps level value "1", "3" or "7" to name index 0, 1 or 2, and any other value leaves the
	 * summary empty. Each used name must contain ':', because indexOf would return -1 and
	 * substring would throw.
	 */
	public void updateDataSavingsSummary(final String newLevel) {
		final String[] dataSettingNames = LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.dataSavingsLevelNames.name());
		String label = "";
		// keep only the level name before the ':'
		switch(newLevel) {
			case "1":
				// For example, the name "Medium: saves more data" gives the label "Medium".
				label = dataSettingNames[0].substring(0, dataSettingNames[0].indexOf(':')).trim();
				break;
			case "3":
				label = dataSettingNames[1].substring(0, dataSettingNames[1].indexOf(':')).trim();
				break;
			case "7":
				label = dataSettingNames[2].substring(0, dataSettingNames[2].indexOf(':')).trim();
				break;

		}
		dataSavingsPref.setSummary(label);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getActivity().getApplicationContext()).getComponent()).injectSafeWebReceiver(this);

		dataSavingsPref = (BrandedListPreference) findPreference("data_savings_level_ui");
		ListPreference percentagePref = (BrandedListPreference) findPreference("pref_cache_percent_new");
		BrandedSwitchPreference perSite = (BrandedSwitchPreference) findPreference("show_per_site");

		setPreferenceTitle(dataSavingsPref, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.optimizeSettingTitleLevel.name()));
		setPreferenceTitle(percentagePref, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.optimizeSettingTitleMaxCacheUsage.name()));
		setPreferenceTitle(perSite, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.optimizeShowByDomainTitle.name()));

		dataSavingsPref.setEntries(LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.dataSavingsLevelNames.name()));
		dataSavingsPref.setEntryValues(LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.dataSavingsLevelValues.name()));

		percentagePref.setEntries(LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.cachePercentNames.name()));
		percentagePref.setEntryValues(LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.cachePercentValues.name()));

		setupSwitchPreference(perSite, settingsStore.getBoolean(PrefKey.GUI_PER_SITE_SHOWING),
				LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.statusEnabled.name()),
				LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.statusDisabled.name()));

		// The default comes from the data-savings level while optimization is off, and from the
		// active optimization level while it is on.
		final String defLevel;
		if(!featureController.isOptimizationActive()){
			defLevel = featureController.getDataSavingsLevel();
		} else {
			defLevel = featureController.getOptimizationLevel();
		}
		dataSavingsPref.setDefaultValue(defLevel);

		dataSavingsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				if( newValue instanceof String ){
					final String newLevel = (String) newValue;
					updateDataSavingsSummary(newLevel);
					// Stored through the controller's settings so the level persists; returning
					// true also lets the list keep its own value.
					featureController.settings.setString(PrefKey.DATA_SAVINGS_LEVEL_UI, newLevel);
				}
				return true;
			}
		});

		final String[] percentages = LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.cachePercentNames.name());
		final String[] cachePercentLabels = new String[percentages.length];

		for(int i=0; i<percentages.length; i++) {
			// Every '%' in a name is replaced with text built from a space and the localized
			// singular percent word.
			cachePercentLabels[i] = percentages[i].replaceAll("%", FormatHelper.newBuilder(" ").append(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.percentSingular.name())).toString());
		}

		// The list gets the stored percentage, the configured values and the rewritten labels,
		// which are set after the raw names applied above.
		setupListPreference((ListPreference) findPreference("pref_cache_percent_new"), settingsStore.getString(PrefKey.CACHE_PERCENTAGE_NEW), LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.cachePercentValues.name()), cachePercentLabels);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resume refreshes the summary from the controller, so a level changed elsewhere shows
		// when the user returns.
		updateDataSavingsSummary(featureController.getDataSavingsLevel());
	}
}
