/*
 * Builds and shows a non-cancelable alert dialog on the host's activity, using the title, message
 * and optional button labels and callbacks from a DialogConfig. All work happens in run(), so the
 * caller decides which thread shows the dialog. Any exception raised while building or showing the
 * dialog is caught and logged through DialogHost's shared logger instead of being thrown.
 */
package app.alerts;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.setup.model.DialogConfig;

public class AlertDialogTask implements Runnable {
    public final DialogHost host;
    public final DialogConfig model;

    public AlertDialogTask(DialogHost host, DialogConfig model) {
        this.host = host;
        this.model = model;
    }

    @Override
    public void run() {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(host.activity)
                    .setTitle(model.title)
                    .setMessage(model.message)
                    .setCancelable(false);

            // A button is added only when its label is non-null. A label with no callback still
            // shows a button, and that button only closes the dialog.
            if (model.negativeLabel != null) {
                alertDialogBuilder.setNegativeButton(model.negativeLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (model.negativeCallback != null) {
                            // Callbacks always receive null as their argument, for both buttons.
                            model.negativeCallback.callback(null);
                        }
                    }
                });
            }

            // If both labels are null, the dialog has no buttons, and setCancelable(false) means
            // back cannot close it either.
            if (model.positiveLabel != null) {
                alertDialogBuilder.setPositiveButton(model.positiveLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (model.positiveCallback != null) {
                            model.positiveCallback.callback(null);
                        }
                    }
                });
            }

            alertDialogBuilder.show();
        }
        catch(Exception ex) {
            DialogHost.logger.warn("error showing alert with model", ex);
        }
    }
}
