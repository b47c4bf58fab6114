/*
 * Dialog show listener that schedules an automatic close. When the dialog appears, it posts a
 * DismissDialogRunnable carrying the same activity, dialog and callback, to run three seconds
 * later.
 */
package app.di.component;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;

import app.prefs.ResultCallback;

import com.velledex.cacheengine.vpn.VpnMainMoboActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
  public final VpnMainMoboActivity activity;

  public final Dialog dialog;

  public final ResultCallback callback;

  public DialogShowListener(VpnMainMoboActivity activity, Dialog dialog, ResultCallback callback) {
    this.activity = activity;
    this.dialog = dialog;
    this.callback = callback;
  }

  @Override
  public final void onShow(DialogInterface di) {
    // The Handler created below uses the current thread's Looper, so the delayed dismissal runs on
    // the thread that delivered onShow.
    VpnMainMoboActivity activity = this.activity;
    Dialog dialog = this.dialog;
    ResultCallback callback = this.callback;
    // Dismiss the dialog three seconds after it is shown.
    new Handler().postDelayed(new DismissDialogRunnable(activity, dialog, callback), 3000L);
  }
}
