/*
 * Settings screen whose content is a new ChromeProxyCachingPolicy fragment on every getFragment
 * call.
 */
package com.velledex.cacheengine.vpn;

import android.app.Fragment;

import com.velledex.cacheengine.app.misc.SettingsActivity;

import app.di.component.ChromeProxyCachingPolicy;

public class VpnSettingsActivity extends SettingsActivity {

    @Override
    public Fragment getFragment () {
        return new ChromeProxyCachingPolicy ();
    }
}
