package com.velledex.cacheengine.app.securewifi;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import e.p.g_2;
import e.q.c.k_2;

import app.di.WifiUtils;
import app.ui.tint.DividerDecoration;
import app.prefs.PrefKey;
import app.core.res.XmlRes;

/**
 * Preference screen for the secure Wi-Fi settings, with each entry hidden or relabelled according
 * to the feature UI config.
 */
public class SimpleSecureWifiPreferenceFragment extends g_2 {

    @Override
    public void F0() {
        J = true;

        RecyclerView rv = this.c0;
        rv.h(new DividerDecoration(q(), LinearLayoutManager.VERTICAL));
        rv.setHasFixedSize(true);

        LinearLayoutManager lm = new LinearLayoutManager(q());
        rv.setLayoutManager(lm);

        k_2 recItemAnim = new k_2();
        rv.setItemAnimator(recItemAnim);
    }

    @Override
    public void c1(Bundle savedInstanceState, String rootKey) {
        String name = CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME;
        if (name != null) {
            // The preference store is pointed at the shared file before defaults are applied, so
            // both use the same file; when the name is null the framework default store is kept.
            b0.d(name);
            PreferenceManager.setDefaultValues(q(), CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME, Context.MODE_PRIVATE, XmlRes.simple_secure_wifi_preference_fragment, true);
        }
        b1(XmlRes.simple_secure_wifi_preference_fragment);

        FeatureUIConfig.SecureWifiFeatureUIConfig swConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getSecureWifiFeatureUI();
        ListPreference wifisToSecure = (ListPreference) a("protect_secure_wifis_stub");

        // The stub list is removed when the config hides it or when Wi-Fi support is not reported,
        // so its label is only set when it stays visible.
        if(swConfig.isHideSettingProtectSecureWifis() || !WifiUtils.isSupported(E())){
            b0.g.Y(wifisToSecure);
        } else {
            String newLabel = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.wifiNetworksToSecure.name());
            wifisToSecure.Q(newLabel);
            // The label is written both through Q and straight into O, keeping the two in step.
            wifisToSecure.O = newLabel;
        }

        PrefKey sl = PrefKey.DCP_SERVER_REGION;
        ListPreference locationPref = (ListPreference)this.a("server_region");
        // The server region entry depends only on the config flag, not on Wi-Fi support.
        if(swConfig.isHideSettingServerRegion()) {
            b0.g.Y(locationPref);
        } else {
            String newLabel = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureServerLocation.name());
            locationPref.Q(newLabel);
            locationPref.O = newLabel;
        }
    }

}
