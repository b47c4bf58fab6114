/*
 * Shows a non-cancelable warning dialog once per activity instance when secure Wi-Fi is down.
 * Proceed only dismisses. Disconnect first asks WifiManager to disable the connected network and
 * then dismisses, whether or not that succeeded. Dismissing clears ServiceManager.proxyPaused,
 * cancels the notification and finishes the activity. The button texts, message and click
 * listeners come from public methods, so a subclass can override any of them.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.LocalizedTextConfig;

import app.logging.LoggerProvider;
import app.core.res.R;

import org.slf4j.Logger;

public class SecureWifiDownNotificationActivity extends Activity {
    
    public final static Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(SecureWifiDownNotificationActivity.class.getName());
    
    /**
     * Keeps later resumes of the same instance from stacking a second dialog. A newly created
     * instance starts at false and shows the dialog again.
     */
    public boolean dialogShown = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.secure_wifi_down_notification);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (!dialogShown) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogTitleView = inflater.inflate(R.layout.dialog_title, null);
            TextView dialogTitle = (TextView) dialogTitleView.findViewById(R.id.dialog_title_text);
            ImageView icon = (ImageView) dialogTitleView.findViewById(R.id.dialog_title_icon);
            icon.setVisibility(View.VISIBLE);
            dialogTitle.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.warning.name()));
            
            View dialogView = inflater.inflate(R.layout.two_button_dialog, null);
            
            TextView description = (TextView) dialogView.findViewById(R.id.dialog_description);
            description.setText(secureWifiDownMessage());
            Button proceedBtn = (Button) dialogView.findViewById(R.id.button1);
            proceedBtn.setText(proceedButtonText());
            Button disconnectBtn = (Button) dialogView.findViewById(R.id.button2);
            disconnectBtn.setText(disconnectButtonText());
            
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                    this,
                    R.style.myDialog));
            
            // Non-cancelable, so back presses and outside touches cannot close the dialog. Only
            // the two buttons end it.
            builder.setCustomTitle(dialogTitleView)
                    .setView(dialogView)
                    .setCancelable(false);
            builder.show();
            
            // Listeners are attached after show, which works because the buttons belong to the
            // custom view.
            proceedBtn.setOnClickListener(proceedClickListener());
            disconnectBtn.setOnClickListener(disconnectClickListener());
            
            dialogShown = true;
        }
    }
    
    public View.OnClickListener proceedClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissNotification();
            }
        };
    }
    
    public String proceedButtonText() {
        return LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.proceed.name());
    }
    
    
    public View.OnClickListener disconnectClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity context = SecureWifiDownNotificationActivity.this;
                // Reads the connection info at click time, so the network disabled is the one
                // connected at that moment.
                WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();
                // get id of connected network and disable it
                if (manager.disableNetwork(info.getNetworkId())) {
                    LOGGER.debug(new StringBuilder("disableNetwork sucessfully, id: ").append(info.getNetworkId()).append(", SSID:").append(info.getSSID()).toString());
                } else {
                    LOGGER.warn(new StringBuilder("disaleNetwork was NOT sucessfull, could not disable network, id: ").append(info.getNetworkId()).append(", SSID: ").append(info.getSSID()).toString());
                }
                
                // Runs on both the success and failure paths, so the dialog always ends the
                // activity.
                dismissNotification();
            }
        };
    }
    
    public String disconnectButtonText() {
        return LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.disconnect.name());
    }
    
    public CharSequence secureWifiDownMessage() {
        // Renders markup in the localized string as styled text for the description view.
        CharSequence hypertext = Html.fromHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureWifiDownDlgMsg.name()));
        return hypertext;
    }
    
    
    public void dismissNotification() {
        // Clears the static pause flag before cancelling the notification and finishing.
        ServiceManager.proxyPaused = false;
        NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancel the notification
        notifyManager.cancel(3);
        // stop this activity
        finish();
    }
}
