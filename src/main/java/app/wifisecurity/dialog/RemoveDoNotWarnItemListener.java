/*
 * Click handler for a do-not-warn entry's dialog. It queries the store for the item, drops the
 * item from the list adapter, then closes the dialog.
 */
package app.wifisecurity.dialog;

import android.app.Dialog;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.DoNotWarnListActivity;

public class RemoveDoNotWarnItemListener implements View.OnClickListener {
    public final DoNotWarnListActivity activity;
    public final String item;
    public final Dialog dialog;

    public RemoveDoNotWarnItemListener(DoNotWarnListActivity activity, String item, Dialog dialog) {
        this.activity = activity;
        this.item = item;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        activity.doNotWarnStore.isEnabledFor(item);
        // The adapter may be unset, in which case the list is left alone but the dialog still
        // closes; notifyDataSetChanged redraws the list after the removal.
        if (activity.adapter != null) {
            activity.adapter.remove(item);
            activity.adapter.notifyDataSetChanged();
        }
        dialog.dismiss();
    }
}
