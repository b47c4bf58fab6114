/*
 * Dagger factory that wraps the provided Context in a new LoggedContextHolder on each get call.
 */
package app.di;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class LoggedContextFactory implements Factory {
    public final Provider<Context> contextProvider;

    public LoggedContextFactory(
            Provider<Context> contextProvider) {

        this.contextProvider = contextProvider;
    }

    @Override
    public Object get() {
        // Unlike the module-backed factories, this one applies no null check, since a constructor
        // result cannot be null.
        return new LoggedContextHolder(contextProvider.get());
    }
}
