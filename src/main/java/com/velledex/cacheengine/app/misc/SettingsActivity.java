/*
 * Hosts a settings screen made of one fragment that a subclass supplies through getFragment.
 * onCreate injects uiHelper, sets the settings layout and adds that fragment to fragment_container
 * under the tag "settingsfragment1".
 */
package com.velledex.cacheengine.app.misc;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import app.cache.manager.ProxyControlBase;
import app.dimens.LayoutRes;
import app.dimens.ViewIds;

import javax.inject.Inject;

/**
 * Base class for settings screens that host a single fragment.
 *
 */
public abstract class SettingsActivity extends PreferenceActivity {

    @Inject
    public ProxyControlBase uiHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getApplicationContext())
                .getComponent())
                .injectSettingsActivity(this);

        setContentView(LayoutRes.settings);

        // The fragment is only added on a fresh start; after recreation the fragment manager
        // restores it, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(ViewIds.fragment_container, getFragment(), "settingsfragment1")
                    .commit();
        }
    }

    /**
     * Called only on a fresh creation, so each call supplies the fragment that becomes the
     * screen's content.
     */
    public abstract Fragment getFragment();
}
