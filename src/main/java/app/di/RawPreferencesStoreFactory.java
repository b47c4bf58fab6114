/*
 * Dagger factory that creates a RawSharedPreferencesStore from the module's context and logs its
 * preferences at debug level.
 */
package app.di;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class RawPreferencesStoreFactory implements Factory {
    public final AppModule module;

    public RawPreferencesStoreFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public Object get() {
        RawSharedPreferencesStore store = new RawSharedPreferencesStore(module.context);
        // The toString argument is built on every get, whatever the log level.
        AppModule.logger.debug("provideRawSharedPreferencesStore: {}", store.getPreferences().toString());
        return Preconditions.checkNotNullFromProvides(store);
    }
}
