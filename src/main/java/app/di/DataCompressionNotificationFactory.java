/*
 * Supplies the DataCompressionListener by returning the DataCompressionController that the
 * injected provider gives. Before returning the object, it logs that object's toString at debug
 * level through AppModule's shared logger.
 */
package app.di;

import app.cache.forwarding.DataCompressionListener;
import app.cache.manager.DataCompressionController;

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
public final class DataCompressionNotificationFactory implements Factory<DataCompressionListener> {
  public final AppModule module;

  public final Provider<DataCompressionController> stateProvider;

  public DataCompressionNotificationFactory(AppModule module,
      Provider<DataCompressionController> stateProvider) {
    this.module = module;
    this.stateProvider = stateProvider;
  }

  @Override
  public DataCompressionListener get() {
    DataCompressionController state = stateProvider.get();
    // state.toString() is evaluated before the debug call, so it runs even when debug logging is
    // off.
    AppModule.log.debug("provideDataCompressionProxyNotificationState: {}", state.toString());
    // The controller itself is returned as the listener, so both types resolve to the same object.
    return Preconditions.checkNotNullFromProvides(state);
  }
}
