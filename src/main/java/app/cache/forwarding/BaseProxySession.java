/*
 * Abstract ProxySession base that keeps the PreferencesApi given to its constructor, returns it
 * from getSession and ignores setSecure calls.
 */
package app.cache.forwarding;

import app.prefs.PreferencesApi;

public abstract class BaseProxySession implements ProxySession {
    public final PreferencesApi session;

    @Override
    public void setSecure(boolean secure) {
    }

    public BaseProxySession(final PreferencesApi session) {
        this.session = session;
    }

    @Override
    public PreferencesApi getSession() {
        return this.session;
    }
}
