/*
 * Decides which app uids are inspected for blocked traffic. The app's own uid never is, and other
 * uids are either limited to the stored set (whitelist) or excluded by it. updateUids replaces all
 * three settings together under the same lock that isCandidate reads them under.
 */
package f.g.m.v4.blocked;

import app.logging.LoggerProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class UidFilter implements UidFilterControl {
    public final static Logger logger =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(UidFilter.class.getSimpleName());

    public final Object       lock = new Object();
    public final Set<Integer> uids = new HashSet<Integer>();

    /**
     * Stays -1 until updateUids sets it. With the default empty set and whitelist false, every uid
     * except -1 is a candidate.
     */
    public int     selfUid   = -1;
    public boolean whitelist = false;

    @Override
    public boolean isCandidate(int uid) {
        final boolean candidate;
        synchronized (lock) {
            if (uid == selfUid) {
                candidate = false;
            } else if (whitelist) {
                candidate = uids.contains(uid);
            } else {
                candidate = !uids.contains(uid);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("isCandidate=" + candidate + " uid=" + uid);
        }
        return candidate;
    }

    @Override
    public void updateUids(Set<Integer> uids, int selfUid, boolean whitelist) {
        synchronized (lock) {
            this.whitelist = whitelist;
            // The elements are copied, so later changes to the caller's set do not affect
            // filtering.
            this.uids.clear();
            this.uids.addAll(uids);
            this.selfUid = selfUid;
        }

        logger.warn("Notification filter: whitelist=" + whitelist +
                    " selfUid=" + selfUid +
                    " uids=" + Arrays.toString(uids.toArray(new Integer[0])));
    }

}
