/*
 * Shows a non-cancelable warning dialog for the network named by the launching intent's "ssid"
 * extra, or by the settings store token when the intent has no extras. onCreate injects
 * dependencies, builds the dialog from the MITM config strings and registers a CONNECTIVITY_ACTION
 * receiver. onResume shows the dialog whenever it is hidden and onStop dismisses it, so it comes
 * back after every return to the foreground. When the receiver sees a token different from the
 * stored ssid, it updates the connection manager and calls doFinish, which unregisters the
 * receiver and removes the task.
 */
package com.velledex.cacheengine.ui.mitm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.UIHelper;
import com.velledex.common.config.MoboConfigInstance;

import androidx.appcompat.app.AlertDialog;

import f.g.k.cacheentry.AbstractCacheListener;

import f.g.setup.listener.LicenseListener;

import app.mitm.ui.AllowListener;
import app.mitm.ui.DisconnectListener;

import app.cache.ConnectionDetailsManager;
import app.cache.usage.AgentSettingsStore;
import app.di.AppSubcomponent2;
import app.di.AppContextHolder;
import app.dimens.LayoutRes;
import app.dimens.StyleRes;
import app.dimens.ViewIds;
import app.logging.LoggerProvider;
import app.prefs.PreferencesApi;

import java.util.Objects;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Warns the user about a man-in-the-middle attack on the current network and closes itself
 * once the device moves to another network.
 */
public class MITMWarningActivity extends AppCompatActivity {

    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(MITMWarningActivity.class.getSimpleName());

    /**
     * Set once in onCreate and compared by the receiver on every connectivity broadcast; may be
     * null.
     */
    public String ssid = null;
    /**
     * Created in onCreate; onResume and onStop use it without a null check, so they rely on
     * onCreate having run first.
     */
    public AlertDialog alertDialog;

    /**
     * Registered in onCreate and unregistered only through doFinish; the null check there covers
     * calls made before it is assigned.
     */
    public BroadcastReceiver connectionReceiver;

    /**
     * The injected fields are filled by the injection call in onCreate and must not be read before
     * it.
     */
    @Inject public AgentSettingsStore wifiHelper;
    @Inject public PreferencesApi moboSharedPrefs;
    @Inject public AbstractCacheListener vpnSettings;
    @Inject public ConnectionDetailsManager connectionManager;
    @Inject public LicenseListener analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).getValue()).injectMitmWarningActivity(this);
        // The injection just above must come before this point, because wifiHelper is read below
        // when the intent has no extras.
        setContentView(LayoutRes.mitm_warning_activity);

        Bundle extras = getIntent().getExtras();
        // Extras that lack an "ssid" key still take this branch, and ssid is then null rather than
        // the token.
        if (extras != null) {
            ssid = extras.getString("ssid");
        } else {
            ssid = wifiHelper.getToken();
        }
        LOGGER.warn("MITM from SSID: {}", ssid);

        LOGGER.warn("showing MITMWarningDialog");
        LayoutInflater inflater = LayoutInflater.from(this);
        final View titleView = inflater.inflate(LayoutRes.mitm_warning_dialog_title, null);

        ((TextView) titleView.findViewById(ViewIds.mitm_warning_dialog_title_text)).setText(MoboConfigInstance.get().getGlobal().getMitmConfig().getMitmDialogHeading());
        // The description is HTML: ssid in bold, with " Wi-Fi" added inside the bold when
        // UIHelper.needsWifiSuffix says so, then the config body. For example, ssid "Cafe" with
        // the suffix gives <b>Cafe Wi-Fi</b> followed by the body.
        final View view = inflater.inflate(LayoutRes.mitm_warning_dialog, null);
        ((TextView) view.findViewById(ViewIds.mitm_warning_dialog_description)).setText(Html.fromHtml("<b>" + ssid + (UIHelper.needsWifiSuffix(ssid)? " Wi-Fi</b> ":"</b> ") + MoboConfigInstance.get().getGlobal().getMitmConfig().getMitmDialogBody()));

        Button disconnectButton = (Button) view.findViewById(ViewIds.mitm_warning_dialog_disconnect_button);
        disconnectButton.setText(MoboConfigInstance.get().getGlobal().getMitmConfig().getMitmDialogDisconnect());
        TextView cancelButton = (TextView) view.findViewById(ViewIds.mitm_warning_dialog_cancel_button);
        cancelButton.setText(MoboConfigInstance.get().getGlobal().getMitmConfig().getMitmDialogDismiss());

        // Both listeners receive this activity so they can act on it when their button is clicked.
        disconnectButton.setOnClickListener(new DisconnectListener(MITMWarningActivity.this));
        cancelButton.setOnClickListener(new AllowListener(MITMWarningActivity.this));

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, StyleRes.myDialog));
        // Back presses and outside touches do not close the dialog; only the buttons or onStop
        // dismiss it.
        builder.setCancelable(false);
        builder.setView(view);
        builder.setCustomTitle(titleView);

        alertDialog = builder.create();

        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter registers only CONNECTIVITY_ACTION, so this check passes for every
                // broadcast the receiver is given.
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    LOGGER.warn("MITMActivity detected connection change MITM notify SSID: {}, current SSID: {} ", ssid, wifiHelper.getToken());
                    // Null-safe comparison of the warned SSID with the fresh token.
                    if (!Objects.equals(ssid, wifiHelper.getToken())) {
                        // This runs before the log line, so the logged isConnected and connection
                        // type reflect this change.
                        connectionManager.onConnectionChange(false);
                        LOGGER.warn("MITM activity onConnectionChange isConnected: {} isCelluar: {}", connectionManager.isConnected(), connectionManager.connectionType.equals(ConnectionType.CELLULAR));
                        doFinish();
                    } else {
                        LOGGER.warn("MITM activity, CONNECTIVITY_ACTION received for same SSID");
                    }
                }
            }
        };
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionReceiver, iFilter);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This only replaces what getIntent returns. ssid and the dialog text were built in
        // onCreate and are not rebuilt here.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        LOGGER.warn("MITM onResume");
        // The guard keeps show from running again on a dialog that is already visible.
        if(!alertDialog.isShowing()) {
            LOGGER.warn("MITM alert dialog box not showing: SHOW!!!");
            alertDialog.show();
        }
        // Runs on every resume, passing this class's simple name.
        analytics.onLicenseError(this.getClass().getSimpleName());
    }

    /**
     * An IllegalArgumentException from unregistering is caught and logged, so finishAndRemoveTask
     * still runs.
     */
    public final void doFinish() {
        LOGGER.warn("doFinish");
        // only unregister if we have registered in first place
        if (connectionReceiver != null) {
            try {
                CacheUtilities.safeUnregisterReceiver(this, connectionReceiver);
                LOGGER.warn("MITM connectionReceiver unRegistered");
            } catch (IllegalArgumentException e) {
                LOGGER.warn("MITM receiver not registered");
            }
        }
        // Finishes the activity and also removes its task from the recent tasks list.
        finishAndRemoveTask();
    }

    @Override
    public void onStop() {
        // The dialog is dismissed before super.onStop; onResume shows it again on the next return.
        alertDialog.dismiss();
        super.onStop();
        LOGGER.warn("MITM Dialog: onStop()");
    }
}
