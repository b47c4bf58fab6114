/*
 * Holds a millisecond epoch timestamp; toString renders it as a java.util.Date under the label
 * id=.
 */
package app.cache.stats2;

import app.util.FormatHelper;

import java.util.Date;

// msec epoch
public class TimestampedId {
    public long timestamp;  // in ms

    @Override
    public String toString() {
        return FormatHelper.builder("id=").append(new Date(timestamp).toString())
                .toString();
    }
}
