/*
 * Builds a settings screen from a preference XML resource, keeps its values in a named
 * shared-preferences file, and hides or relabels two list preferences according to the global
 * secure-Wi-Fi UI configuration. onCreatePreferences picks the storage file and seeds defaults
 * before inflating the XML, then removes or retitles entries from the config, while onResume
 * restyles the list each time the fragment returns to the foreground.
 */
package com.velledex.cacheengine.app.securewifi;

import android.content.Context;
import android.os.Bundle;
import androidx.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;

import app.di.WifiUtils;
import app.ui.tint.DividerDecoration;
import app.prefs.PrefKey;
import app.dimens.IdResources;

public class SimpleSecureWifiPreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Kept between resumes so the decoration added last time can be taken off before a new one is
     * attached.
     */
    private DividerDecoration mDivider;

    @Override
    public void onResume() {
        super.onResume();

        RecyclerView rv = getListView();
        // Without this removal each resume would stack another divider on the list.
        if (mDivider != null) {
            rv.removeItemDecoration(mDivider);
        }
        mDivider = new DividerDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        rv.addItemDecoration(mDivider);
        rv.setHasFixedSize(true);

        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(lm);

        DefaultItemAnimator recItemAnim = new DefaultItemAnimator();
        rv.setItemAnimator(recItemAnim);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        String name = CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME;
        if (name != null) {
            // The file name is set before inflating so the preferences read and write that file
            // rather than the default one.
            getPreferenceManager().setSharedPreferencesName(name);
            // Passing true re-reads the XML defaults on every call; the library leaves keys that
            // already hold a value unchanged.
            PreferenceManager.setDefaultValues(getActivity(), CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME, Context.MODE_PRIVATE, IdResources.simple_secure_wifi_preference_fragment, true);
        }
        addPreferencesFromResource(IdResources.simple_secure_wifi_preference_fragment);

        FeatureUIConfig.SecureWifiFeatureUIConfig swConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getSecureWifiFeatureUI();
        ListPreference wifisToSecure = (ListPreference) findPreference("protect_secure_wifis_stub");

        // The Wi-Fi list entry goes away when the config hides it or when WifiUtils reports no
        // support; otherwise its title and dialog title take the customizable localized string.
        if(swConfig.isHideSettingProtectSecureWifis() || !WifiUtils.isSupported(getContext())){
            getPreferenceScreen().removePreference(wifisToSecure);
        } else {
            String newLabel = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.wifiNetworksToSecure.name());
            wifisToSecure.setTitle(newLabel);
            wifisToSecure.setDialogTitle(newLabel);
        }

        PrefKey sl = PrefKey.DCP_SERVER_REGION;
        ListPreference locationPref = (ListPreference)findPreference("server_region");
        // Unlike the entry above, the server region entry depends only on the config flag, not on
        // Wi-Fi support.
        if(swConfig.isHideSettingServerRegion()) {
            getPreferenceScreen().removePreference(locationPref);
        } else {
            String newLabel = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureServerLocation.name());
            locationPref.setTitle(newLabel);
            locationPref.setDialogTitle(newLabel);
        }
    }

}
