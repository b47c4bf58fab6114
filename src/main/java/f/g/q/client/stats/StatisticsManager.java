/*
 * Times keyed statistics and gathers finished records into buckets for later draining.
 * startStatistic opens a record under the key's class key. endStatistic closes it, moves it into
 * the bucket named by the starting key's unique key and, for every key type except UrlStatKey,
 * frees the class key. drainBuckets hands all buckets to the caller and empties the pending map.
 * Both maps are static and shared by every instance, and each is touched only inside a lock on
 * itself.
 */
package f.g.q.client.stats;

import com.velledex.agent.messaging.model.ConnectionType;

import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import account.store.Account2;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public abstract class StatisticsManager {
    public final static Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(StatisticsManager.class.getSimpleName());
    public static Map<String, StatBucket> pendingBuckets = new HashMap<>();
    public static final Map<String, StatRecord> startedRecords = new HashMap<>();

    /**
     * Copying and clearing happen under one lock, so a bucket added at the same time lands in
     * exactly one drain, this one or the next.
     */
    public Map<String, StatBucket> drainBuckets() {
        HashMap<String, StatBucket>
                returnValues = new HashMap<>();
        synchronized (pendingBuckets) {
            for (String key : pendingBuckets.keySet()) {
                returnValues.put(key, pendingBuckets.get(key));
            }
            pendingBuckets.clear();
        }
        return returnValues;
    }

    public StatEntry createStatEntry(Account2 account, Boolean online, Boolean cached,
                              String label, String category, String segment,
                              ConnectionType connectionType) {
        // The entry's responseCode and key are taken from account.accountId and account.url, and
        // host comes from the account label.
        StatEntry entry = new StatEntry(account.accountId, account.url, connectionType);
        try {
            entry.obfuscatedUrl = account.getAppType();
        } catch (WrappedException e) {
            // left unset
        }
        entry.host = account.getLabel();
        // A null argument leaves the matching field null.
        if (online != null) {
            entry.online = online;
        }
        if (cached != null) {
            entry.cached = cached;
        }
        if (label != null) {

            entry.label = label;
        }
        if (category != null) {
            entry.category = category;
        }
        if (segment != null) {

            entry.segment = segment;
        }
        return entry;
    }


    public void endStatistic(final StatKey key, final String contentLengthKey,
                             final String contentLengthValue, final StatEntry entry,
                             final Long timestamp) {

        // Exactly one extras pair is stored, and TrafficCounters reads the first extras value as a
        // byte count.
        HashMap<String, String> extraMap = new HashMap<>();
        extraMap.put(contentLengthKey, contentLengthValue);

        LOGGER.trace("endStatistic for new key: " + key.getClassKey());
        final StatRecord record;
        // The record is read under the lock but updated outside it; the lock is taken again for
        // the removal.
        synchronized (startedRecords) {
            record = startedRecords.get(key.getClassKey());
        }

        if (record != null) {
            // A null timestamp means the current time.
            record.endTime = timestamp == null ? System.currentTimeMillis() : timestamp;
            record.extras = extraMap;

            synchronized (startedRecords) {
                // UrlStatKey records stay open, so each later end for the same url updates and
                // re-adds this same record object.
                if (!(key instanceof UrlStatKey)) {
                    startedRecords.remove(key.getClassKey());
                }
            }

            synchronized (pendingBuckets) {
                // The bucket is chosen by the key the record was started with, not the one passed
                // here; the two share a class key.
                StatKey statKey = record.key;
                StatBucket stats = pendingBuckets.get(statKey.getUniqueKey());
                if (stats == null) {
                    stats = new StatBucket();
                    stats.key = statKey;
                    pendingBuckets.put(statKey.getUniqueKey(), stats);
                } else {
                    // Puts the same bucket back under the same key, which leaves the map
                    // unchanged.
                    if (key instanceof UrlStatKey) {
                        pendingBuckets.put(statKey.getUniqueKey(), stats);
                    }
                }

                // The trim happens before the add, so a bucket of 21 drops its oldest record and
                // returns to 21; a bucket never holds more than 21 records.
                if (stats.records.size() > 20) {
                    stats.records.removeLast();
                }
                stats.records.addFirst(record);
            }
        } else {
            // Ending a key that was never started, or was already ended and freed, only logs an
            // error.
            LOGGER.error("endStatistic for key: " + key.getClassKey() + ", was never started.");
        }
    }


    /**
     * The first start wins: a second start for the same class key keeps the original startTime
     * until endStatistic removes the record.
     */
    public void startStatistic(final StatKey key) {
        synchronized (startedRecords) {
            final StatRecord existingRecord = startedRecords.get(key.getClassKey());
            if (existingRecord == null) {
                final StatRecord newRecord = new StatRecord();
                newRecord.key = key;
                newRecord.startTime = System.currentTimeMillis();
                startedRecords.put(key.getClassKey(), newRecord);
                LOGGER.trace("startStatistic for new key: " + key.getClassKey());
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("startStatistic already called ignoring for key: " + key.getClassKey());
                }
            }
        }
    }
}
