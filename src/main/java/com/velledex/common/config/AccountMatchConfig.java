package com.velledex.common.config;

import account.store.Account2;
import app.cache.error.WrappedException;

/**
 * Requests that belong to an account; {@link #getHostPort()} says whether the account is keyed by
 * host and port.
 */
public class AccountMatchConfig extends RequestMatcherConfig {
    private static final long serialVersionUID = 1L;

    private boolean hostPort = false;

    /**
     * The first config, in array order, that matches the request; throws when none does.
     */
    public static AccountMatchConfig getFirstMatch(AccountMatchConfig[] configs, Account2 account, boolean ignoreCase,
            String url, String headers, String body) throws WrappedException {
        // A null array is treated like an empty one and ends in the exception. Overlapping configs
        // resolve by order: the first match wins, so narrower ones belong earlier.
        if (configs != null) {
            for (AccountMatchConfig config : configs) {
                if (config.isMatch(ignoreCase, url, headers, body)) {
                    return config;
                }
            }
        }
        throw new WrappedException("No account match: url=" + url);
    }

    public boolean getHostPort() {
        return hostPort;
    }

    public void setHostPort(boolean hostPort) {
        this.hostPort = hostPort;
    }
}
