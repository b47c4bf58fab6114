package com.velledex.cacheengine.vpn;

import android.content.Intent;

import com.velledex.cacheengine.app.lanrilix.SimpleLanriLixActivity;

import app.di.component.VpnPermissions;

/**
 * The Wi-Fi load-balancing (LanriLix) screen of the VPN build.
 */
public class VpnSimpleLanriLixActivity extends SimpleLanriLixActivity {

    @Override
    public void onResume() {
        super.onResume();
        // Each time this screen resumes it starts the VPN if VpnPermissions finds it is needed.
        VpnPermissions.startVpnIfNeeded(this, serviceManagerState, moboSharedPrefs, platformRestrictions, clientContext, true);
    }

    /**
     * Opens the VPN build's own settings screen.
     */
    public void startSettingsActivity() {
        startActivity(new Intent(this, VpnSettingsActivity.class));
    }
}
