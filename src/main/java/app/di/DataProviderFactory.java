/*
 * Dagger factory that binds TrialManager to a SurveyTrialManager, built fresh on each get() from
 * four provided dependencies: preferences, a trial event listener, the session manager and the
 * problem report backend.
 */
package app.di;

import f.g.q.j.session.SessionManager;
import app.prefs.PreferencesApi;
import app.prefs.SurveyTrialManager;
import app.prefs.TrialEventListener;
import app.prefs.TrialManager;
import app.cache.usage.ProblemReportBackend;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class DataProviderFactory implements Factory<TrialManager> {
    public final AppModule module;

    public final Provider<PreferencesApi> clockProvider;

    /**
     * Supplies the TrialEventListener, the same type for which CacheStoreFactory in this package
     * is a factory.
     */
    public final Provider<TrialEventListener> storeProvider;

    public final Provider<SessionManager> queueProvider;

    public final Provider<ProblemReportBackend> settingsProvider;

    public DataProviderFactory(
            AppModule module,
            Provider<PreferencesApi> clockProvider,
            Provider<TrialEventListener> storeProvider,
            Provider<SessionManager> queueProvider,
            Provider<ProblemReportBackend> settingsProvider) {
        this.module = module;
        this.clockProvider = clockProvider;
        this.storeProvider = storeProvider;
        this.queueProvider = queueProvider;
        this.settingsProvider = settingsProvider;
    }

    @Override
    public TrialManager get() {
        // Go by type, not field name: clockProvider gives the PreferencesApi, queueProvider the
        // SessionManager and settingsProvider the ProblemReportBackend. The argument order must
        // match the SurveyTrialManager constructor.
        PreferencesApi clock = clockProvider.get();
        TrialEventListener cacheStore = storeProvider.get();
        SessionManager eventQueue = queueProvider.get();
        ProblemReportBackend statsReader = settingsProvider.get();
        return Preconditions.checkNotNullFromProvides(new SurveyTrialManager(clock, cacheStore, eventQueue, statsReader));
    }
}
