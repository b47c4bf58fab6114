package app.cache.key;

/**
 * The agent's preferences: cache policy and the identity and activity values kept with them.
 */
public class AgentPreferences implements Cloneable {

    /** How cached content is served. */
    public enum CachePolicy {
        NEVER,
        INTELLIGENTLY_FRESH
    }

    /** How freshness of cached content is decided. */
    public enum FreshnessMode {
        NEVER,
        INTELLIGENTLY_FRESH
    }

    /**
     * Both modes start as INTELLIGENTLY_FRESH.
     */
    public CachePolicy cachePolicy = CachePolicy.INTELLIGENTLY_FRESH;
    public FreshnessMode freshnessMode = FreshnessMode.INTELLIGENTLY_FRESH;

    /** The agent's own GUID and its owner's, as the management console handed them out. */
    public String agentGuid = "";
    /**
     * The GUIDs start as empty strings, not null.
     */
    public String ownerGuid = "";
    /** When the agent last tried to post to the console (ms). */
    public long lastPostAttempt;
    public boolean cacheEncrypted;


    /** The GUID the agent's base install was registered under, and the agent's numeric id. */
    public String baseGuid = "";
    public long agentOid;
    /** Days the agent was active, the count last posted, and when the count last changed (ms). */
    public long daysActiveCount;
    public long daysActiveCountLastPosted;
    public long daysActiveUpdateDate;
    /** When the agent last posted to the management console (ms). */
    public long lastMmcPostTime;
    /** True while the agent works without its server (offline mode). */
    public boolean offline;

    /** Whether caching is switched off for the agent. */
    /** Traffic counted for the agent as a whole. */
    public f.g.q.client.stats.TrafficCounters stats = new f.g.q.client.stats.TrafficCounters();
    /**
     * Read through isDisabled; false until set.
     */
    public boolean disabled;
    /** When set, a response's no-cache directive is not honoured as a cache opt-out. */
    public boolean disableCacheOnQuery;

    public boolean isDisabled() {
        return disabled;
    }

    public AgentPreferences() {
    }

    /** Defaults for a new agent; the owner GUID comes from the config when it names one. */
    public AgentPreferences(com.velledex.common.config.GlobalConfig config) {
        // The owner GUID stays empty when there is no config or it names no owner GUID.
        if (config != null && config.getManagementConsoleOwnerGuid() != null) {
            this.ownerGuid = config.getManagementConsoleOwnerGuid();
        }
    }

    @Override
    public AgentPreferences clone() {
        try {
            // Object.clone is shallow, so the clone shares its TrafficCounters instance with the
            // original.
            return (AgentPreferences) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
