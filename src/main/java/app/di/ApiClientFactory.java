/*
 * Supplies a SyncState by constructing a new, argument-free instance on every get() call.
 */
package app.di;

import app.alerts.SyncState;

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
public final class ApiClientFactory implements Factory<SyncState> {
  public final AppModule module;

  public ApiClientFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public SyncState get() {
    // No dependencies are read, so every request for SyncState through this factory gets a
    // separate object.
    return Preconditions.checkNotNullFromProvides(new SyncState());
  }
}
