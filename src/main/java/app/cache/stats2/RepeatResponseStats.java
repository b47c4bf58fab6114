/*
 * Per-account totals of repeated response bytes and counts, identified by accountUid alone. equals
 * and hashCode both use only that id, so the totals never affect identity.
 */
package app.cache.stats2;

import app.util.FormatHelper;

public class RepeatResponseStats {
    public int accountUid = 0;
    public long repeatResponseTotalBytes = 0;
    public long repeatResponseTotalCount = 0;

    @Override
    public boolean equals(Object other) {

        if (other instanceof RepeatResponseStats) {
            if (((RepeatResponseStats) other).accountUid == this.accountUid)
                return true;
        }
        // Reached when the ids differ or other is another type. Identity comparison then returns
        // false, because an identical instance would already have matched on accountUid.
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        return this.accountUid;
    }

    @Override
    public String toString() {
        return FormatHelper.builder("acctUid=").append(accountUid)
                .append(", repeatResponseTotalBytes=").append(repeatResponseTotalBytes)
                .append(", repeatResponseTotalCount=").append(repeatResponseTotalCount)
                .toString();
    }
}
