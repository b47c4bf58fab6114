/*
 * Holds the settings store and context that the activation-email flow needs, and shows an alert
 * whose single OK button starts that flow. It does this through an ActivationEmailClickListener
 * that is given this object.
 */
package app.di.component;

import android.app.AlertDialog;
import android.content.Context;

import org.slf4j.Logger;

import app.logging.LoggerProvider;
import app.prefs.PreferencesApi;

public class ActivationEmailDialog {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(ActivationEmailDialog.class.getSimpleName());

    public PreferencesApi settings;
    public Context context;

    public ActivationEmailDialog(PreferencesApi settingsStore, Context context) {
        this.settings = settingsStore;
        this.context = context;
    }

    /**
     * Because of setCancelable(false), the back key does not dismiss the dialog, so OK, which
     * starts the email, is the only button that closes it.
     */
    public void showActivationDialog() {
        new AlertDialog.Builder(this.context)
                .setTitle("")
                .setCancelable(false)
                .setMessage("Next, please confirm your participation in this proof of concept via email.")
                .setPositiveButton(android.R.string.ok, new ActivationEmailClickListener(this))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
