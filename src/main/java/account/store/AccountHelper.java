/*
 * Creates, configures and classifies accounts against the app configurations held by
 * MoboConfigInstance. A new account gets global defaults, a sync depth, a test interval and a
 * normalized URL, and is then handed to the task listener. resolveAppConfig picks an account's app
 * from its forced type, then its stored type, then the default app. findConfigForAccount first
 * tests a response against that app and only then searches every configured app, with matchesAppId
 * deciding each match by host pattern and response rules.
 */
package account.store;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.AppConfigId;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.RequestMatcherConfig;

import app.cache.key.AgentPreferences;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.account.store.AccountManager;
import app.core.config.sync.AccountTaskListener;
import app.config.sync.TaskListener;
import app.net.callbacks.HttpResponse;
import app.util.FormatHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.slf4j.Logger;

public class AccountHelper {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(AccountHelper.class.getName());

    public static void addAccount(final String accountUrl, final boolean testMode,
            final AgentPreferences appPrefs, final TaskListener listener) throws MalformedURLException {
        final Account2 account = new Account2();

        applyDefaults(account);
        account.syncDepth = getDefaultSyncDepth(account);
        // useDefaultTestSettings starts true, so the interval comes from the resolved app and is
        // then raised to the global offline minimum. For example, an app interval of 5 with a
        // minimum of 10 yields 10.
        account.testInterval = Math.max(account.useDefaultTestSettings
                        ? resolveAppConfig(account).getTestInterval() : account.testInterval,
                MoboConfigInstance.get().getGlobal().getTestIntervalMinOffline());

        // Both flags are false, so the URL is normalized. Anything thrown here ends the call
        // before the listener sees the account.
        account.setUrl(false, false, accountUrl);

        // Set after applyDefaults, so it overrides the global autoBase default. The listener must
        // be an AccountTaskListener, or the following cast throws ClassCastException.
        account.autoBase = true;

        ((AccountTaskListener) listener).addAccount(account);
    }

    /**
     * A WrappedException from the manager is rethrown as is, and any other exception is wrapped,
     * so callers only have to handle WrappedException.
     */
    public static Account2 loadAccount(final AccountManager accountMan, final int uid)
            throws WrappedException {
        try {
            return accountMan.getByUidIncludingReserved(uid);
        } catch (final Exception e) {
            if (e instanceof WrappedException) {
                throw (WrappedException)e;
            }
            throw new WrappedException(e);
        }
    }

    /**
     * A positive stored depth is kept; a new account starts at 2. Zero or a negative value falls
     * back to the resolved app's sync depth through the caught exception.
     */
    private static int getDefaultSyncDepth(final Account2 account) {
        try {
            final int depth = account.syncDepth;

            if (depth <= 0) {
                throw new WrappedException("No custom sync depth defined");
            }
            return depth;
        } catch (WrappedException ignore) {
            return resolveAppConfig(account).getSync().getDepth();
        }
    }

    /**
     * A null account, or one with neither forcedAppType nor appType set, gets the default app.
     * Otherwise the forced type is looked up first, then the stored type, and the default app is
     * returned when both lookups throw WrappedException. A null appType makes getAppType throw,
     * which also leads to the default.
     */
    public static AppConfig resolveAppConfig(final Account2 account) {
        final MoboConfig appConfig = MoboConfigInstance.get();

        if (account == null) {
            return appConfig.getDefaultApp();
        }

        if (account.forcedAppType == null &&
                (account.appType == null)) {
            return appConfig.getDefaultApp();
        } else {
            try {
                throw new WrappedException("App not set");
            } catch (WrappedException e1) {
                try {
                    // 1st - apply the forced app type
                    return appConfig.getApp(account.forcedAppType);
                } catch (WrappedException e) {
                    try {
                        // 2nd - Apply the stored one
                        return appConfig.getApp(account.getAppType());
                    } catch (WrappedException e2) {
                        return appConfig.getDefaultApp();
                    }
                }
            }
        }
    }

