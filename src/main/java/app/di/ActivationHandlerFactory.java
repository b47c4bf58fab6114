/*
 * Dagger factory for the WifiSessionListener binding: each get() takes the
 * DefaultActivationHandler from its provider, logs it at debug level and returns that same object
 * without wrapping it.
 */
package app.di;

import app.di.manager.DefaultActivationHandler;
import app.cache.manager.WifiSessionListener;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class ActivationHandlerFactory implements Factory<WifiSessionListener> {
    public final AppModule module;

    public final Provider<DefaultActivationHandler> handlerProvider;

    public ActivationHandlerFactory(AppModule module, Provider<DefaultActivationHandler> handlerProvider) {
        this.module = module;
        this.handlerProvider = handlerProvider;
    }

    @Override
    public WifiSessionListener get() {
        DefaultActivationHandler handler = handlerProvider.get();
        // toString() runs before the null check, so a null handler fails here rather than in
        // checkNotNullFromProvides.
        AppModule.LOGGER.debug("provideActivationHandler " + handler.toString());
        return Preconditions.checkNotNullFromProvides(handler);
    }
}
