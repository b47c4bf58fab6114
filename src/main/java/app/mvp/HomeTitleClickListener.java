package app.mvp;

import android.view.View;

import app.prefs.ResultCallback;

/**
 * Click listener that forwards clicks to a callback
 */
public final class HomeTitleClickListener implements View.OnClickListener {
    /**
     * Callback to run on click
     */
    public final ResultCallback callback;

    /**
     * Passes null, because the callback takes no argument.
     */
    @Override
    public final void onClick(View v) {
        callback.callback(null);
    }

    public HomeTitleClickListener(ResultCallback callback) {
        this.callback = callback;
    }
}
