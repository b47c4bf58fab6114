/*
 * Dagger factory that builds a ManagedConfiguration from the module's application object on each
 * get call.
 */
package app.di;

import app.core.platform.ManagedConfiguration;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class SettingsHandlerFactory implements Factory {

    public final AppModule module;

    public SettingsHandlerFactory(AppModule module) {

        this.module = module;
    }

    @Override
    public Object get() {
        // module.application is read when get runs, not when the factory is constructed.
        return Preconditions.checkNotNullFromProvides(new ManagedConfiguration(module.application));
    }

}
