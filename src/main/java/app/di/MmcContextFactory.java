/*
 * Builds a new ConnectionState on every get() call, logs it at debug level and returns it after
 * Dagger's non-null check; the module is only checked for null.
 */
package app.di;

import app.console.ConnectionState;
import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Objects;

@DaggerGenerated
public final class MmcContextFactory implements Factory {
    public final AppModule module;

    public MmcContextFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public Object get() {  
    	Objects.requireNonNull(module);
    	ConnectionState mmcContext = new ConnectionState();
    	AppModule.logger.debug("provideMmcContext: {}", mmcContext.toString());
        return (ConnectionState) Preconditions.checkNotNullFromProvides(mmcContext);
    }
}
