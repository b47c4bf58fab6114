package app.debug.stats;

import android.content.DialogInterface;

/**
 * Closes the settings screen's notice dialog.
 */
public class DismissClickListener implements DialogInterface.OnClickListener {
    public final SettingsFragment fragment;

    public DismissClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button index is ignored, so any button closes the dialog.
        dialog.dismiss();
    }
}