    /**
     * Records the app's name as the account's type and replaces the host aliases only when the app
     * defines some. testType is left unchanged if the app's test type is neither TCP nor HTTP.
     * usernameInLookupKey is only ever switched on here, never off.
     */
    public static void applyAppConfig(final Account2 account, final AppConfig appConfig) {
        account.appType = appConfig.getName();

        // Setup host aliases
        if (appConfig.getHostAliases().length > 0) {
            if (account.getHostAliases().length > 0) {
                LOG.warn(FormatHelper.newBuilder("Clearing out old host aliases: ")
                        .append(Arrays.toString(account.getHostAliases())).toString());
            }
            account.setHostAliases(appConfig.getHostAliases());
        }

        // Set the test type
        try {
            account.testType = Account2.TestType.fromString(appConfig.getTestType());
        } catch (WrappedException e) {
            LOG.error("Invalid test type: app=" + appConfig);
        }

        // Update the username-based caching strategy
        if (appConfig.isUsernameInLookupKey()) {
            LOG.warn(FormatHelper.newBuilder("Enabling username-based caching: previous value=")
                    .append(account.usernameInLookupKey).toString());
            account.usernameInLookupKey = true;
        }
    }

    public static void applyDefaults(final Account2 account) {
        final MoboConfig moboConfig = MoboConfigInstance.get();
        final GlobalConfig globals = moboConfig.getGlobal();

        account.autoBase = globals.getAutoBaseDefault();
        account.usernameInLookupKey = moboConfig.getDefaultApp().isUsernameInLookupKey();

        // cacheMax becomes the smaller of the dynamic default and the global maximum; for example,
        // 300 and 1000 give 300.
        account.limitCacheMax(moboConfig.getGlobal().getDynamicCacheDefaultMaxMB(), moboConfig.getGlobal().getMaxSize());
    }

    /**
     * Mutates and returns the given newAccount. With useDefaultTestSettings on, testType is forced
     * to HTTP, port is read from the source URL and originalUrl is taken from the source url.
     * Otherwise the stored port and originalUrl are used when they are non-null.
     */
    public static Account2 copyAccountSettings(Account2 newAccount, final Account2 account) {
        // Special template property - indicates the source of our new account
        if (account.isTemplate) {
            // For a source that is not a template, templateUid keeps whatever value the target
            // already had.
            newAccount.templateUid = account.accountId;
        }

        newAccount.setEnabled(account.getEnabled());
        newAccount.autoRefresh = account.autoRefresh;
        newAccount.showNotifications = account.showNotifications;
        newAccount.allowRoaming = account.allowRoaming;
        newAccount.cacheResponses = account.cacheResponses;
        newAccount.retryOnFailure = account.retryOnFailure;
        newAccount.verifyHostname = account.verifyHostname;
        newAccount.compressResponses = account.compressResponses;
        newAccount.followRedirects = account.followRedirects;
        newAccount.autoBase = account.autoBase;
        // Uses isLocal, so a source with a blank label makes the copy localOnly.
        newAccount.localOnly = account.isLocal();
        newAccount.validateCerts = account.validateCerts;
        newAccount.useDefaultTestSettings = account.useDefaultTestSettings;
        newAccount.testInterval = account.testInterval;
        try {
            // The sentinel means the source has no timeout; the throw lands in the empty catch and
            // the target keeps its own value.
            if (account.testTimeout == Integer.MIN_VALUE) {
                throw new WrappedException("No test timeout set");
            }
            newAccount.testTimeout = account.testTimeout;
        } catch (WrappedException ignore) {
            // Keep the current timeout
        }
        newAccount.testType = account.useDefaultTestSettings ? Account2.TestType.HTTP : account.testType;
        newAccount.port = !account.useDefaultTestSettings && account.port != null ?
                account.port : findPortFromUrl(account);
        newAccount.originalUrl = !account.useDefaultTestSettings && account.originalUrl != null
                ? account.originalUrl : account.url;

        final GlobalConfig globals = MoboConfigInstance.get().getGlobal();

        // The source's cacheMax is capped only by the global maximum here, not by the dynamic
        // default that applyDefaults uses.
        newAccount.limitCacheMax(account.cacheMax, globals.getMaxSize());
        newAccount.setHostAliases(account.getHostAliases());

        return newAccount;
    }

