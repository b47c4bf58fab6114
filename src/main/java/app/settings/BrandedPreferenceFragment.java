/*
 * Base settings fragment that paints itself with the global branding config and keeps list and
 * switch summaries in step with their values. onViewCreated sets the background, walks the
 * preference tree through applyBranding and removes list dividers. The setup helpers show a value
 * without persisting it, then attach listeners that rewrite the summary on each change. Titles are
 * resolved through the injected brandingService, so it must be injected before setPreferenceTitle
 * runs.
 */
package app.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.ListView;

import com.velledex.cacheengine.app.main.web.WebViewActivity;
import com.velledex.cacheengine.preference.BrandedPreferenceCategory;
import com.velledex.cacheengine.preference.BrandedSwitchPreference;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.manager.ProxyControlBase;

import javax.inject.Inject;

public abstract class BrandedPreferenceFragment extends PreferenceFragment {

    @Inject
    public ProxyControlBase brandingService;

    /**
     * Recurses depth first through groups so nested preferences are styled too. A preference can
     * take both the ColorHexConsumer colour and the category or switch styling, and a group is
     * styled before its children.
     */
    public final void applyBranding(Preference preference, BrandingConfig brandingConfig) {

        if (preference == null) {
            return;
        }

        if (preference instanceof ColorHexConsumer) {
            ((ColorHexConsumer) preference).setColorHex(brandingConfig.getForegroundColorHex());
        }

        if (preference instanceof BrandedPreferenceCategory) {
            BrandedPreferenceCategory category = (BrandedPreferenceCategory) preference;
            category.setTitleColor(brandingConfig.getMainColorHex());
            // The colour is stored on the category even when lineBreakView is still null, in which
            // case nothing is painted here.
            String lineColorHex = category.lineColor = brandingConfig.getForegroundLineDividerColorHex();
            View lineView = category.lineBreakView;
            if (lineView != null) {
                lineView.setBackgroundColor(Color.parseColor(lineColorHex));
            }
        } else if (preference instanceof BrandedSwitchPreference) {
            ((BrandedSwitchPreference) preference).setThumbColor(Color.parseColor(brandingConfig.getSettingActiveColorHex()));
            ((BrandedSwitchPreference) preference).setTrackColor(Color.parseColor(brandingConfig.getSettingInactiveColorHex()));
        }

        if (preference instanceof PreferenceGroup) {
            PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
            for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
                applyBranding(preferenceGroup.getPreference(i), brandingConfig);
            }
        }
    }

    /**
     * Turning persistence off around setValue shows the given value without writing it to
     * SharedPreferences; later user changes persist again.
     */
    public void setupListPreference(final ListPreference preference, String value, final String[] entryValues, final String[] entries) {
        preference.setPersistent(false);
        preference.setValue(value);
        preference.setPersistent(true);

        preference.setEntries(entries);
        preference.setEntryValues(entryValues);
        updateSummary(preference, value, entryValues, entries);

        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Android calls this before storing the new value, so the summary is taken from
                // newValue; returning true accepts the change.
                updateSummary(preference, newValue, entryValues, entries);
                return true;
            }
        });
    }

    /**
     * Uses the same persistence step as the list setup. The summary follows the boolean, and a
     * non-Boolean new value leaves it unchanged but is still accepted.
     */
    public void setupSwitchPreference(final SwitchPreference preference, boolean value, final String activeSummary, final String disabledSummary) {
        preference.setPersistent(false);
        preference.setChecked(value);
        preference.setPersistent(true);

        if (value) {
            preference.setSummary(activeSummary);
        } else {
            preference.setSummary(disabledSummary);
        }
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!(newValue instanceof Boolean)) {
                } else if ((Boolean) newValue) {
                    ((SwitchPreference) preference).setSummary(activeSummary);
                } else {
                    ((SwitchPreference) preference).setSummary(disabledSummary);
                }
                return true;
            }
        });
    }

    public void setPreferenceTitle(Preference preference, String titleValue) {
        if (preference != null) {
            preference.setTitle(brandingService.resolveValue(titleValue));
        }
    }

    /**
     * The summary is the label at the index of the first equal entry value. For example, value "b"
     * with values [a, b] and labels [Low, High] gives High. A null value clears the summary, and
     * an unmatched value leaves the old one.
     */
    public void updateSummary(Preference preference, Object value, Object[] availableValues, Object[] valueLabels) {

        if (value == null) {
            preference.setSummary("");
        } else {
            for (int i = 0; i < availableValues.length; i++) {
                if (value.equals(availableValues[i])) {
                    preference.setSummary(String.valueOf(valueLabels[i]));
                    return;
                }
            }
        }
    }

    /**
     * Attaches an intent that opens the URL in WebViewActivity with the preference title as the
     * page title, so the preference must already have a title.
     */
    public void setPreferenceUrl(Preference preference, String urlValue) {

        if (preference != null) {
            Intent intent = WebViewActivity.createIntent(getActivity(), urlValue, preference.getTitle().toString());
            preference.setIntent(intent);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final BrandingConfig brandingConfig = MoboConfigInstance.get().getGlobal().getBrandingConfig();
        view.setBackgroundColor(Color.parseColor(brandingConfig.getBackgroundColorHex()));
        applyBranding(getPreferenceScreen(), brandingConfig);

        // Requires the layout to contain the standard android.R.id.list ListView; a zero divider
        // height hides the default separators.
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setDividerHeight(0);
    }

}
