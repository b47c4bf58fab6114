package app.cache.usage;

/**
 * Reports how much of the server-side data quota is left.
 */
public interface QuotaTracker {
    long getServerQuotaRemaining();
}
