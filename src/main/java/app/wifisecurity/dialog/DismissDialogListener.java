/*
 * Click handler that closes the dialog it was built with; the activity passed to the constructor
 * is not stored.
 */
package app.wifisecurity.dialog;

import android.app.Dialog;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.DoNotWarnListActivity;

public class DismissDialogListener implements View.OnClickListener {
    public final Dialog dialog;

    public DismissDialogListener(DoNotWarnListActivity doNotWarnListActivity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
