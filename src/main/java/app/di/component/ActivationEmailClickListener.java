/*
 * Handles the OK press on the activation dialog. It builds an HTML email from the remote global
 * config, puts the stored AOID value into the body and hands the email to an app that handles the
 * send action. Both preference flags are written before the activity starts, so they stay true
 * even when no email app exists.
 */
package app.di.component;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;

import com.velledex.common.config.GlobalConfig.ActivationEmailConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.prefs.PrefKey;

public class ActivationEmailClickListener implements DialogInterface.OnClickListener {

    public final ActivationEmailDialog dialogHost;

    public ActivationEmailClickListener(final ActivationEmailDialog wrapper) {
        this.dialogHost = wrapper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivationEmailDialog dialogHost = this.dialogHost;
        ActivationEmailDialog.LOG.warn("WIZ: launching email");
        dialogHost.settings.setBoolean(PrefKey.WIFI_PRIVACY, true);
        ActivationEmailConfig activationEmailConfig = MoboConfigInstance.get().getGlobal().getActivationEmailConfig();
        // Every ${AOID} placeholder in the configured body is replaced with the stored long. For
        // example, "id ${AOID}" with AOID 42 becomes "id 42".
        String body = activationEmailConfig.getBody().replace("${AOID}", String.valueOf(dialogHost.settings.getLong(PrefKey.AOID)));
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/html");
        intent.putExtra("android.intent.extra.EMAIL", activationEmailConfig.getRecipients());
        intent.putExtra("android.intent.extra.CC", activationEmailConfig.getCcs());
        intent.putExtra("android.intent.extra.BCC", activationEmailConfig.getBccs());
        intent.putExtra("android.intent.extra.SUBJECT", activationEmailConfig.getSubject());
        intent.putExtra("android.intent.extra.TEXT", Html.fromHtml(body));
        dialogHost.settings.setBoolean(PrefKey.ACTIVATION_EMAIL_SENT, true);
        // If no app handles the send action, the error is only logged, and ACTIVATION_EMAIL_SENT
        // and WIFI_PRIVACY stay true.
        try {
            dialogHost.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ActivationEmailDialog.LOG.warn("WIZ: no app to send email");
        }
    }
}
