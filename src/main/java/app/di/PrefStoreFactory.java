package app.di;

import android.content.Context;

import app.prefs.PrefStore;

/**
 * Opens named preference stores (one shared-preferences file per name).
 */
public class PrefStoreFactory {

    public final Context context;

    public PrefStoreFactory(Context context) {
        this.context = context;
    }

    public PrefStore getPrefStore(String name) {
        // A new store object on every call, even for the same name.
        return new RawSharedPreferencesStore(context, name);
    }
}
