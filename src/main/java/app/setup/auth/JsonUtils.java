package app.setup.auth;

import app.json2.JsonConvertible;

import java.util.Collection;
import java.util.Map;

/**
 * JSON text helpers (escaping, values of request bodies) and the masking of secrets in logs.
 */
public final class JsonUtils {
    /** Longest body text written to a log line. */
    public static final int MAX_LOGGED_LENGTH = 2048;

    private JsonUtils() {
    }

    /** Appends the text with JSON string escapes (no surrounding quotes). */
    public static void appendEscaped(String s, StringBuffer sb) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
    }

    /** The text with JSON string escapes (no surrounding quotes); null gives "". */
    public static String escape(String s) {
        // null gives an empty string, not the JSON literal null; valueToJson gives that.
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(s.length() + 8);
        appendEscaped(s, sb);
        return sb.toString();
    }

    /**
     * JSON for one value: null, numbers and booleans as they are, maps and lists as objects and
     * arrays, anything else as a string.
     */
    public static String valueToJson(Object value) {
        if (value == null) {
            return "null";
        }
        // Checked first, so a JsonConvertible that is also a Map or Collection is written by its
        // own toJson.
        if (value instanceof JsonConvertible) {
            return ((JsonConvertible) value).toJson();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        // Entries keep the map's iteration order. Keys go through String.valueOf, so a null key is
        // written as "null" and a numeric key becomes a string.
        if (value instanceof Map) {
            StringBuffer sb = new StringBuffer("{");
            boolean first = true;
            for (Object o : ((Map<?, ?>) value).entrySet()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append('"');
                appendEscaped(String.valueOf(e.getKey()), sb);
                sb.append("\":").append(valueToJson(e.getValue()));
            }
            return sb.append('}').toString();
        }
        // Only object arrays: a primitive array such as int[] is not an Object[] and falls through
        // to the string case below.
        if (value instanceof Collection || value instanceof Object[]) {
            Iterable<?> items = value instanceof Collection ? (Collection<?>) value
                    : java.util.Arrays.asList((Object[]) value);
            StringBuffer sb = new StringBuffer("[");
            boolean first = true;
            for (Object item : items) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append(valueToJson(item));
            }
            return sb.append(']').toString();
        }
        // Everything else, including Character and enum values, is quoted through String.valueOf.
        StringBuffer sb = new StringBuffer("\"");
        appendEscaped(String.valueOf(value), sb);
        return sb.append('"').toString();
    }

    /** A value as JSON text for debug logs. */
    public static String toJson(Object value) {
        return valueToJson(value);
    }

    /** A body for a log line, cut to MAX_LOGGED_LENGTH characters. */
    public static String toLoggable(String body) {
        if (body == null || body.length() <= MAX_LOGGED_LENGTH) {
            return body;
        }
        // e.g. a 5000-char body logs its first 2048 chars followed by "...(5000 chars)".
        return body.substring(0, MAX_LOGGED_LENGTH) + "...(" + body.length() + " chars)";
    }

    /** A secret for a log line: its first four characters, the rest starred. */
    public static String redact(String secret) {
        if (secret == null) {
            return null;
        }
        // At most four characters, and never more than half, are shown, and the length is kept:
        // "abcdefgh" gives "abcd****", "abc" gives "a**", and "" stays "".
        int shown = Math.min(4, secret.length() / 2);
        StringBuilder sb = new StringBuilder(secret.substring(0, shown));
        for (int i = shown; i < secret.length(); i++) {
            sb.append('*');
        }
        return sb.toString();
    }

    /** A personal value (e-mail, setting) for a log line: only its length. */
    public static String mask(String value) {
        return value == null ? "null" : "<" + value.length() + " chars>";
    }

    /** A link for a log line: its query (which carries the activation values) is left out. */
    public static String toLogString(Object uri) {
        if (uri == null) {
            return "null";
        }
        String s = uri.toString();
        int q = s.indexOf('?');
        // Everything from the first '?' is replaced, so a fragment after the query goes too. A
        // link without '?' is logged whole, fragment included.
        return q < 0 ? s : s.substring(0, q) + "?<redacted>";
    }

    /** The kind of Java type the JSON mapper sees in {@code type}; null gives UNKNOWN. */
    public static app.json.JsonFieldType fieldTypeOf(Class<?> type) {
        if (type == null) {
            return app.json.JsonFieldType.UNKNOWN;
        }
        // Arrays are classified by component type; multi-dimensional arrays and any element type
        // not listed give OBJECT_ARRAY.
        if (type.isArray()) {
            Class<?> c = type.getComponentType();
            if (c == int.class) return app.json.JsonFieldType.INT_PRIMITIVE_ARRAY;
            if (c == long.class) return app.json.JsonFieldType.LONG_PRIMITIVE_ARRAY;
            if (c == double.class) return app.json.JsonFieldType.DOUBLE_PRIMITIVE_ARRAY;
            if (c == boolean.class) return app.json.JsonFieldType.BOOLEAN_PRIMITIVE_ARRAY;
            if (c == char.class) return app.json.JsonFieldType.CHAR_ARRAY;
            if (c == byte.class) return app.json.JsonFieldType.BYTE_ARRAY;
            // Boxed element types get their own kinds, e.g. Integer[] is INT_ARRAY while int[] is
            // INT_PRIMITIVE_ARRAY.
            if (c == Integer.class) return app.json.JsonFieldType.INT_ARRAY;
            if (c == Long.class) return app.json.JsonFieldType.LONG_ARRAY;
            if (c == Double.class) return app.json.JsonFieldType.DOUBLE_ARRAY;
            if (c == Boolean.class) return app.json.JsonFieldType.BOOLEAN_ARRAY;
            if (c == String.class) return app.json.JsonFieldType.STRING_ARRAY;
            return app.json.JsonFieldType.OBJECT_ARRAY;
        }
        // Order matters below: Map is tested before List, and List before Collection, so an
        // ArrayList is LIST, not COLLECTION.
        if (type == int.class) return app.json.JsonFieldType.NUMBER_PRIMITIVE_INTEGER;
        if (type == long.class) return app.json.JsonFieldType.NUMBER_PRIMITIVE_LONG;
        if (type == float.class) return app.json.JsonFieldType.NUMBER_PRIMITIVE_FLOAT;
        if (type == double.class) return app.json.JsonFieldType.NUMBER_PRIMITIVE_DOUBLE;
        if (type == boolean.class) return app.json.JsonFieldType.BOOLEAN_PRIMITIVE;
        // char and Character share one kind, as do byte/Byte and short/Short below. int, long,
        // float, double and boolean have separate primitive and boxed kinds.
        if (type == char.class || type == Character.class) return app.json.JsonFieldType.CHAR;
        if (Map.class.isAssignableFrom(type)) return app.json.JsonFieldType.MAP;
        if (java.util.List.class.isAssignableFrom(type)) return app.json.JsonFieldType.LIST;
        if (Collection.class.isAssignableFrom(type)) return app.json.JsonFieldType.COLLECTION;
        // String is matched exactly before the CharSequence test, so StringBuilder and other
        // sequences get CHARACTER_SEQUENCE.
        if (type == String.class) return app.json.JsonFieldType.STRING;
        if (CharSequence.class.isAssignableFrom(type)) return app.json.JsonFieldType.CHARACTER_SEQUENCE;
        if (type == Byte.class || type == byte.class) return app.json.JsonFieldType.NUMBER_BYTE;
        if (type == Short.class || type == short.class) return app.json.JsonFieldType.NUMBER_SHORT;
        if (type == Integer.class) return app.json.JsonFieldType.NUMBER_INTEGER;
        if (type == Long.class) return app.json.JsonFieldType.NUMBER_LONG;
        if (type == Float.class) return app.json.JsonFieldType.NUMBER_FLOAT;
        if (type == Double.class) return app.json.JsonFieldType.NUMBER_DOUBLE;
        if (type == java.math.BigInteger.class) return app.json.JsonFieldType.NUMBER_BIG_INTEGER;
        if (type == java.math.BigDecimal.class) return app.json.JsonFieldType.NUMBER_BIG_DECIMAL;
        if (type == Boolean.class) return app.json.JsonFieldType.BOOLEAN;
        // isEnum is false for the class of an enum constant with its own body, so such a class
        // ends as OBJECT.
        if (type.isEnum()) return app.json.JsonFieldType.ENUM;
        // Subclasses such as java.sql.Timestamp count as DATE too.
        if (java.util.Date.class.isAssignableFrom(type)) return app.json.JsonFieldType.DATE;
        if (java.util.Calendar.class.isAssignableFrom(type)) return app.json.JsonFieldType.CALENDAR;
        if (type == java.io.File.class) return app.json.JsonFieldType.FILE;
        if (type == java.net.URL.class) return app.json.JsonFieldType.URL;
        if (type == java.net.URI.class) return app.json.JsonFieldType.URI;
        if (type == Class.class) return app.json.JsonFieldType.CLASS;
        return app.json.JsonFieldType.OBJECT;
    }

    /**
     * The YAML configuration files, in merge order (later ones override earlier ones); the packet
     * tunnel reads the same files.
     */
    public static String[] getYmlFileNames(boolean forPacketTunnel) {
        return new String[] {"mobo_config.yml"};
    }

    /**
     * The stat source of this device's own traffic; statistics filters leave its records out
     * unless debugging is on. Null until the app names it.
     */
    public static volatile String currentSource;

    /**
     * Wi-Fi session counts of the last days (all when null), summed from the session DAO: rxBytesA
     * secured, rxBytesB unsecured, txBytesA/txBytesB protected/unprotected boosted, rxBytesC/rxBytesD
     * protected/unprotected dead-zone sessions. Errors are logged and leave the counts read so far.
     */
    public static app.prefs.DataUsageCounters loadCounters(f.g.q.j.database.CombinedDb sessions,
            Integer days, org.slf4j.Logger log) {
        app.prefs.DataUsageCounters counters = new app.prefs.DataUsageCounters();
        // A null days reads from time 0, so every stored session counts.
        long from = days == null ? 0L
                : app.traffic.NetUtils.buildTimeMillis(null, null, null, -days, 0, 0, 0, 0);
        try {
            // If open itself fails, close is not called; the error is only logged.
            sessions.open();
            try {
                // The CombinedDb passed must also be a WifiSessionDao. Anything else throws
                // ClassCastException, which the catch below does not take.
                for (app.cache.stats2.RetryCounters row : ((app.agent.db.mapping.WifiSessionDao) sessions)
                        .selectByDateRange(from, System.currentTimeMillis())) {
                    counters.rxBytesA += row.attempts;
                    counters.rxBytesB += row.failures;
                    counters.txBytesA += row.pendingCount;
                    counters.txBytesB += row.successCount;
                    counters.rxBytesC += row.cancelCount;
                    counters.rxBytesD += row.retries;
                }
            } finally {
                // Closes even when a row fails, before the error reaches the catch.
                sessions.close();
            }
        } catch (java.sql.SQLException e) {
            log.warn("Error reading Wi-Fi session counts", e);
        }
        return counters;
    }

    /** The statistics shown when no source has any: one empty record dated now. */
    public static java.util.List<app.cache.stats2.ConnectionStatsView> getDefaultStats() {
        app.cache.stats2.ConnectionStats empty = new app.cache.stats2.ConnectionStats();
        empty.setDate(System.currentTimeMillis());
        // A new list and a new record on each call, so callers may change them.
        java.util.List<app.cache.stats2.ConnectionStatsView> list = new java.util.ArrayList<>();
        list.add(empty);
        return list;
    }

    /** Whether the optimization level chosen asks the compression proxy to compress (its first bit). */
    public static boolean fromPreferences(app.prefs.PreferencesApi prefs) {
        try {
            // Only the lowest bit counts: levels 1 and 3 compress, 0 and 2 do not. A missing level
            // (parseInt of null) or a non-numeric one means no compression.
            return (Integer.parseInt(prefs.getString(app.prefs.PrefKey.OPTIMIZATION_LEVEL)) & 1) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Whether Wi-Fi load balancing is switched on under the bonding feature override. */
    public static boolean isLoadBalancingEnabled(app.prefs.PreferencesApi settings) {
        // Both switches must be on; the override alone turns nothing on.
        return settings.getBoolean(app.prefs.PrefKey.FEATURE_OVERRIDE_BOND)
                && settings.getBoolean(app.prefs.PrefKey.WIFI_LOADBAL_ENABLED);
    }

    /** Whether Wi-Fi bonding (both networks at once) is switched on under the bonding feature override. */
    public static boolean isWifiBondingEnabled(app.prefs.PreferencesApi settings) {
        return settings.getBoolean(app.prefs.PrefKey.FEATURE_OVERRIDE_BOND)
                && settings.getBoolean(app.prefs.PrefKey.DOUBLE_TAP);
    }

    /** Whether safe web is allowed and switched on (category blacklist or safe DNS). */
    public static boolean isSafeWebEnabled(app.prefs.PreferencesApi settings) {
        // Allowed is checked first; after that either switch is enough.
        return app.di.ProxyController.isSafeWebAllowed(settings)
                && (settings.getBoolean(app.prefs.PrefKey.BLACKLIST_ENABLED)
                        || settings.getBoolean(app.prefs.PrefKey.DNS_USE_SAFE_DNS));
    }

    /** Whether the bonding feature is allowed and load balancing or bonding is switched on. */
    public static boolean isLanriLixEnabled(app.prefs.PreferencesApi settings) {
        return app.di.ProxyController.isLanriLixAllowed(settings)
                && (isLoadBalancingEnabled(settings) || isWifiBondingEnabled(settings));
    }

    /** Opens an HTTP connection to the URL with the connect and read timeouts (milliseconds). */
    public static java.net.HttpURLConnection openConnection(java.net.URL url, int connectTimeoutMs, int readTimeoutMs)
            throws java.io.IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        // Caches off, so the answer always comes from the connection, never from an installed
        // response cache.
        connection.setUseCaches(false);
        return connection;
    }

    /** The app's package name, set when the application starts. */
    public static volatile String packageName;

    /** Whether bonding (the LanriLix feature) is allowed for this user. */
    public static boolean isBondingAllowed(app.prefs.PreferencesApi settings) {
        return app.di.ProxyController.isLanriLixAllowed(settings);
    }

    /** Whether bonding may also carry secured Wi-Fi traffic: bonding and secure Wi-Fi both allowed. */
    public static boolean isSecureBondingEnabled(app.prefs.PreferencesApi settings) {
        return isBondingAllowed(settings) && app.di.ProxyController.isSecureWifiAllowed(settings);
    }

    /**
     * Logs a message's first line and headers at debug level after the prefix; a body, when given,
     * is logged in its loggable form.
     */
    public static void logHeaders(org.slf4j.Logger logger, String firstLine, app.net.callbacks.Headers headers,
            String body, String prefix) {
        if (logger.isDebugEnabled()) {
            // The message is built only when debug is on, with the body cut by toLoggable.
            logger.debug(prefix + firstLine + "\n" + headers + (body == null ? "" : "\n" + toLoggable(body)));
        }
    }

    // Licence and premium checks of the home screen (screens: app/welviza/{HomePresenter,WelviZaScreen},
    // SimpleWelviZaActivity call them). They read the licence state that agent.license.ProductManager
    // and the billing providers store in the preferences, and the store billing of the configuration.

    /** Whether a store billing method is configured (global supportedBillingMethods not empty). */
    public static boolean isBillingSupported() {
        // A null or empty method map means no store billing; both premium checks below follow it.
        java.util.Map<String, String> methods =
                com.velledex.common.config.MoboConfigInstance.get().getGlobal().getSupportedBillingMethods();
        return methods != null && !methods.isEmpty();
    }

    /** Whether the home screen has a premium section at all: only with store billing. */
    public static boolean isPremiumEnabled() {
        return isBillingSupported();
    }

    /** Whether premium can be bought here: only with store billing. */
    public static boolean isPremiumAvailable() {
        return isBillingSupported();
    }

    /** Whether a paid licence is active (PrefKey.LICENSE_ACTIVE, written by ProductManager). */
    public static boolean isPremiumActive(app.prefs.PreferencesApi settings) {
        return settings.getBoolean(app.prefs.PrefKey.LICENSE_ACTIVE);
    }

    /** Whether a premium licence covers every feature: the same active licence. */
    public static boolean hasPremiumLicense(app.prefs.PreferencesApi settings) {
        return isPremiumActive(settings);
    }

    /** Whether the feature needs no licence: it is one of the billing configuration's free features. */
    public static boolean hasFeatureLicense(app.prefs.PreferencesApi settings, app.prefs.FeatureType featureType) {
        return getFreeFeatures().contains(featureType);
    }

    /** Whether the premium offer is shown: while no paid licence is active. */
    public static boolean canShowPremium(app.prefs.PreferencesApi settings) {
        // Depends only on the licence, not on whether billing is supported.
        return !isPremiumActive(settings);
    }

    /** Whether a licence was cancelled, so the offer reads "resubscribe" (PrefKey.CANCELLED_LICENSES). */
    public static boolean shouldResubscribe(app.prefs.PreferencesApi settings) {
        java.util.Set<String> cancelled = settings.getStringSet(app.prefs.PrefKey.CANCELLED_LICENSES);
        // A null set counts the same as an empty one.
        return cancelled != null && !cancelled.isEmpty();
    }

    /** The features that need no licence (billing configuration freeFeatures); unknown names are skipped. */
    public static java.util.ArrayList<app.prefs.FeatureType> getFreeFeatures() {
        java.util.ArrayList<app.prefs.FeatureType> free = new java.util.ArrayList<>();
        com.velledex.common.config.BillingConfig billing =
                com.velledex.common.config.MoboConfigInstance.get().getGlobal().getBillingConfig();
        // With no billing configuration or no freeFeatures list, every feature needs a licence.
        if (billing == null || billing.getFreeFeatures() == null) {
            return free;
        }
        // Configuration order is kept; a name listed twice appears twice.
        for (String name : billing.getFreeFeatures()) {
            try {
                free.add(app.prefs.FeatureType.fromName(name));
            } catch (Exception e) {
                // a name that is no feature is left out
            }
        }
        return free;
    }

    // Checks the engine's services and setup wizard make (BaseVpnCacheService, SoftwareUpdateManager,
    // VpnSetupWizardActivity), put in terms of the licence and feature checks above.

    /**
     * Whether a licence is in force for the feature: a paid licence covers every feature, and a
     * free feature needs none. With no feature given, only a paid licence counts.
     */
    public static boolean hasActiveLicense(app.prefs.PreferencesApi settings, app.prefs.FeatureType featureType) {
        // A paid licence short-circuits, so the configuration is only read when none is active.
        return isPremiumActive(settings)
                || (featureType != null && hasFeatureLicense(settings, featureType));
    }

    /** The same check as {@link #hasActiveLicense}, under the name the VPN service uses. */
    public static boolean isLicensed(app.prefs.PreferencesApi settings, app.prefs.FeatureType featureType) {
        return hasActiveLicense(settings, featureType);
    }

    /** Whether this is a test (debug) build as the preferences say: debug mode on. */
    public static boolean isTestBuild(app.prefs.PreferencesApi settings) {
        return settings.isDebugMode();
    }

    /**
     * Whether the feature is allowed and switched on: secure Wi-Fi, data saver and bonding as
     * ProxyController and the checks above decide; the home screen always is.
     */
    public static boolean isFeatureEnabled(app.prefs.PreferencesApi settings, app.prefs.FeatureType featureType) {
        // A null featureType throws NullPointerException here. Every type not listed below counts
        // as enabled.
        switch (featureType) {
            case SECUREWIFI:
                return app.di.ProxyController.isSecureWifiAllowed(settings);
            case OPTIMIZE:
                return app.di.ProxyController.isDataSaverAllowed(settings);
            case SAFEWEB:
                return isSafeWebEnabled(settings);
            case BONDING:
                return isLanriLixEnabled(settings);
            default:
                return true;
        }
    }

    // When CaptivePortalCheckTaskService runs its check (any one of the three suffices).

    /** With the master switch on, a Wi-Fi feature (secure Wi-Fi, load balancing/bonding) is active. */
    public static boolean isCaptivePortalCheckEnabled(app.prefs.PreferencesApi settings, app.di.ProxyController features) {
        // The master switch must be on; then either Wi-Fi feature is enough.
        return settings.getBoolean(app.prefs.PrefKey.ENABLED)
                && (features.isSecureWifiActive() || features.isLoadBalancingActive());
    }

    /** Safe web runs on safe DNS, which the check's result re-arms after a portal. */
    public static boolean isCaptivePortalCheckAllowed(app.prefs.PreferencesApi settings, app.di.ProxyController features) {
        // Needs blocking active and the safe-DNS switch on; the master switch is not read here.
        return features.isBlockingActive() && settings.getBoolean(app.prefs.PrefKey.DNS_USE_SAFE_DNS);
    }

    /** DCP polling is on (SoftwareUpdateManager.setDcpPollingEnabled): checks run whatever the features. */
    public static boolean isCaptivePortalCheckForced(app.prefs.PreferencesApi settings) {
        return settings.getBoolean(app.prefs.PrefKey.DCP_POLLING_ENABLED);
    }

    /**
     * The local proxy's test ("MarcoPolo"): a request carrying the X-mobo-proxy header is answered
     * by the proxy itself with 200 and "X-mobo-proxy: POLO" (ClientConnection.PROXY_OK_RESPONSE).
     * Callers set this header on the test request before connecting.
     */
    public static void markProxyTest(java.net.HttpURLConnection connection) {
        // The value sent is "MARCO"; the test only reads the header of the answer.
        connection.setRequestProperty(app.net.callbacks.Headers.HeaderName.MOBO_PROXY_VALIDATE.headerName, "MARCO");
    }

    /** Whether the answer came from the local proxy: its X-mobo-proxy header says POLO. */
    public static boolean isResponseValid(java.net.HttpURLConnection connection) {
        // Compared ignoring case. A missing header is null, which gives false, so an answer that
        // did not pass through the proxy fails the test.
        return "POLO".equalsIgnoreCase(
                connection.getHeaderField(app.net.callbacks.Headers.HeaderName.MOBO_PROXY_VALIDATE.headerName));
    }

    /** The same check as {@link #isResponseValid}, under the name the VPN service's test uses. */
    public static boolean isValidResponse(java.net.HttpURLConnection connection) {
        return isResponseValid(connection);
    }
}
