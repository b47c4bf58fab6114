/*
 * Settings screen for wifi bonding that plugs the feature's type, XML resource and on/off calls
 * into the shared base, then fills a policy list from the global bonding config. Every policy
 * change, whether from the user or from startup, goes through setBondingPolicy, which checks the
 * name against the config before storing it. The base onCreate must run first so the preferences
 * and injected fields exist.
 */
package app.settings.feature2;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;

import app.cache.error.WrappedException;
import app.di.AppSubcomponent2;
import app.di.AppContextHolder;
import app.dimens.IdResources;
import app.prefs.FeatureType;
import app.prefs.PrefKey;
import app.util.FormatHelper;

import java.util.ArrayList;
import java.util.List;

public class BondingSettingsFragment extends FeatureSettingsFragment {

	/**
	 * Policy picker looked up in onCreate; it is null until then, so setBondingPolicy must not run
	 * earlier.
	 */
	public ListPreference bondingPolicyPref;

	@Override
	public FeatureType getFeatureType() {
		return FeatureType.BONDING;
	}

	@Override
	public int getPreferenceResId() {
		return IdResources.settings_bond;
	}

	@Override
	public boolean isFeatureEnabled() {
		return featureController.isLoadBalancingActive();
	}

	@Override
	public void applyFeatureState(final boolean newState) {
		featureController.setWifiBonding(newState, null);
	}

	@Override
	public void onFeatureStateApplied(final boolean newState) {
	}

	public final void setBondingPolicy(final String policyName, final boolean displayErrorToast) {
		try {
			// The result is discarded and the call serves only as a check: an unknown policy makes
			// it throw WrappedException, so nothing is stored and the summary keeps its old text.
			MoboConfigInstance.get().getGlobal().getWifiBonding().getPolicyValues(policyName);
			settingsStore.setString(PrefKey.WIFI_BONDING_POLICY, policyName);
			bondingPolicyPref.setSummary(settingsStore.getString(PrefKey.WIFI_BONDING_POLICY));
		} catch(WrappedException e) {
			// Only user-driven changes pass true; the startup refresh passes false, so a bad
			// stored value raises no toast.
			if(displayErrorToast){
				brandingService.showToast(String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondSettingUsupportedPolicy.name()), policyName), 1);
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getActivity().getApplicationContext()).getComponent()).injectSafeWebFilter(this);

		bondingPolicyPref = (ListPreference) findPreference("wifi_boost_policy_pref");
		setPreferenceTitle(bondingPolicyPref, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondSettingTitleCellularUsagePolicy.name()));

		final WifiBondingConfig bonding = MoboConfigInstance.get().getGlobal().getWifiBonding();
		final String[] policyDescTitles = bonding.getPolicyDescriptionTitles();
		final String[] policyDescTexts  = bonding.getPolicyDescriptionTexts();
		final List<String> policyDescs = new ArrayList<String>();
		// Titles and texts are paired by index, and the loop follows the titles, so the texts
		// array needs at least as many items.
		for(int i = 0; i < policyDescTitles.length; i++) {
			policyDescs.add(FormatHelper.newBuilder("\n").append(policyDescTitles[i]).append(":\n").append(policyDescTexts[i]).toString());
		}

		final String[] entries = new String[policyDescs.size()];
		bondingPolicyPref.setEntries(policyDescs.toArray(entries));
		bondingPolicyPref.setEntryValues(bonding.getPolicyNames());

		final String currentPolicy = settingsStore.getString(PrefKey.WIFI_BONDING_POLICY);
		int currentPolicyIdx;
		try {
			currentPolicyIdx = bonding.getPolicyIndex(currentPolicy);
		} catch(WrappedException e) {
			// A stored policy that the config does not know aborts fragment creation rather than
			// showing a list with nothing selected.
			throw new IllegalStateException(FormatHelper.concat("Invalid policy: ", currentPolicy));
		}

		bondingPolicyPref.setValueIndex(currentPolicyIdx);
		bondingPolicyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference pref, final Object newVal) {
				if( newVal instanceof String ){
					setBondingPolicy((String)newVal, true);
				}
				return true;
			}
		});
		// Runs the stored policy through the same check to set the first summary without a toast.
		setBondingPolicy(settingsStore.getString(PrefKey.WIFI_BONDING_POLICY), false);
	}
}
