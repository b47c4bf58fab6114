/*
 * Base for one feature's settings screen: subclasses supply the feature type, the preference XML,
 * a way to read whether the feature is on and a way to switch it. onCreate loads the XML into the
 * chosen shared-preferences file, then either removes the feature switch or names it and registers
 * this fragment as its toggle listener. Each toggle arrives in onChanged, which applies the new
 * state and calls updateFeaturePreference to redraw the switch from the real state. Subclass
 * onCreate methods call this one first and rely on its injected fields.
 */
package app.settings.feature2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.app.main.settings.feature.CustomFeatureSwitchPreference;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.settings.BrandedPreferenceFragment;
import app.di.AppSubcomponent2;
import app.di.AppContextHolder;
import app.di.ProxyController;
import app.feature.secondary.SecondaryFeatureFragment;
import app.logging.LoggerProvider;
import app.prefs.FeatureType;
import app.prefs.PreferencesApi;
import app.settings.feature.ToggleListener;
import app.setup.model.FeatureController;
import app.ui.tint.ThemeColors;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class FeatureSettingsFragment extends BrandedPreferenceFragment implements ToggleListener {

	public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(SecondaryFeatureFragment.class.getSimpleName());

	@Inject
	public PreferencesApi settingsStore;

	@Inject
	public ProxyController featureController;

	@Inject
	public FeatureController featureSupport;

	/**
	 * The feature type names the switch and the dialog, and the resource id is the preferences XML
	 * loaded in onCreate. isFeatureEnabled is read back after each change, so it must reflect the
	 * applied state.
	 */
	public abstract FeatureType getFeatureType();
	public abstract int getPreferenceResId();
	public abstract boolean isFeatureEnabled();

	public abstract void applyFeatureState(boolean newState);
	public abstract void onFeatureStateApplied(boolean newState);

	@Override
	public void onChanged(boolean newValue) {
		// Only switching an enabled feature off asks for confirmation; any other toggle applies
		// true directly.
		if (isFeatureEnabled() && !newValue) {

			AlertDialog alert = new AlertDialog.Builder(getActivity())
					.setTitle("")
					.setMessage(String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.turnOffConfirmation.name()), FeatureUIConfig.getFeatureDisplayName(getFeatureType())))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok
							, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									applyFeatureState(false);
									updateFeaturePreference();
									dialog.dismiss();
									// onFeatureStateApplied runs only on a confirmed change, never
									// after cancel.
									onFeatureStateApplied(false);
								}
							}).setNegativeButton(android.R.string.cancel
							, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancel re-applies the on state and redraws, so the switch
									// the user flipped goes back to on.
									applyFeatureState(true);
									updateFeaturePreference();
									dialog.dismiss();
								}
							}).create();

			alert.show();

			ThemeColors.applyDialogColors(alert, MoboConfigInstance.get().getGlobal().getBrandingConfig(), false, false, true);
		} else {
			applyFeatureState(true);
			updateFeaturePreference();
			onFeatureStateApplied(true);
		}
	}

	public void updateFeaturePreference() {
		final CustomFeatureSwitchPreference featureSwitch = (CustomFeatureSwitchPreference) findPreference("pref_feature_enabled");
		// Both the fields and, when bound, the views are set, so the switch shows the right state
		// whether or not its views exist yet.
		featureSwitch.checked = isFeatureEnabled();
		if(featureSwitch.switchView != null) {
			// The switch is its own checked-change listener, so detaching it around setChecked
			// keeps this programmatic update from reaching onChanged again.
			featureSwitch.switchView.setOnCheckedChangeListener(null);
			featureSwitch.switchView.setChecked(featureSwitch.checked);
			featureSwitch.switchView.setOnCheckedChangeListener(featureSwitch);
		}
		featureSwitch.statusText = LocalizedTextConfig.get((isFeatureEnabled() ? LocalizedTextConfig.CustomizableStrings.on : LocalizedTextConfig.CustomizableStrings.off).name());
		if(featureSwitch.statusView != null){
			featureSwitch.statusView.setText(featureSwitch.statusText);
		}
		final BrandingConfig brandingConfig = MoboConfigInstance.get().getGlobal().getBrandingConfig();
		featureSwitch.activeColor = Color.parseColor(brandingConfig.getSettingActiveColorHex());
		featureSwitch.inactiveColor = Color.parseColor(brandingConfig.getSettingInactiveColorHex());

		featureSwitch.lineColorHex = brandingConfig.getForegroundLineDividerColorHex();
		if(featureSwitch.lineBreakView != null) {
			featureSwitch.lineBreakView.setBackgroundColor(Color.parseColor(featureSwitch.lineColorHex));
		}

		// keep SharedPrefs up to date
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final SharedPreferences.Editor e = prefs.edit();
		e.putBoolean("pref_feature_enabled", isFeatureEnabled());
		e.apply();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Activity a = getActivity();

		((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(a.getApplicationContext()).getComponent()).injectSafeWebHandler(this);

		// When a named preferences file is set, it is applied before the XML is added so the
		// preferences bind to it. Its XML defaults are applied with readAgain true.
		if (null != CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME) {
			getPreferenceManager().setSharedPreferencesName(CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME);
			PreferenceManager.setDefaultValues(a, CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME, 0, getPreferenceResId(), true);
		}
		addPreferencesFromResource(getPreferenceResId());
		final CustomFeatureSwitchPreference featureSwitch = (CustomFeatureSwitchPreference) findPreference("pref_feature_enabled");
		// If feature support is not ready, the switch is removed and never gets a toggle listener.
		if(!featureSupport.isReady()){
			getPreferenceScreen().removePreference(featureSwitch);
		} else {
			featureSwitch.title = FeatureUIConfig.getFeatureDisplayName(getFeatureType());
			if(featureSwitch.nameView != null) {
				featureSwitch.nameView.setText(featureSwitch.title);
			}
			updateFeaturePreference();
			// Registered after the first refresh, so only user toggles reach onChanged.
			featureSwitch.toggleListener = this;
		}
	}
}
