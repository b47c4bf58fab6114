/*
 * Hides the host's progress dialog if one exists and is showing. hide() keeps the dialog object,
 * which the next ProgressDialogShowTask replaces.
 */
package app.alerts;

public class ProgressDialogDismissTask implements Runnable {
    public final DialogHost host;

    public ProgressDialogDismissTask(DialogHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        if (host.progressDialog != null && host.progressDialog.isShowing()) {
            host.progressDialog.hide();
        }
    }
}
