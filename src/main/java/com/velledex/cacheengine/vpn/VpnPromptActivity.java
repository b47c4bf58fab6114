/*
 * Runs the VPN permission check each time the screen resumes, but only when the client's tunnel
 * type is VPN. onResume starts the client and, if showVpnDialog is set, calls
 * VpnWelviZaActivity.checkVpn. onActivityResult stores the return value of
 * VpnWelviZaActivity.onActivityResultImpl in showVpnDialog, and onPause sets it back to true.
 */
package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.prefs.PreferencesApi;
import app.logging.LoggerProvider;
import app.cache.manager.NetworkStateController;
import f.g.q.client.ClientInfo;
import f.g.q.client.TunnelType;
import app.di.AppContextHolder;
import app.dimens.LayoutIds;

import javax.inject.Inject;

import org.slf4j.Logger;

public class VpnPromptActivity extends Activity {
    private final static org.slf4j.Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(VpnPromptActivity.class.getSimpleName());

    private boolean isVpn = false;
    private boolean showVpnDialog = true;


    @Inject
    public PreferencesApi moboSharedPrefs;
    @Inject
    public NetworkStateController serviceManagerState;
    @Inject
    public ClientInfo clientContext;

    public void onActivityResult (int request, int result, Intent data) {
        LOGGER.warn ("resultCode: " + result);
        // Android delivers the result before onResume, so a false return here skips the check on
        // the resume right after the permission dialog.
        showVpnDialog = VpnWelviZaActivity.onActivityResultImpl (request, result, data, this, moboSharedPrefs);
    }

    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.vpn_prompt_activity);

        AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).inject(this);
        // isVpn is fixed at creation from the injected client info, so it must come after the
        // inject call.
        isVpn = clientContext.getTunnelType() == TunnelType.VPN;
    }

    public void onDestroy () {
        super.onDestroy();
    }

    @Override
    public void onPause () {
        LOGGER.warn ("onPause()");
        showVpnDialog = true;
        super.onPause();
    }

    public void onResume () {
        LOGGER.warn ("onResume()");

        if (isVpn) {
            clientContext.start();
            if (showVpnDialog) {
                Intent intent = getIntent();
                // force_check_vpn defaults to false when the launching intent does not carry it.
                boolean isForce = intent.getBooleanExtra("force_check_vpn", false);
                VpnWelviZaActivity.checkVpn(this, moboSharedPrefs, serviceManagerState.getConnectionState(), isForce);
            }

        }
        super.onResume();
    }
}
