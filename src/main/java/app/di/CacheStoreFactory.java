/*
 * Dagger factory that binds TrialEventListener to a new TrialReminderScheduler on every get(),
 * built from the module's context, the provided ClientInfo and the provided PreferencesApi.
 */
package app.di;

import app.alerts.TrialReminderScheduler;
import f.g.q.client.ClientInfo;
import app.prefs.PreferencesApi;
import app.prefs.TrialEventListener;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class CacheStoreFactory implements Factory<TrialEventListener> {
    public final AppModule module;

    public final Provider<ClientInfo> connectionProvider;

    public final Provider<PreferencesApi> clockProvider;

    public CacheStoreFactory(AppModule module, Provider<ClientInfo> connectionProvider,
            Provider<PreferencesApi> clockProvider) {
        this.module = module;
        this.connectionProvider = connectionProvider;
        this.clockProvider = clockProvider;
    }

    @Override
    public TrialEventListener get() {
        ClientInfo connection = connectionProvider.get();
        PreferencesApi clock = clockProvider.get();
        // The context comes from the module field rather than a provider, so every scheduler from
        // this factory gets whatever context the AppModule holds at that moment.
        return Preconditions.checkNotNullFromProvides(new TrialReminderScheduler(module.context, connection, clock));
    }
}