    private static int findPortFromUrl(final Account2 account) {
        int port;

        try {
            final URL url = new URL(account.url);

            port = url.getPort();
            if (port == -1) {
                port = url.getDefaultPort();
            }
        } catch (final MalformedURLException e) {
            port = -1;
        }

        if (port == -1) {
            port = 80;
        }

        return port;
    }

    /**
     * Returns true on the first entry that matches the formatted headers and body. An empty list
     * returns false; a null list logs an error and returns false.
     */
    public static boolean matchesResponses(final AppConfigId appId, final HttpResponse response) {
        if (appId.getResponses() != null) {
            for (final RequestMatcherConfig entry : appId.getResponses()) {
                if (entry.isMatch(true, null, response.formatHeaders(), response.getBodyString())) {
                    return true;
                }
            }
        } else {
            LOG.error("Missing header-based app ID");
        }

        return false;
    }

    /**
     * Scans apps in array order and returns the first whose id or configId matches, skipping apps
     * that have neither. If nothing matches, it throws WrappedException naming the url and
     * response.
     */
    public static AppConfig findMatchingConfig(final URL url, final HttpResponse response,
            final AppConfig[] apps) throws WrappedException {
        // Match to our apps
        for (final AppConfig appConfig : apps) {
            if (appConfig.getId() != null || appConfig.getConfigId() != null) {
                if (matchesAppId(url, response, appConfig.getId()) ||
                        matchesAppId(url, response, appConfig.getConfigId())) {
                    return appConfig;
                }
            }
        }

        throw new WrappedException("No matching App found: url=" + url + " response=" + response);
    }

    public static AppConfig findConfigForAccount(final Account2 account, final HttpResponse response)
            throws WrappedException {
        URL accountUrl;

        try {
            accountUrl = new URL(account.url);
        } catch (final MalformedURLException e) {
            // A malformed stored URL throws IllegalStateException rather than WrappedException, so
            // callers catching only WrappedException do not see it.
            throw new IllegalStateException(FormatHelper.newBuilder("URL is invalid: ").append(account.url).toString());
        }

        // Testing the current app alone first keeps the account on it while it still matches, even
        // if an earlier app in the full list would also match.
        try {
            // First, see if the Account still matches the SAME app
            return findMatchingConfig(accountUrl, response, new AppConfig[] { resolveAppConfig(account) });
        } catch (final WrappedException ignore) {
            // The app has changed
            LOG.debug(FormatHelper.newBuilder("App no longer matches: app=")
                    .append(resolveAppConfig(account).getName()).append(": acct=").append(account).toString());
        }

        // Second, see if the Account now matches a different App
        return findMatchingConfig(accountUrl, response, MoboConfigInstance.get().getApps());
    }

    /**
     * A null appId never matches. In DOMAIN mode the whole host must match the domain as a regular
     * expression, and a RuntimeException there, such as from a bad pattern, counts as no match. A
     * domain match then needs the response rules only when the id has any. A failed domain check
     * still falls through to the HEADER check, and a WrappedException from either check yields
     * false.
     */
    public static boolean matchesAppId(final URL url, final HttpResponse response,
            final AppConfigId appId) {
        if (appId != null) {
            try {
                if (url != null && AppConfigId.AppIdMode.DOMAIN.matches(appId.getMode())) {
                    boolean domainMatch; // Check only the domain
                    try {
                        domainMatch = url.getHost().matches(appId.getDomain());
                    } catch (RuntimeException ex) {
                        domainMatch = false;
                    }

                    if (domainMatch) {
                        return !appId.hasResponses() || matchesResponses(appId, response);
                    }
                }
                if (response != null && AppConfigId.AppIdMode.HEADER.matches(appId.getMode())) {
                    if (matchesResponses(appId, response)) {
                        return true;
                    }
                }
            } catch (WrappedException ignored) { }
        }

        return false;
    }
}
