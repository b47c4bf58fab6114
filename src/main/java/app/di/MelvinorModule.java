package app.di;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.Module;

/**
 * The module that CacheUtilities.initApplication builds once per process: the application
 * context and the app's preferences.
 */
@Module
public class MelvinorModule extends AppModule {

    public final PreferencesHolder preferencesHolder;

    public MelvinorModule(Context context, PreferencesHolder preferencesHolder) {
        super(context);
        this.preferencesHolder = preferencesHolder;
    }

    public SharedPreferences getPreferences() {
        // Opened again through the holder on each call. The module keeps no SharedPreferences of
        // its own.
        return preferencesHolder.getPreferences();
    }
}
