package app.cache.manager;

import android.content.Context;

/**
 * Receives the commands and state changes that the service manager broadcasts.
 */
public interface CommandListener {
    void onStateChanged(Context context, int state);

    /**
     * command and arg are int codes chosen by the broadcaster.
     */
    void onCommand(Context context, int command, int arg, String extra);
}
