/*
 * Hosts the VPN prompt screen. onCreate injects the preferences and wraps a VpnPromptView and
 * those preferences in a VpnActivityDelegate kept as the presenter. It then attaches an
 * EulaClickListener to the view's enable button. On each resume, if the EULA_NAVIGATED preference
 * is set, the view launches the front activity.
 */
package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.os.Bundle;

import com.velledex.cacheengine.R;

import app.di.AppContextHolder;
import app.di.component.EulaClickListener;
import app.di.component.VpnActivityDelegate;
import app.di.component.VpnComponent;
import app.di.component.VpnPromptView;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

import javax.inject.Inject;

public class VpnActivity extends Activity {

    /**
     * Always a VpnActivityDelegate; the casts in onCreate and onResume depend on this.
     */
    private Presenter presenter;

    @Inject public PreferencesApi moboSharedPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vpn_activity);

        VpnComponent component = (VpnComponent) AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).getValue();
        component.injectVpnActivity(this);
        // Needs moboSharedPrefs, so it must come after the inject call above.
        presenter = new VpnActivityDelegate(new VpnPromptView(this), moboSharedPrefs);

        VpnActivityDelegate delegate = (VpnActivityDelegate) presenter;
        VpnPromptView promptView = (VpnPromptView) delegate.stateHolder;
        promptView.enableButton.setOnClickListener(new EulaClickListener(promptView, delegate));
    }

    @Override
    public void onResume() {
    VpnActivityDelegate temp = ((VpnActivityDelegate)presenter);
        if(temp.settings.getBoolean(PrefKey.EULA_NAVIGATED)){
            ((VpnPromptView) temp.stateHolder).launchFrontActivity();
        }
        super.onResume();
    }

    /**
     * Empty marker types used only as the presenter's declared type.
     */
    public interface Presenter {
    }

    public interface PresenterView {
    }
}
