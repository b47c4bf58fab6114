package app.core.platform;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import app.cache.usage.PreferenceReader;

/**
 * The managed configuration that a device administrator sets for the app (the application
 * restrictions), read afresh on every call; a key that is not set gives the default.
 */
public class ManagedConfiguration implements PreferenceReader {

    public final Context context;

    public ManagedConfiguration(Context context) {
        this.context = context;
    }

    public Bundle getRestrictions() {
        RestrictionsManager manager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        // With no restrictions service, or no bundle from it, Bundle.EMPTY is used, so every
        // getter returns its default.
        Bundle restrictions = manager == null ? null : manager.getApplicationRestrictions();
        return restrictions == null ? Bundle.EMPTY : restrictions;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        // Nothing is cached, so a value the administrator changes applies on the next call.
        return getRestrictions().getBoolean(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return getRestrictions().getString(key, defaultValue);
    }
}
