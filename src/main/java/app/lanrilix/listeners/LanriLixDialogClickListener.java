package app.lanrilix.listeners;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.lanrilix.SimpleLanriLixActivity$DialogCallback;

/**
 * Dialog button handler that reports a negative result to the pending callback.
 */
public class LanriLixDialogClickListener implements DialogInterface.OnClickListener {
    public final SimpleLanriLixActivity$DialogCallback owner;

    public LanriLixDialogClickListener(SimpleLanriLixActivity$DialogCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Always reports false with a null payload, whichever button index was pressed.
        owner.val$c.onResult(false, null);
    }
}
