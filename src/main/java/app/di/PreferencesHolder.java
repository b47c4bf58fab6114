package app.di;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Opens the app's shared preferences: the named file, or the default preferences when no name
 * is given.
 */
public class PreferencesHolder {

    public final Context context;
    public final String name;
    public final boolean multiProcess;

    public PreferencesHolder(Context context, String name, boolean multiProcess) {
        this.context = context;
        this.name = name;
        this.multiProcess = multiProcess;
    }

    @SuppressWarnings("deprecation")
    public SharedPreferences getPreferences() {
        // A null name means the default preferences file, and multiProcess is then ignored.
        if (name == null) {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }
        // MODE_MULTI_PROCESS is deprecated, hence the suppression above.
        return context.getSharedPreferences(name, multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }
}
