/*
 * Filter deciding whether a uid's traffic is inspected, reconfigured as a whole.
 */
package f.g.m.v4.blocked;

import java.util.Set;

public interface UidFilterControl {
    boolean isCandidate(int uid);

    void updateUids(Set<Integer> uids, int selfUid, boolean whitelist);
}
