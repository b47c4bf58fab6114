/*
 * Saves whatever text was typed as the maximum throttling rate, then closes the dialog.
 */
package app.wifisecurity.dialog;

import android.content.DialogInterface;
import android.widget.EditText;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings.ThrottlingSetting;

import app.prefs.PrefKey;

public class ThrottlingValueDialogListener implements DialogInterface.OnClickListener {
    public final ThrottlingSetting owner;
    public final EditText input;

    public ThrottlingValueDialogListener(ThrottlingSetting owner, EditText input) {
        this.owner = owner;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The text is stored as a raw string without parsing, so "", "abc" or "-1" are all saved
        // unchanged.
        owner.settings.preferences.setString(PrefKey.THROTTLING_MAX_KBPS, input.getText().toString());
        dialog.dismiss();
    }
}
