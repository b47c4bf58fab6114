/*
 * Assembles the data-usage DaoProvider from a Context, a Clock, preferences and ClientInfo. On
 * each get() call it creates a DatabaseOpenHelper from the context, a new
 * DataUsageDatabaseDefinition and the ClientInfo. It wraps the preferences in StatsSettings, then
 * combines the clock, helper, StatsSettings and the same preferences into a DataUsageDaoProvider.
 */
package app.di;

import android.content.Context;

import app.prefs.Clock;
import app.prefs.PreferencesApi;
import f.g.q.client.ClientInfo;
import f.g.q.j.database.DaoProvider;
import app.data.store.sql.DataUsageDaoProvider;
import f.g.q.j.database.DatabaseOpenHelper;
import app.agent.db.mapping.StatsSettings;
import app.agent.db.mapping.DataUsageDatabaseDefinition;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DataUsageDataSourceFactory implements Factory<DaoProvider> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public final Provider<Clock> hostProvider;

  public final Provider<PreferencesApi> settingsProvider;

  public final Provider<ClientInfo> storeProvider;

  public DataUsageDataSourceFactory(AppModule module, Provider<Context> contextProvider,
      Provider<Clock> hostProvider, Provider<PreferencesApi> settingsProvider,
      Provider<ClientInfo> storeProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.hostProvider = hostProvider;
    this.settingsProvider = settingsProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public DaoProvider get() {
    // Each dependency is fetched once per call, so the one PreferencesApi instance goes to both
    // StatsSettings and DataUsageDaoProvider.
    Context context = contextProvider.get();
    Clock host = hostProvider.get();
    PreferencesApi settings = settingsProvider.get();
    ClientInfo store = storeProvider.get();
    // A new open helper and database definition are made on every get() call, with none shared
    // across calls in this factory.
    DatabaseOpenHelper database = new DatabaseOpenHelper(context, new DataUsageDatabaseDefinition(), store);
    StatsSettings daoHelper = new StatsSettings(settings);
    DataUsageDaoProvider daoProvider = new DataUsageDaoProvider(host, database, daoHelper, settings);
    AppModule.log.debug("provideDataUsageDataSourceFactory: {}", daoProvider.toString());
    // The DaoProvider is logged by its toString and then returned as the DaoProvider interface.
    return Preconditions.checkNotNullFromProvides(daoProvider);
  }
}
