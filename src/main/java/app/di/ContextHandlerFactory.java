/*
 * Dagger factory that builds a new MitmResponder on every get call from the Context and
 * AgentSettingsStore supplied by its two providers.
 */
package app.di;

import android.content.Context;

import app.cache.usage.AgentSettingsStore;
import app.security.mitm.MitmResponder;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class ContextHandlerFactory implements Factory {
    public final AppModule module;
    public final Provider<Context> contextProvider;
    public final Provider<AgentSettingsStore> versionProvider;

    public ContextHandlerFactory(AppModule module,
                                 Provider<Context> contextProvider,
                                 Provider<AgentSettingsStore> versionProvider) {

        this.module = module;
        this.contextProvider = contextProvider;
        this.versionProvider = versionProvider;
    }

    @Override
    public Object get() {
        // The Context is fetched before the settings store, in the order the MitmResponder
        // constructor takes them. The null check only passes the new object through.
        return Preconditions.checkNotNullFromProvides(new MitmResponder(contextProvider.get(), versionProvider.get()));
    }
}
