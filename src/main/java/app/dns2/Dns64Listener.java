/*
 * Turns replies to DNS64 discovery queries into network prefixes. Each AAAA answer is matched
 * against the well-known IPv4 addresses to derive a prefix, which is added to the prefixes set
 * passed in. That set and the pending counter come from the constructor, so several listeners can
 * share them. Every reply or exception counts the counter down. A call that leaves it at zero or
 * below marks the handler discovered, replaces its networkPrefixes under that set's lock, and
 * reports the collected set to the host. A reply with answers also schedules a PrefixRefreshTask,
 * which restarts discovery.
 */
package app.dns2;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.cache.error.WrappedException;
import app.prefs.TaskScheduler;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverListener;
import org.xbill.DNS.Section;

public class Dns64Listener implements ResolverListener {
    public final Dns64Handler owner;
    public final String domain;
    public final Set<Inet6Address> prefixes;
    public final DnsHost host;
    public final AtomicInteger pending;

    public Dns64Listener(Dns64Handler owner, String domain, Set<Inet6Address> prefixes, DnsHost host, AtomicInteger pending) {
        this.owner = owner;
        this.domain = domain;
        this.prefixes = prefixes;
        this.host = host;
        this.pending = pending;
    }

    public final void onQueryFinished() {
        // Exactly one decrement per finished query. For example, with pending starting at 2, the
        // first reply only counts down and the second publishes.
        int refresh = pending.decrementAndGet();
        if (refresh <= 0) {
            // The clear and addAll run under networkPrefixes' own lock, so code locking that set
            // never sees it empty between the two steps.
            synchronized (owner.networkPrefixes) {
                owner.discoveryState = Dns64Handler.DiscoveryState.DISCOVERED;
                owner.networkPrefixes.clear();
                owner.networkPrefixes.addAll(prefixes);
            }
            host.onDns64PrefixesDiscovered(prefixes);
            Dns64Handler.LOG.warn("DNS64: new network prefixes: {}", prefixes);
        }
    }

    @Override
    public void handleException(Object id, Exception e) {
        Dns64Handler.LOG.warn("DNS64: id={} exception", id, e);
        // A failed query still counts as finished; otherwise the counter could never reach zero
        // and nothing would be published.
        onQueryFinished();
    }

    @Override
    public void receiveMessage(Object id, Message m) {
        try {
            Record[] rec = m.getSectionArray(Section.ANSWER);
            if (rec.length > 0) {
                long ttl = 0;
                for (Record r : rec) {
                    Dns64Handler.LOG.warn("DNS64: {} discovered {}", domain, r);
                    if (r instanceof AAAARecord) {
                        AAAARecord AAAA = (AAAARecord) r;
                        byte[] raw = AAAA.getAddress().getAddress();
                        // Overwritten by each AAAA record, so the refresh delay uses the last AAAA
                        // record's TTL. It stays 0 if the answers hold no AAAA record.
                        ttl = AAAA.getTTL();
                        // The first well-known address that yields a prefix wins and ends the
                        // loop; a failing one is logged and the next is tried.
                        for (Inet4Address prefixSource : Dns64Handler.WKN_ADDRESSES) {
                            try {
                                Inet6Address networkPrefix = Dns64Handler.networkPrefixOf((Inet6Address)Inet6Address.getByAddress(raw), prefixSource);
                                prefixes.add(networkPrefix);
                                Dns64Handler.LOG.warn("DNS64: added prefix {}", networkPrefix);
                                break;
                            } catch (UnknownHostException e) {
                                Dns64Handler.LOG.warn("DNS64: Invalid address returned" + e.getMessage());
                            } catch (WrappedException e) {
                                Dns64Handler.LOG.warn("DNS64: not an IPv6 prefix " + e.getMessage());
                            }
                        }
                    }
                }
                // Refreshes 10 seconds early when possible. A TTL of 300 gives 290000 ms, a TTL of
                // 8 gives 8000 ms, and a TTL of 0 gives 0, an immediate refresh.
                long refreshDelay = ((ttl > 10) ? (ttl - 10) : ttl) * 1000L;
                Dns64Handler.LOG.warn("DNS64: scheduling network prefix refresh in {} MS", refreshDelay);
                // Scheduled whenever the answer section is non-empty, even if no prefix was
                // derived.
                TaskScheduler.INSTANCE.scheduleTask(new PrefixRefreshTask(owner, host), refreshDelay, 0L);
            } else {
                Dns64Handler.LOG.warn("DNS64: {} returned no records rcode={}", domain, m.getRcode());
            }
        } finally {
            // Runs in finally so the counter is decremented even when handling the reply throws.
            onQueryFinished();
        }
    }
}
