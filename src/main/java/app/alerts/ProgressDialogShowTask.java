/*
 * Creates a new non-cancelable progress dialog with the localized loading text on the host's
 * activity and shows it. The dialog is stored in the host so ProgressDialogDismissTask can hide
 * it, and any earlier reference is overwritten.
 */
package app.alerts;

import android.app.ProgressDialog;

import com.velledex.common.config.LocalizedTextConfig;

public class ProgressDialogShowTask implements Runnable {
    public final DialogHost host;

    public ProgressDialogShowTask(DialogHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.progressDialog = new ProgressDialog(host.activity);
        host.progressDialog.setMessage(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.loading.name()));
        host.progressDialog.setCancelable(false);
        host.progressDialog.show();
    }
}
