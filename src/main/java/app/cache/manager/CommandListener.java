package app.cache.manager;

import android.content.Context;

/**
 * Receives the cache service's broadcasts: commands (ACTION_COMMAND, with the "command", "int"
 * and "string" extras) and state changes (STATE_CHANGE, with the "state" extra).
 */
public interface CommandListener {

    void onCommand(Context context, int command, int arg, String text);

    void onStateChanged(Context context, int state);
}
