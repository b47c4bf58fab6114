/*
 * Handles user flips of the secure Wi-Fi toggle. Turning it off asks for confirmation before
 * disabling protection. Turning it on either enables protection at once, or forces the toggle back
 * off with an explanatory dialog, depending on purchase state and the current connection. Both
 * paths log an analytics event with network type, name and purchase status, and may broadcast a
 * settings change.
 */
package app.wifisecurity.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.widget.CompoundButton;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;
import com.velledex.common.config.LocalizedTextConfig;

import app.dimens.StringResources;
import app.prefs.BroadcastEvent;
import app.prefs.FeatureType;
import app.prefs.PrefKey;
import app.setup.auth.JsonUtils;

public class WifiToggleChangedListener implements CompoundButton.OnCheckedChangeListener {
    public final SecureWifiSettings settings;

    public WifiToggleChangedListener(SecureWifiSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, final boolean isChecked) {
        // Only changes made while the toggle is pressed are handled here; setChecked calls from
        // code, such as those in the dialog buttons below, return at once with no effect.
        if (!checkBox.isPressed()) {
            return;
        }
        final String netType = this.settings.connectionMonitor.getCurrentConnectionInfo().connectionType.toString();
        final String name = this.settings.connectionMonitor.getCurrentConnectionInfo().name;
        boolean isPurchased = JsonUtils.hasActiveLicense(this.settings.preferences, FeatureType.SECUREWIFI);
        String purchaseStatus = isPurchased ?"PURCHASED" : "NOT PURCHASED";

        // The toggle is disabled while this method runs and enabled again at its end. Any dialog
        // shown here is answered later, after the toggle is already enabled.
        this.settings.toggleButton.setEnabled(false);
        this.settings.toggleButton.invalidate();
        SecureWifiSettings.LOG.warn("toggle changed: " + isChecked);

        // On the off path, toggleState is disabled at once, but protection itself is only turned
        // off if the user confirms.
        if (!isChecked) {
            settings.toggleState.setEnabled(false);
            this.settings.analytics.onLicenseUpdated("SecureWifiSettings", "2.41 - SWF Screen - Toggle button OFF, " + netType + ", " + name + ", " + purchaseStatus, (String)null, -1L);
            AlertDialog.Builder builder = new AlertDialog.Builder(checkBox.getContext());
            builder.setMessage( String.format( LocalizedTextConfig.get( LocalizedTextConfig.CustomizableStrings.turnOffConfirmation.name() ), this.settings.productInfo.getProductName() ) )
                    .setPositiveButton(this.settings.getString(17039379), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SecureWifiSettings.LOG.warn("turned off secure wifi via dialog");
                            settings.toggleButton.setChecked(false);
                            settings.setProtectionEnabled(false);
                            // On an unsecured connection the temporarily-disabled flag is also
                            // set; on a secure connection it is left as it was.
                            if( !settings.connectionMonitor.getCurrentConnectionInfo().isSecure() ) {
                                settings.preferences.setBoolean( PrefKey.SWF_TEMPORARILY_DISABLED_FOR_SSID, true );
                            }
                            settings.broadcaster.shouldHandle(BroadcastEvent.SETTINGS_CHANGE);
                        }
                    });
            builder.setNegativeButton(this.settings.getString(17039369), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Declining puts the toggle back on without changing any protection setting.
                    settings.toggleButton.setChecked(true);
                    settings.toggleButton.invalidate();
                }
            }).show();
        } else {
            this.settings.analytics.onLicenseUpdated("SecureWifiSettings", "2.40 - SWF Screen - Toggle button ON, " + netType + ", " + name + ", " + purchaseStatus, (String)null, -1L);
            // Switching on clears the temporarily-disabled flag before any check runs, even when
            // the toggle is then forced back off.
            this.settings.preferences.setBoolean( PrefKey.SWF_TEMPORARILY_DISABLED_FOR_SSID, false );
            String productName = CacheUtilities.getApplicationName(this.settings);
            boolean forceOffAndDisplayMessage;
            String message;
            // The checks run in order: no active license, then a connection that is not Wi-Fi,
            // then a secure Wi-Fi that is not set to be protected while toggleState is disabled.
            // The first match forces the toggle off and picks its message.
            if (!isPurchased) {
                forceOffAndDisplayMessage = true;
                message = settings.getString(StringResources.please_purchase_first);
            } else {
                if (this.settings.connectionMonitor.getCurrentConnectionInfo().connectionType != ConnectionType.WIFI) {
                    forceOffAndDisplayMessage = true;
                    message = "<html><body><h2>Cellular is already secure</h2><p>" + productName + " will automatically turn on when you connect to Wi-Fi.</p></body></html>";
                } else if (!this.settings.preferences.getBoolean(PrefKey.PROTECT_SECURE_WIFIS) && this.settings.connectionMonitor.getCurrentConnectionInfo().connectionType == ConnectionType.WIFI && this.settings.connectionMonitor.getCurrentConnectionInfo().isSecure() && !this.settings.toggleState.isEnabled()) {
                    // For example, a licensed device on a secure Wi-Fi, with PROTECT_SECURE_WIFIS
                    // false and toggleState disabled, gets the "already secure" message; with
                    // toggleState enabled, the same case falls through and protection is turned
                    // on.
                    forceOffAndDisplayMessage = true;
                    message = new StringBuilder("<html><body><h2>")
                            .append(this.settings.networkStatus.getNetworkName())
                            .append(" is already secure</h2><p>")
                            .append(productName)
                            .append(" will automatically turn on when you connect to an unsecured Wi-Fi.</p></body></html>")
                            .toString();
                } else {
                    forceOffAndDisplayMessage = false;
                    message = "";
                }
            }

            if (forceOffAndDisplayMessage) {
                this.settings.toggleButton.setChecked(false);
                AlertDialog.Builder dialog = new AlertDialog.Builder(checkBox.getContext());
                // The message is rendered as HTML and the dialog cannot be cancelled, so its
                // single button is the only way to close it, and that button unchecks the toggle
                // again.
                dialog.setMessage((CharSequence) Html.fromHtml(message)).setCancelable(false).setPositiveButton(
                                17039370,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        settings.toggleButton.setChecked(false);
                                    }
                                }
                        )
                        .show();
            } else {
                this.settings.setProtectionEnabled(true);
                // The excessive-restarts flag is cleared only when it is set, and a log line
                // records that the user turned protection back on.
                if (this.settings.preferences.getBoolean(PrefKey.DISABLED_EXCESSIVE_RESTARTS)) {
                    SecureWifiSettings.LOG.warn("Re-enabling by user");
                    this.settings.preferences.setBoolean(PrefKey.DISABLED_EXCESSIVE_RESTARTS, false);
                }
                this.settings.protectionService.setEnabled(true);
                this.settings.toggleState.setEnabled(true);
                // The settings-change broadcast is sent last, after protection, the protection
                // service and toggleState have all been enabled.
                this.settings.broadcaster.shouldHandle(BroadcastEvent.SETTINGS_CHANGE);
            }
        }

        // This runs on every path except the early return for unpressed changes.
        this.settings.toggleButton.setEnabled(true);
        this.settings.toggleButton.invalidate();
    }
}
