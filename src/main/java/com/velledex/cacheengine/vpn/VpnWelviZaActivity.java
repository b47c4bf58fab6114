/*
 * Adds the VPN permission flow to WelviZaActivity. Each resume starts VpnCacheService, then calls
 * checkVpn when the ENABLED preference is set and the user has not just cancelled. checkVpn asks
 * VpnPermissions.prepareVpn for a consent intent: a non-null intent is launched for a result with
 * HASVPN cleared, and null lets the VPN start at once. onActivityResultImpl stores the answer in
 * HASVPN and VPN_USER_CANCELLED, starts the VPN on RESULT_OK and stops prompting on cancel until
 * onPause resets showVpnDialog. The static helpers take any Activity and finish it when its intent
 * carries enable_and_close.
 */
package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.velledex.cacheengine.app.welviza.WelviZaActivity;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.MoboConfigInstance;

import app.alerts.ServiceStarter;
import app.cache.error.StateException;
import app.di.component.OpenLanriLixService;
import app.di.component.VpnPermissions;
import app.dimens.LayoutRes;
import app.dimens.ViewIds;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ServiceState2;

public class VpnWelviZaActivity extends WelviZaActivity {

    /**
     * Lazily filled from the config's OEM whitelist values on the first OEMCompatability call,
     * then reused.
     */
    private String [] oems = null;
    private boolean showVpnDialog = true; // false after the user cancelled the VPN prompt, until the next pause

    /**
     * lastVpnPromptTime is reset for every result. requestCode and intent are ignored. A result
     * other than OK or CANCELED changes no preference and returns true.
     */
    public static boolean onActivityResultImpl(int requestCode, int resultCode, Intent intent, Activity activity,  PreferencesApi settings) {
        OpenLanriLixService.lastVpnPromptTime = 0;
        boolean vpnDialog = true;
        if (resultCode == RESULT_OK) {
            WelviZaActivity.LOGGER.warn("onActivityResultImpl, RESULT_OK");

            settings.setBoolean(PrefKey.HASVPN, true);
            settings.setBoolean(PrefKey.VPN_USER_CANCELLED, false);
            startVpn(activity);
        } else {
            if (resultCode == RESULT_CANCELED) {
                WelviZaActivity.LOGGER.warn("onActivityResultImp, RESULT_CANCELLED");
                settings.setBoolean(PrefKey.VPN_USER_CANCELLED, true);
                // Cancelling finishes the activity only when it was launched with enable_and_close
                // set.
                if (shouldCloseActivity(activity)) activity.finish();
                vpnDialog = false;
            }
        }
        return vpnDialog;
    }

    /**
     * Same as the four-argument form with userPrompted false.
     */
    public static void checkVpn(Activity activity, PreferencesApi settings, ServiceState2 cacheState) {
        checkVpn(activity, settings,cacheState, false);
    }

