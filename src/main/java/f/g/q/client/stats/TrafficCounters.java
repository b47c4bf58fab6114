package f.g.q.client.stats;

import com.velledex.agent.messaging.model.ConnectionType;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TrafficCounters implements Serializable, Cloneable {

    /**
     * Byte totals are parsed from each record's first extras value.
     */
    public long totalBytes;
    public long cachedBytes;
    public long streamedBytes;

    public long wifiBytes;
    public long wifiCachedBytes;
    public long cellularBytes;
    public long cellularCachedBytes;
    public long otherBytes;
    public long otherCachedBytes;

    /**
     * Each HandleKey record adds one to these counts; the streamed counts take records whose entry
     * is not online.
     */
    public long totalCount;
    public long cachedCount;
    public long streamedCount;

    public long cellularCount;
    public long cellularCachedCount;
    public long cellularStreamedCount;

    public long wifiCount;
    public long wifiCachedCount;
    public long wifiStreamedCount;

    public long otherCount;
    public long otherCachedCount;
    public long otherStreamedCount;


    //duration
    public long totalDuration;
    /**
     * Sums the capped durations of records whose entry is not cached.
     */
    public long uncachedDuration;

    public long cellularDuration;
    public long cellularUncachedDuration;

    public long wifiDuration;
    public long wifiUncachedDuration;

    public long otherDuration;
    public long otherUncachedDuration;

    /**
     * Filled only from DefaultKey buckets, one record per call.
     */
    public long defaultCount;
    public long defaultCachedCount;
    public long defaultStreamedCount;
    public long defaultDuration;

    /**
     * Five minutes, or 300000 ms; a longer record contributes exactly this much.
     */
    public static final long MAX_DURATION_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /**
     * The int argument is ignored, and every field starts at zero, as with the no-argument
     * constructor.
     */
    public TrafficCounters(int i) {
    }

    public void resetFields() {
        // Reflection reaches every declared field. Each non-static, non-final field is set from a
        // boxed Integer 0, which reflection widens for these long fields.
        for (java.lang.reflect.Field field : TrafficCounters.class.getDeclaredFields()) {
            try {
                field.setAccessible(true);
                /*
                * to avoid setting value for static/final variables
                * */
                if ((field.getModifiers() & Modifier.FINAL) != 0
                        || (field.getModifiers() & Modifier.STATIC) != 0) {
                    continue;
                }
                field.set(this, 0);
            } catch (IllegalAccessException e) {
            }
        }
    }

    public void recordStats(final StatBucket bucket) {
        StatEntry entry = bucket.key.entry;
        if (bucket.key instanceof DefaultKey) {
            // Only the first record counts, which is the most recent since buckets fill at the
            // front. Example: start 1000 and end 400000 give 399000 ms, which is cut to 300000.
            long duration = bucket.records.get(0).endTime - bucket.records.get(0).startTime;
            if (duration > MAX_DURATION_MILLIS) {
                duration = MAX_DURATION_MILLIS;
            }

            this.defaultDuration += duration;

            // cached and online are unboxed, so both must be set on the entry; a record counts
            // here if either one is true.
            if (entry.cached || entry.online) {
                this.defaultCount += 1;
            }

            if (entry.cached) {
                this.defaultCachedCount += 1;
            }

            // A record that is not online counts as streamed, even when it is cached.
            if (!entry.online) {
                this.defaultStreamedCount += 1;
            }
        } else if (bucket.key instanceof HandleKey) {

            // Each record adds one to the counts, its capped duration and its bytes. A record
            // without its own entry reuses the entry from the previous record, which starts as the
            // bucket key's entry.
            for (StatRecord record : bucket.records) {
                /*
                 * prefer the record's own entry when it has one
                 * */
                entry = record.key == null ? entry : record.key.entry == null ? entry : record.key.entry;

                long duration = (long) (record.endTime - record.startTime);

                if (duration > MAX_DURATION_MILLIS) {
                    duration = MAX_DURATION_MILLIS;
                }

                this.totalDuration += duration;
                // Any connection type other than CELLULAR or WIFI, null included, goes to the
                // other counters.
                if (entry.connectionType == ConnectionType.CELLULAR) {
                    this.cellularDuration += duration;
                } else if (entry.connectionType == ConnectionType.WIFI) {
                    this.wifiDuration += duration;
                } else {
                    this.otherDuration += duration;
                }

                this.totalCount += 1;
                if (entry.connectionType == ConnectionType.CELLULAR) {
                    this.cellularCount += 1;
                } else if (entry.connectionType == ConnectionType.WIFI) {
                    this.wifiCount += 1;
                } else {
                    this.otherCount += 1;
                }

                // Cached records add to the cached counts, and only uncached records add to the
                // uncached durations.
                if (entry.cached) {
                    this.cachedCount += 1;
                    if (entry.connectionType == ConnectionType.CELLULAR) {
                        this.cellularCachedCount += 1;
                    } else if (entry.connectionType == ConnectionType.WIFI) {
                        this.wifiCachedCount += 1;
                    } else {
                        this.otherCachedCount += 1;
                    }
                } else {
                    this.uncachedDuration += duration;
                    if (entry.connectionType == ConnectionType.CELLULAR) {
                        this.cellularUncachedDuration += duration;
                    } else if (entry.connectionType == ConnectionType.WIFI) {
                        this.wifiUncachedDuration += duration;
                    } else {
                        this.otherUncachedDuration += duration;
                    }

                }

                if (!entry.online) {
                    this.streamedCount += 1;
                    if (entry.connectionType == ConnectionType.CELLULAR) {
                        this.cellularStreamedCount += 1;
                    } else if (entry.connectionType == ConnectionType.WIFI) {
                        this.wifiStreamedCount += 1;
                    } else {
                        this.otherStreamedCount += 1;
                    }
                }

                // Needs at least one extras pair, which endStatistic always stores; an empty map
                // makes next() throw NoSuchElementException.
                Map.Entry<String, String> mapEntry = record.getExtras().entrySet().iterator().next();
                try {
                    // A value that is not a number skips only the byte totals, since this record's
                    // counts and durations are already added. Example: 2048 on a cached, online
                    // wifi record adds 2048 to totalBytes, wifiBytes, wifiCachedBytes and
                    // cachedBytes.
                    Long bytes = Long.parseLong(mapEntry.getValue());
                    this.totalBytes += bytes;
                    if (entry.connectionType == ConnectionType.CELLULAR) {
                        this.cellularBytes += bytes;
                        if (entry.cached) {
                            this.cellularCachedBytes += bytes;
                        }
                    } else if (entry.connectionType == ConnectionType.WIFI) {
                        this.wifiBytes += bytes;
                        if (entry.cached) {
                            this.wifiCachedBytes += bytes;
                        }
                    } else {
                        this.otherBytes += bytes;
                        if (entry.cached) {
                            this.otherCachedBytes += bytes;
                        }
                    }
                    if (entry.cached) {
                        this.cachedBytes += bytes;
                    }
                    if (!entry.online) {
                        this.streamedBytes += bytes;
                    }

                } catch (NumberFormatException e) {
                    //do nothing
                }
            }
        }
    }

    @Override
    public Object clone() {
        try {
            // A field-by-field copy; every instance field is a primitive long, so the copy does
            // not change with this object.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException("Base class is not cloneable", e);
        }
    }

    public TrafficCounters() {
    }
}
