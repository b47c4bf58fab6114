/*
 * Delayed task that closes a dialog and then calls a callback with a null result, but only while
 * the owning activity is still alive.
 */
package app.di.component;

import android.app.Dialog;

import app.prefs.ResultCallback;

import com.velledex.cacheengine.vpn.VpnMainMoboActivity;

public final class DismissDialogRunnable implements Runnable {
  public final VpnMainMoboActivity activity;

  public final Dialog dialog;

  public final ResultCallback callback;

  public DismissDialogRunnable(VpnMainMoboActivity activity, Dialog dialog, ResultCallback callback) {
    this.activity = activity;
    this.dialog = dialog;
    this.callback = callback;
  }

  @Override
  public final void run() {
    VpnMainMoboActivity activity = this.activity;
    Dialog dialog = this.dialog;
    ResultCallback callback = this.callback;
    // If the activity is finishing or destroyed, both steps are skipped, so neither the dismiss
    // nor the callback fires after the screen is gone.
    if (!activity.isFinishing() && !activity.isDestroyed()) {
      try {
        dialog.dismiss();
      } catch (Exception ignored) {
      }

      // The two steps have separate try blocks, so the callback still runs if dismiss() throws;
      // any exception from either step is swallowed.
      try {
        callback.callback(null);
      } catch (Exception ignored) {
      }
    }
  }
}
