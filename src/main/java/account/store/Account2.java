/*
 * Holds one account's settings as a mutable, serializable record keyed by an integer id. The id is
 * either supplied or drawn at random by the no-arg constructor. Equality and hash code rest on
 * that id. Several getters throw WrappedException instead of returning null or empty values, and
 * callers such as getDisplayName catch it to choose a fallback. The host pattern list and the
 * traffic counters are built lazily under the instance lock. setHostAliases drops the cached list
 * so that the next getHostList rebuilds it from the new aliases.
 */
package account.store;

import com.velledex.agent.messaging.model.SyncSchedule;
import com.velledex.agent.messaging.model.TimeOfDay;

import f.g.q.j.session.Session;
import f.g.q.client.stats.TrafficCounters;
import app.cache.error.WrappedException;
import app.account.store.AccountType;
import net.jalvovia.util.HostPattern;
import net.jalvovia.util.UrlUtils;
import app.util.StringUtils;
import app.util.FormatHelper;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class Account2 extends Session implements Serializable, Cloneable {
    public enum TestType {
        TCP, HTTP;

        /**
         * Compares against the constant names case-insensitively, so "http" gives HTTP. Any other
         * text throws WrappedException, and a null src throws NullPointerException at the first
         * comparison.
         */
        public static TestType fromString(String src) throws WrappedException {
            if (src.equalsIgnoreCase(TCP.toString())) {
                return TCP;
            } else if (src.equalsIgnoreCase(HTTP.toString())) {
                return HTTP;
            }

            throw new WrappedException(FormatHelper.concat("Unknown test type: ",
                    src));
        }
    }

    private static final TimeOfDay DEFAULT_DAILY = TimeOfDay.from24HourClock(17, 0);
    private static final TimeOfDay DEFAULT_WEEKLY = TimeOfDay.from24HourClock(17, 0);
    private static final SyncSchedule.Interval DEFAULT_INTERVAL = SyncSchedule.Interval.HOURLY;
    private static final SyncSchedule.StartType DEFAULT_START_TYPE = SyncSchedule.StartType.RELATIVE;
    private static final SyncSchedule.SyncMode DEFAULT_SYNC_MODE = SyncSchedule.SyncMode.ALL;

    public final int accountId;

    @Deprecated public String name;

    public String url;
    @Deprecated public String label;
    @Deprecated public Integer port;
    @Deprecated public String originalUrl;
    @Deprecated public boolean validateCerts;
    public boolean enabled = true;
    @Deprecated public String[] hostAliases;
    @Deprecated public boolean compressResponses = true;
    @Deprecated public boolean followRedirects = true;
    public int cacheMax = 500;
    @Deprecated public int syncDepth = 2;
    @Deprecated public boolean autoBase;
    @Deprecated public boolean allowRoaming = true;
    @Deprecated public TestType testType = TestType.HTTP;
    @Deprecated public boolean useDefaultTestSettings = true;
    @Deprecated public int testInterval = 10;
    /**
     * Integer.MIN_VALUE marks that no timeout is set; copyAccountSettings checks for it and then
     * keeps the target's own value.
     */
    @Deprecated public int testTimeout = Integer.MIN_VALUE;
    public String appType;
    /** Apps can be forced to a specific type, regardless of any detect methods */
    public String forcedAppType;
    @Deprecated public String fallbackName;
    /** The account's password as Base64 of its UTF-8 bytes; set when the user changes it. */
    public String certificate;
    /**
     * Transient, so after deserialization it is null until getHostList rebuilds it from
     * hostAliases.
     */
    @Deprecated public transient List<HostPattern> hostList;
    @Deprecated public String[] hostAliasBackup;
    @Deprecated public boolean verifyHostname = true;
    @Deprecated public boolean retryOnFailure = true;
    @Deprecated public boolean showNotifications = true;
    @Deprecated public boolean autoRefresh = true;
    @Deprecated public boolean cacheResponses = true;
    @Deprecated public TrafficCounters legacyDataStore;
    public TrafficCounters dataStore;
    @Deprecated public boolean localOnly;
    @Deprecated public boolean legacyCaching;
    @Deprecated public boolean legacyCompression;
    @Deprecated public boolean legacyTls;
    @Deprecated public byte[] legacyData;
    public long cacheSize;

    public long siteConfigOid;
    public long serverOid;

    public boolean isTemplate;
    public boolean urlRegex;

    public Integer templateUid;

    public Boolean mmcConfirmed;

    /** URL to the MMC config for this account */
    public String siteConfigUrl;

    /** Enables the username-based caching strategy */
    @Deprecated public boolean usernameInLookupKey = true;

    public Account2(final int uid) {
        accountId = uid;
    }

    /**
     * Draws UUID hash codes until one is non-negative and above the highest AccountType ordinal.
     * Ordinals start at 0, so with three constants any value of 3 or more is accepted.
     */
    public Account2() {
        int uid;
        AccountType[] reserved;

        do {
            uid = UUID.randomUUID().hashCode();
            reserved = AccountType.values();
            // Always positive, always outside the built-in UIDs
        } while ((uid >= reserved[0].ordinal() && uid <= reserved[reserved.length - 1].ordinal()) || uid < 0);

        accountId = uid;
    }

    /**
     * With both flags true the string is stored exactly as given. Otherwise it goes through
     * UrlUtils.normalizeUrl, and anything thrown there propagates before any field changes.
     */
    public final void setUrl(final boolean fromDataMan, final boolean trustedSource, final String url)
            throws MalformedURLException {
        if (fromDataMan && trustedSource) {
            this.url = url;
        } else {
            final URL fixed = UrlUtils.normalizeUrl(url);
            final String lastUrl = this.url;

            // Only a real change replaces the URL and clears fallbackName. Setting the same
            // normalized URL again leaves fallbackName intact, so getDisplayName keeps its prefix.
            if (lastUrl == null || !lastUrl.equals(fixed.toString())) {
                this.url = fixed.toString();
                // Clear this out every time URL is changed
                fallbackName = null;
            }
        }
    }

    public final String getUrl() {
        return url;
    }

    public String getAppType() throws WrappedException {
        if (appType == null) {
            throw new WrappedException("App type not set");
        }
        return appType;
    }

    public final int getCacheMax() {
        return cacheMax;
    }

    /**
     * After super.clone, the copy gets its own clone of the hostAliasBackup array, and its handle
     * is set to this instance's handle. A CloneNotSupportedException from the base class becomes
     * UnsupportedOperationException.
     */
    @Override
    public Object clone() {
        try {
            final Account2 cloned = (Account2) super.clone();

            cloned.hostAliasBackup = hostAliasBackup != null ? hostAliasBackup.clone() : null;
            cloned.handle = handle;
            return cloned;
        } catch (final CloneNotSupportedException e) {
            throw new UnsupportedOperationException("Base class is not cloneable", e);
        }
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public String getDisplayName() {
        String displayName;

        try {
            displayName = getName();
        } catch (final WrappedException e) {
            String prefix;

            try {
                prefix = getFallbackName();
            } catch (final WrappedException e1) {
                prefix = "";
            }

            displayName = FormatHelper.newBuilder(prefix.length() > 0 ?
                    FormatHelper.concat(prefix, " - ") : prefix)
                    .append(url)
                    .toString();
        }

        return displayName;
    }

    @Override
    public boolean equals(final Object other) {
        // Two accounts with the same accountId are equal whatever their other fields hold, which
        // agrees with hashCode returning the id.
        if (other instanceof Account2 && ((Account2)other).accountId == accountId) {
            return true;
        } else {
            return super.equals(other);
        }
    }

    @Deprecated public String[] getHostAliases() {
        return hostAliases != null ? hostAliases : new String[0];
    }

    @Deprecated public String getName() throws WrappedException {
        if (name == null || name.length() == 0) {
            throw new WrappedException("No name is set");
        }
        return name;
    }

    /**
     * Built once from hostAliases and then cached. Assigning hostAliases directly, rather than
     * through setHostAliases, is not reflected until the cache is cleared.
     */
    @Deprecated public synchronized List<HostPattern> getHostList() {
        if (hostList == null) {
            hostList = new LinkedList<HostPattern>();

            if (hostAliases != null) {
                for (final String hostAlias : hostAliases) {
                    hostList.add(new HostPattern(hostAlias));
                }
            }
        }

        return hostList;
    }

    @Override public int hashCode() {
        return accountId;
    }

    /**
     * Created on first use with this account's id and then kept. The method is synchronized, so
     * concurrent first calls share one instance.
     */
    public synchronized TrafficCounters getDataStore() {
        if (dataStore == null) {
            dataStore = new TrafficCounters(accountId);
        }
        return dataStore;
    }

    @Deprecated public synchronized TrafficCounters getLegacyDataStore() {
        if (legacyDataStore == null) {
            legacyDataStore = new TrafficCounters(accountId);
        }
        return legacyDataStore;
    }

    public int getTemplateUid() throws WrappedException {
        if (templateUid == null) {
            throw new WrappedException(FormatHelper
                    .newBuilder("No associated template UID for acct UID=").append(accountId).toString());
        }
        return templateUid;
    }

    public int getAccountId() {
        return accountId;
    }

    @Deprecated public final String getLabel() {
        return label != null ? label : "";
    }

    public final Boolean getEnabled() {
        return enabled;
    }

    /**
     * True when localOnly is set or when StringUtils.isBlank reports the label as blank.
     */
    @Deprecated public boolean isLocal() {
        return localOnly || StringUtils.isBlank(label);
    }

    private String getFallbackName() throws WrappedException {
        if (fallbackName == null) {
            throw new WrappedException("No name defined");
        }
        return fallbackName;
    }

    /**
     * Keeps the smaller of the two limits, so 500 and 200 give 200. The current cacheMax takes no
     * part in the comparison.
     */
    public final void limitCacheMax(final int defaultMax, final int globalMax) {
        this.cacheMax = Math.min(defaultMax, globalMax);
    }

    @Override
    public String toString() {
        if (label != null && label.length() > 0) {
            return label + "@" + url;
        } else {
            return url;
        }
    }

    public void setCacheSize(final long cacheSize) {
        this.cacheSize = cacheSize;
    }

    /**
     * Takes a boxed Boolean but stores a primitive, so passing null throws NullPointerException on
     * unboxing.
     */
    public final void setEnabled(final Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Clearing hostList first makes the next getHostList rebuild from the new aliases. Both
     * methods hold the instance lock.
     */
    @Deprecated public synchronized void setHostAliases(final String[] aliases) {
        hostList = null;
        this.hostAliases = aliases;
    }

    public void setMmcConfirmed(final boolean mmcConfirmed) {
        this.mmcConfirmed = mmcConfirmed;
    }

    /**
     * Setting either oid also marks mmcConfirmed true. A later setMmcConfirmed call is needed to
     * store any other value.
     */
    public void setServerOid(final long serverId) {
        this.mmcConfirmed = true;
        this.serverOid = serverId;
    }

    public void setSiteConfigOid(final long configId) {
        this.mmcConfirmed = true;
        this.siteConfigOid = configId;
    }
}
