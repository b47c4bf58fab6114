/*
 * Holds the activity and the current progress dialog used by the dialog tasks in this package.
 * Those tasks read and replace these public fields, and the static logger records their failures.
 */
package app.alerts;

import android.app.Activity;
import android.app.ProgressDialog;

import app.logging.LoggerProvider;
import app.setup.model.ActivationListener;

import org.slf4j.Logger;

public class DialogHost implements ActivationListener {
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(DialogHost.class.getSimpleName());

    /**
     * Null until ProgressDialogShowTask runs; replaced with a new dialog on each show.
     */
    public ProgressDialog progressDialog;
    public Activity activity;

    public DialogHost(Activity activity) {
        this.activity = activity;
    }
}
