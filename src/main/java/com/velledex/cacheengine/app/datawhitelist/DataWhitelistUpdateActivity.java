/*
 * Shows a one-time, non-cancelable alert listing the configured data-whitelist descriptions as
 * HTML bullet lines, and closes the activity when OK is pressed. `onCreate` reads the descriptions
 * and, only when the whitelist-update config exists and is enabled, its non-null dialog title.
 * `onResume` builds and shows the dialog, using `dialogShown` to avoid repeating it.
 */
package com.velledex.cacheengine.app.datawhitelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.logging.LoggerProvider;
import app.dimens.LayoutRes;
import app.dimens.StyleRes;

import java.util.List;

import org.slf4j.Logger;

public class DataWhitelistUpdateActivity extends Activity {
    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(DataWhitelistUpdateActivity.class.getName());
    public List<String> dataWhitelistDescriptions;
    public String notificationDialogTitle;
    /**
     * Set once the dialog is shown, so later resumes of the same instance do not stack another
     * dialog.
     */
    public boolean dialogShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.data_whitelist_update_activity);
        GlobalConfig moboConfig = MoboConfigInstance.get().getGlobal();
        dataWhitelistDescriptions = moboConfig.getDataWhitelistDescriptions();
        if (moboConfig.getOptimizeWhitelistUpdateConfig() != null && moboConfig.getOptimizeWhitelistUpdateConfig().getEnabled()) {
            String optimizeWhitelistUpdateNotificationDialogTitle = moboConfig.getOptimizeWhitelistUpdateConfig().getNotificationDialogTitle();
            // A null title, or a disabled or absent config, leaves `notificationDialogTitle` null,
            // and the dialog then has no title text.
            if (optimizeWhitelistUpdateNotificationDialogTitle != null) {
                notificationDialogTitle = optimizeWhitelistUpdateNotificationDialogTitle;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no descriptions, no dialog appears and the activity stays open, because only the OK
        // button calls `finish`.
        if (!dialogShown && !dataWhitelistDescriptions.isEmpty()) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, StyleRes.myDialog))
                    .setTitle(notificationDialogTitle);
            StringBuilder msgBuilder = new StringBuilder();
            for (String desc : dataWhitelistDescriptions) {
                // Each description becomes one bullet line: ["A", "B"] gives "- A<br>- B<br>". The
                // text is parsed as HTML, so descriptions may carry markup.
                msgBuilder.append("- ").append(desc).append("<br>");
            }

            // Because the dialog is not cancelable, back or an outside tap cannot dismiss it; OK
            // is the only way out, and it finishes the activity.
            alert.setMessage(Html.fromHtml(msgBuilder.toString()))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            alert.show();

            dialogShown = true;
        }
    }
}