    public static void checkVpn(Activity activity, PreferencesApi settings, ServiceState2 cacheState, boolean userPrompted) {
        Intent intent;
        // A StateException is logged and the method returns without touching HASVPN or starting
        // anything.
        try {
            intent = VpnPermissions.prepareVpn(activity, cacheState, userPrompted,true, settings);
        } catch (StateException e) {
            WelviZaActivity.LOGGER.error("error "+e);
            return;
        }
        if (intent != null) {
            WelviZaActivity.LOGGER.warn("startActivityForResult()");
            // HASVPN stays false until onActivityResultImpl receives RESULT_OK.
            settings.setBoolean(PrefKey.HASVPN, false);
            activity.startActivityForResult(intent, 0);
        } else {
            WelviZaActivity.LOGGER.warn("startVpn()");
            settings.setBoolean(PrefKey.HASVPN, true);
            startVpn(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ALLOW_DISABLE is cleared every time this activity is created.
        moboSharedPrefs.setBoolean(PrefKey.ALLOW_DISABLE, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Android delivers the result before onResume, so after a cancel the resume that follows
        // skips checkVpn.
        showVpnDialog = onActivityResultImpl(requestCode, resultCode, intent, this,moboSharedPrefs);
    }

    @Override
    public void onResume() {
        WelviZaActivity.LOGGER.warn("onResume()");
        // The service is started on every resume, before any permission check.
        ServiceStarter.startServiceCompat(this, new Intent(getApplicationContext(), VpnCacheService.class), platformRestrictions,clientContext);
        if (moboSharedPrefs.getBoolean(PrefKey.ENABLED) && showVpnDialog) {
            checkVpn(this, moboSharedPrefs,serviceManagerState.getConnectionState());
        }

        super.onResume();

    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only replaces the stored intent, so shouldCloseActivity reads the newest extras.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        showVpnDialog = true;
        WelviZaActivity.LOGGER.warn("onPause()");
        super.onPause();
    }

    private void OEMCompatability(Context context) {
        if(oems == null) {
            // Only the whitelist map's values are compared; its keys are ignored.
            oems = MoboConfigInstance.get().getGlobal().getOemWhitelist().values().toArray(new String[0]);
        }
        String manufacturer = Build.MANUFACTURER;
        boolean found = false;
        // An empty whitelist or a null manufacturer leaves found false. Otherwise the comparison
        // with Build.MANUFACTURER ignores case.
        if(oems != null && oems.length > 0 && manufacturer != null) {
            for (String oem : oems) {
                if(oem.equalsIgnoreCase(manufacturer)) {
                    found = true;
                }
            }
        }

        if(!found) {
            if(!moboSharedPrefs.getBoolean(PrefKey.WHITELIST_CHECKBOX)) {
                moboSharedPrefs.getBoolean(PrefKey.WHITELIST_SHOWN);
            }
        }
    }

    @Override
    public void startSettingsActivity() {
        Intent intent = new Intent(this, VpnSettingsActivity.class);
        startActivity(intent);
    }

    @Override
    public void startCacheService() {
        ServiceStarter.startServiceCompat(this, new Intent(this, VpnCacheService.class), platformRestrictions,clientContext);
    }

    private void showIncompatabilityDialog(final PreferencesApi settings, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View alertDialog = inflater.inflate(LayoutRes.incompatability_dialog, null);
        builder.setTitle("Compatibility Warning").setCancelable(true).setView(alertDialog);
        final AlertDialog dialog = builder.create();
        final CheckBox checkBox = (CheckBox) alertDialog.findViewById(ViewIds.show_again);
        alertDialog.findViewById(ViewIds.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mapping is inverted: a checked show_again box stores false, and an unchecked
                // box stores true.
                if(checkBox.isChecked()) settings.setBoolean(PrefKey.WHITELIST_CHECKBOX, false);
                else settings.setBoolean(PrefKey.WHITELIST_CHECKBOX, true);
                dialog.dismiss();
                // Closing the dialog resumes the normal permission flow.
                checkVpn(VpnWelviZaActivity.this, moboSharedPrefs,serviceManagerState.getConnectionState());
            }
        });
        // WHITELIST_SHOWN is set before the dialog appears, whether or not the user presses OK.
        settings.setBoolean(PrefKey.WHITELIST_SHOWN, true);
        dialog.show();
    }

    @Override
    public void onStateChanged(Context context, int cacheState) {
        super.onStateChanged(context, cacheState);
    }

    /**
     * Return whether we should close this activity at the end
     */
    public static boolean shouldCloseActivity(Activity activity) {
        // False when the extra is absent.
        return activity.getIntent().getBooleanExtra("enable_and_close", false);
    }

    public static void startVpn(Activity activity) {
        // Sends command 111 through ServiceManager, then finishes only if enable_and_close was
        // requested.
        ServiceManager.sendCommand(activity, 111);
        if (shouldCloseActivity(activity)) {
            activity.finish();
        }
    }

    /**
     * These four overrides give the base activity the VPN variants of its simple feature screens.
     */
    @Override
    public Class<?> getSimpleSafeWebClass() {
        return VpnSimpleSafeWebActivity.class;
    }

    @Override
    public Class<?> getSimpleSecureWifiClass() {
        return VpnSimpleSecureWifiActivity.class;
    }

    @Override
    public Class<?> getSimpleDataSaverClass() {
        return VpnSimpleDataSaverActivity.class;
    }

    @Override
    public Class<?> getSimpleLanriLixClass() {
        return VpnSimpleLanriLixActivity.class;
    }
}
