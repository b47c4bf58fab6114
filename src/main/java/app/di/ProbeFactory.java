/*
 * Supplies the StatusReporter by constructing a new StatsCollector, with no dependencies, on every
 * get() call.
 */
package app.di;

import app.net.stats.StatsCollector;
import app.cache.manager.StatusReporter;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ProbeFactory implements Factory<StatusReporter> {
  public final AppModule module;

  public ProbeFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public StatusReporter get() {
    // Because a new StatsCollector is made on each call, instances provided through this factory
    // share no state.
    return Preconditions.checkNotNullFromProvides(new StatsCollector());
  }
}
