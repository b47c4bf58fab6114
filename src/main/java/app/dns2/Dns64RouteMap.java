/*
 * Extends PendingQueries so that one local query id can own several remote ids, one for each query
 * sent on its behalf. Every access holds the parent's lock, which lets the handler check for
 * sibling queries and retire them together.
 */
package app.dns2;

import app.net.dns.heartbeat.PendingQueries;
import net.ixvevel.codec.IpHeaderParser;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dns64RouteMap extends PendingQueries {
	// Remote query ids sent for each local query id
	public Map<Integer, List<Integer>> remoteIdsByLocal =
		new HashMap<>();

	@Override
	public PendingQuery register(
			int localId, InetSocketAddress dst,
			InetSocketAddress src, boolean isTcp,
			IpHeaderParser request) {
		synchronized (lock) {
			PendingQuery q =
					super.register(localId, dst, src, isTcp, request);
			List<Integer> remoteIds =
					remoteIdsByLocal.get(localId);
			if (remoteIds == null) {
				remoteIds = new ArrayList<>();
			}
			// Each registration appends its new remote id, so the paired A query and original
			// query share one list.
			remoteIds.add(q.queryId);
			remoteIdsByLocal.put(localId, remoteIds);

			log.debug("DNS64RouteMap: {}", remoteIdsByLocal);
			return q;
		}
	}

	@Override
	public PendingQuery remove(int remoteId) {
		synchronized (lock) {
			PendingQuery q = super.remove(remoteId);
			if (q != null) {
				List<Integer> remoteIds =
						remoteIdsByLocal.get(q.routeId);
				log.debug("DNS64RouteMap: localid={}/remoteIds={}",
						q.routeId, remoteIds);
				if (remoteIds != null) {
					int index = remoteIds.indexOf(remoteId);
					remoteIds.remove(index);
				}
			}
			return q;
		}
	}

	public boolean hasPending(int localId) {
		synchronized (lock) {
			List<Integer> remoteIds =
					remoteIdsByLocal.get(localId);
			// The result is true while another remote id of the local query is still unanswered.
			if (remoteIds != null && !remoteIds.isEmpty()) {
				log.info("DNS64RouteMap: still pending localid={}/remoteIds={}",
						localId, remoteIds);
				return true;
			}
		}
		return false;
	}

	public List<Integer> removeRemoteIds(int localId) {
		synchronized (lock) {
			// The list is detached before the loop, so each nested remove clears only the parent
			// entry; the reentrant lock permits those calls.
			List<Integer> remoteIds = remoteIdsByLocal.remove(localId);
			if (remoteIds != null) {
				for (int l : remoteIds) {
					this.remove(l);
				}
			}
			return remoteIds;
		}
	}
}
