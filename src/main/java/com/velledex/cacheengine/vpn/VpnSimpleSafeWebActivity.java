/*
 * Safe web screen for the VPN build. Each time it comes back to the foreground, the base class
 * resumes first and then VpnPermissions starts the VPN if needed. Settings open
 * VpnSettingsActivity.
 */
package com.velledex.cacheengine.vpn;

import android.content.Intent;

import com.velledex.cacheengine.app.safeweb.SimpleSafeWebActivity;

import app.di.component.VpnPermissions;

public class VpnSimpleSafeWebActivity extends SimpleSafeWebActivity {


    public void onResume() {
        super.onResume();
        VpnPermissions.startVpnIfNeeded(this, serviceManagerState, moboSharedPrefs, platformRestrictions, clientContext, true);
    }

    public void startSettingsActivity(){
        startActivity(new Intent(this, VpnSettingsActivity.class));
    }
}
