/*
 * Callback that logs a warning and forces the preferences target to reload whenever a
 * configuration result arrives.
 */
package app.di;

import android.util.Log;

import app.prefs.ConfigurablePreferences;
import app.prefs.ResultCallback;

import com.velledex.common.config.MoboConfig;

public class ConfigReloadListener implements ResultCallback {
    public final ConfigurablePreferences reloadTarget;

    public ConfigReloadListener(AppModule appModule, ConfigurablePreferences reloadTarget) {
        this.reloadTarget = reloadTarget;
    }

    @Override public void callback(Object result) {
        // The cast runs first, so a result of another type throws ClassCastException and no reload
        // happens.
        MoboConfig cfg = (MoboConfig) result;
        Log.w("MoboConfig", "reload...");
        reloadTarget.reload(true);
    }
}
