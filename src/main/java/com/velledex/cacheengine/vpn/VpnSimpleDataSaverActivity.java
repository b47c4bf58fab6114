/*
 * Data saver screen for the VPN build. On every resume, after the base class has resumed, it asks
 * VpnPermissions to start the VPN if needed. Its WelviZa and settings navigation go to the
 * VPN-specific activities.
 */
package com.velledex.cacheengine.vpn;

import android.content.Intent;

import com.velledex.cacheengine.app.datasaver.SimpleDataSaverActivity;

import app.di.component.VpnPermissions;

public class VpnSimpleDataSaverActivity extends SimpleDataSaverActivity {

    @Override
    public void onResume() {
        super.onResume();
        VpnPermissions.startVpnIfNeeded(this, serviceManagerState, moboSharedPrefs, platformRestrictions, clientContext, true);
    }

    public Class<?> getWelviZaActivity() {
        return VpnWelviZaActivity.class;
    }

    public void startSettingsActivity(){
        startActivity(new Intent(this, VpnSettingsActivity.class));
    }
}
