package com.velledex.cacheengine.wifibonding;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.velledex.common.config.LocalizedTextConfig;

import app.cache.usage.AgentSettingsStore;
import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import portal.notifications.PortalAcceptClickListener;
import portal.notifications.PortalDeclineClickListener;

/**
 * Opened from the captive-portal notification: asks whether to log in to the Wi-Fi portal and
 * sends the answer to the service.
 */
public class CaptivePortalHandlerActivity extends Activity {
    public AgentSettingsStore ssidPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).getValue())
                .injectCaptivePortalActivity(this);
        // Not cancelable: back and outside touches do nothing, so the user must answer with one of
        // the two buttons. All texts come from LocalizedTextConfig by enum constant name.
        new AlertDialog.Builder(this)
                .setTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.dlgCaptiveportalTitle.name()))
                .setMessage(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.dlgCaptiveportalBody.name()))
                .setPositiveButton(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.dlgCaptiveportalButton1.name()),
                        new PortalAcceptClickListener(this))
                .setNegativeButton(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.dlgCaptiveportalButton2.name()),
                        new PortalDeclineClickListener(this))
                .setCancelable(false)
                .show();
    }
}
