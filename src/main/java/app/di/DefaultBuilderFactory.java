/*
 * Dagger factory that returns a new DefaultHttpConnection on each get call; the connection takes
 * no constructor arguments.
 */
package app.di;

import app.net.callbacks.DefaultHttpConnection;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class DefaultBuilderFactory implements Factory {
    public final AppModule module;

    public DefaultBuilderFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public Object get() {
        return Preconditions.checkNotNullFromProvides(new DefaultHttpConnection());
    }
}
