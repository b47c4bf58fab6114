package app.di.manager;

import app.cache.manager.WifiSessionListener;

import javax.inject.Inject;

/**
 * The activation handler that the module binds as the Wi-Fi session listener.
 */
public class DefaultActivationHandler implements WifiSessionListener {

    /**
     * Takes no dependencies, so the injector can build it directly.
     */
    @Inject
    public DefaultActivationHandler() {
    }

    @Override
    public String toString() {
        return "DefaultActivationHandler";
    }
}
