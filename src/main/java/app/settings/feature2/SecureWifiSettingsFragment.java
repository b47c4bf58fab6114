/*
 * Settings screen for the secure Wi-Fi feature, built on FeatureSettingsFragment. It gives the
 * base class its feature type and preference layout, reads whether the feature is on from
 * featureController, and passes toggles on to it as the wifi privacy setting. In onCreate it finds
 * the auto-secure switch and the server region list, gives them localized titles, and loads their
 * current values from settingsStore.
 */
package app.settings.feature2;

import android.os.Bundle;

import com.velledex.cacheengine.preference.BrandedListPreference;
import com.velledex.cacheengine.preference.BrandedSwitchPreference;
import com.velledex.common.config.LocalizedTextConfig;

import app.prefs.FeatureType;
import app.prefs.PrefKey;
import app.di.AppSubcomponent2;
import app.di.AppContextHolder;
import app.dimens.IdResources;

public class SecureWifiSettingsFragment extends FeatureSettingsFragment {

	@Override
	public FeatureType getFeatureType() {
		return FeatureType.SECUREWIFI;
	}

	@Override
	public int getPreferenceResId() {
		return IdResources.settings_secure;
	}

	@Override
	public boolean isFeatureEnabled() {
		return featureController.isSecureWifiActive();
	}

	@Override
	public void onFeatureStateApplied(boolean isEnabled) {
		// Nothing to do
	}

	@Override
	public void applyFeatureState(boolean isEnabled) {
        // Toggling the feature changes only wifi privacy through featureController, so
        // onFeatureStateApplied has nothing left to do.
        featureController.setWifiPrivacy(isEnabled);
	}

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// The base onCreate runs first and the component injects this fragment next, so both are
    	// done before the findPreference and settingsStore calls below.
    	super.onCreate(savedInstanceState);
	    ((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(
    		getActivity().getApplicationContext()).getComponent()).injectSafeWebSettings(this);

        PrefKey autoSecureKey = PrefKey.AUTO_SECURE_WIFIS;
        BrandedSwitchPreference autoSecure =
	        (BrandedSwitchPreference) findPreference("auto_secure_wifis");
        PrefKey serverRegionKey = PrefKey.DCP_SERVER_REGION;
        BrandedListPreference serverRegionList =
	        (BrandedListPreference) findPreference("server_region");

        setPreferenceTitle(autoSecure, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureSettingTitleAutoSecure.name()));
        setPreferenceTitle(serverRegionList, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureSettingTitleServerRegion.name()));

        // The switch starts from the stored AUTO_SECURE_WIFIS flag and gets separate texts for on
        // and off.
        setupSwitchPreference(autoSecure, settingsStore.getBoolean(autoSecureKey),
        		LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureSettingTitleAutoSecureOn.name()),
        		LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureSettingTitleAutoSecureOff.name()));
        // The list starts from the stored server region, with the non-dev region values and
        // display names passed as two arrays.
        setupListPreference(serverRegionList, settingsStore.getString(serverRegionKey),
	        LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.serverRegionValuesNondev.name()),
	        LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.serverRegionNamesNondev.name()));
    }
}
