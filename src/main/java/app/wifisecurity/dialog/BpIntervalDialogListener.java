/*
 * Saves a typed query interval when the dialog button is pressed, and marks the interval as
 * overridden so the stored value takes effect.
 */
package app.wifisecurity.dialog;

import android.content.DialogInterface;
import android.widget.EditText;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings.BpIntervalSetting;

import app.prefs.PrefKey;

public class BpIntervalDialogListener implements DialogInterface.OnClickListener {
    public final BpIntervalSetting owner;
    public final EditText input;

    public BpIntervalDialogListener(BpIntervalSetting owner, EditText input) {
        this.owner = owner;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The text must parse as a whole long: "30" stores 30, while "", "1.5" or a number beyond
        // the long range throws NumberFormatException and nothing is written.
        try {
            Long value = Long.parseLong(input.getText()
                    .toString());
            // The overridden flag is written before the value, and both writes happen only after
            // parsing succeeds.
            owner.settings.preferences.setBoolean(PrefKey.BP_QUERY_INTERVAL_OVERRIDDEN, true);
            owner.settings.preferences.setLong(PrefKey.BP_QUERY_INTERVAL, value);
        } catch (NumberFormatException e) {
            SecureWifiSettings.LOG.error("Invalid value {}", input.getText());
        }
        // This runs on both paths, so an invalid entry is logged and the dialog still closes.
        dialog.dismiss();
    }
}
