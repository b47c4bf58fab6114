/*
 * Shows a toast with the given text and duration, passed straight to Toast.makeText. Any exception
 * from creating or showing the toast is logged with its text instead of being thrown.
 */
package app.alerts;

import android.content.Context;
import android.widget.Toast;

public final class ToastTask implements Runnable {
    public final Context context;
    public final CharSequence text;
    public final int duration;

    public ToastTask(Context context, CharSequence text, int duration) {
        this.context = context;
        this.text = text;
        this.duration = duration;
    }

    @Override
    public void run() {
        try {
            Toast.makeText(context, text, duration).show();
        }
        catch (Exception ex) {
            AlertManager.LOG.error("Unable to show toast: " + text, ex);
        }
    }
}
