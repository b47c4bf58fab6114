/*
 * Processes each reply from an upstream resolver and routes it back to the client that asked.
 * Replies shorter than 4 bytes are rejected. For the rest, the 16-bit DNS ID is read, the packet
 * tunnel may replace or drop the payload, and the parsed message is handed to the DNS provider.
 * The pending query is then found by that ID. A fallback reply can trigger a resend over the
 * default network, replies naming a filtered domain are parked for AllowedResponseTask, and
 * anything else gets the client's routeId written back in and is forwarded once. Timing is
 * recorded, and the route entry is removed when both of its legs are stamped.
 */
package app.dns2;

import app.net.dns.heartbeat.PendingQueries;
import app.prefs.Diagnostics;
import com.velledex.agent.messaging.model.ConnectionType;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

/**
 * Handles query replies from all types of upstream DNS resolvers.
 *
 */
public class DnsResponseHandler implements HandlerListener {
    public final DnsManager manager;
    public final ConnectionType connectionType;
    public final DohHandler[] readers;

    public DnsResponseHandler(DnsManager manager, ConnectionType connectionType, DohHandler[] readers) {
        this.manager = manager;
        this.connectionType = connectionType;
        this.readers = readers;
    }

    @Override
    public void handleResponse(DohHandler reader, InetSocketAddress localAddress, InetSocketAddress remoteAddress, ByteBuffer payload, boolean isFallback) throws IOException {
        final DnsManager r = manager;
        final ConnectionType ct = connectionType;
        // Counters are reset for any reply received, before the length check, so even a short
        // packet counts as a response from this reader.
        reader.resetRequestCount();
        reader.resetErrorCount();
        r.addressProvider.onConnectivity(reader.getConnectionType());
        r.registerConnectionType(reader.getConnectionType());
        // Four bytes are the minimum for the absolute getInt(0) below.
        if (payload.remaining() < 4) {
            DnsManager.log.error("Invalid DNS packet: len={}", payload.remaining());
            r.onResponseError(ct, 0);
            return;
        }
        // A one-element array, so onBeforeHandleDns and RequestCallback share the same slot, and
        // the route lookup below reads rid[0] after the tunnel call.
        final int[] rid = new int[1];
        // The DNS ID is the top 16 bits of the first four bytes. In the default big-endian order,
        // bytes 12 34 ab cd give 0x1234abcd >>> 16 = 0x1234. The absolute get leaves the position
        // unchanged.
        rid[0] = payload.getInt(0) >>> 16;
        Message msg = null;
        try {
            // Parsed before the tunnel call, so msg reflects the reply as received even if payload
            // is replaced.
            msg = new Message(payload.slice());
            payload = r.packetTunnel.onBeforeHandleDns(rid, payload, r.dnsProvider);
            // A null from the tunnel drops the reply before any route lookup or bookkeeping.
            if (payload == null) {
                DnsManager.log.debug("DNS64: dropping response");
                return;
            }
            if (r.dnsProvider != null) {
                r.dnsProvider.queryDns(msg, new RequestCallback(r,rid));
            }
        } catch (IOException e) {
            // A parse failure is only logged. Processing continues with whatever payload is
            // current, and a RuntimeException also trips a diagnostics assertion.
            DnsManager.log.warn("DNS: Error parsing response {}", e.getMessage());
        } catch (RuntimeException e) {
            DnsManager.log.error("DNS: Unexpected error parsing response: buflim"+ payload.limit(), e);
            Diagnostics.assertTrue(false);
        }
        // on fallback, resend the query over the default network
        PendingQueries.PendingQuery routeEntry = r.routeTable.lookup(rid[0]);
        if (isFallback && routeEntry != null) {
            boolean retried = false;
            if (routeEntry.packet == null) {
                // freed by another thread
                retried = false;
                DnsManager.log.warn("DNS request freed already: {}/{}", routeEntry.routeId, routeEntry.queryId);
            } else {
                DnsManager.log.info("DNS: resending request lid={} rid={} to default network", routeEntry.routeId, routeEntry.queryId);
                // resend the udp payload over the default network
                ConnectionType targetNetwork = r.network.getConnectionType();
                DohHandler[] targetReaders = null;
                InetAddress[] targetEndpoints = null;
                // The address family comes from the client's original destination. IPv6 prefers
                // the default network's IPv6 servers, then IPv4, and IPv4 does the reverse. If
                // neither list has entries, nothing is resent and the reply is processed normally
                // below.
                boolean isIpv6 = (routeEntry.destination.getAddress() instanceof Inet6Address);
                if (isIpv6) {
                    if (r.networkIpv6[targetNetwork.ordinal()].length > 0) {
                        targetReaders = r.defaultHandlers6[targetNetwork.ordinal()];
                        targetEndpoints = r.networkIpv6[targetNetwork.ordinal()];
                    } else if (r.networkIpv4[targetNetwork.ordinal()].length > 0) {
                        targetReaders = r.defaultHandlers4[targetNetwork.ordinal()];
                        targetEndpoints = r.networkIpv4[targetNetwork.ordinal()];
                    }
                } else {
                    if (r.networkIpv4[targetNetwork.ordinal()].length > 0) {
                        targetReaders = r.defaultHandlers4[targetNetwork.ordinal()];
                        targetEndpoints = r.networkIpv4[targetNetwork.ordinal()];
                    } else if (r.networkIpv6[targetNetwork.ordinal()].length > 0) {
                        targetReaders = r.defaultHandlers6[targetNetwork.ordinal()];
                        targetEndpoints = r.networkIpv6[targetNetwork.ordinal()];
                    }
                }
                if (targetEndpoints != null) {
                    retried = true;
                    // Passes the same route entry, so the resent query's reply maps back to the
                    // same client source.
                    r.sendViaHandler(routeEntry.packet, routeEntry.source, 0, targetNetwork,
                        targetReaders,
                        targetEndpoints,
                            DnsManager.defaultFactory, routeEntry);
                } else {
                    retried = false;
                    DnsManager.log.warn("DNS: could not resend to {}: isIPv6={} network4Addrs={} network6Addrs={}",
                            targetNetwork, isIpv6, Arrays.toString(r.networkIpv4), Arrays.toString(r.networkIpv6));
                }
            }
            if (retried) {
                // the query was resent, drop this response
                return;
            }
        }
        long delay;
        boolean expectedResponse = true;
        String domain = null;

        // Only when filtering is enabled: the first answer name for which isBlocked(domain, true)
        // holds stops the scan and holds back the whole reply. If parsing fails, expectedResponse
        // stays true and the reply is forwarded as usual.
        if (r.blockedDomains.isEnabled()) {
            Message m = null;
            try {
                m = new Message(payload.array());
                Record[] rec = m.getSectionArray(Section.ANSWER);
                if (rec != null) {
                    for (Record record : rec) {
                        domain = record.getName().toString(true);
                        if (r.blockedDomains.isBlocked(domain, true)) {
                            expectedResponse = false;
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                DnsManager.log.warn("Error parsing DNS message", e);
            }
            if (!expectedResponse) {
                Message oldm;
                // Stored under the same onConnected lock that AllowedResponseTask removes it with.
                // A later reply for the same domain replaces the held one, and oldm reports
                // whether one was already waiting.
                synchronized (r.onConnected) {
                    oldm = r.pendingBlockedMessages.put(domain, m);
                }
                // A domain blocked by the user goes to blockDomain. Otherwise only the first held
                // reply for a domain, when oldm is null, calls addHeader; further replies just
                // replace the held message.
                if (r.blockedDomains.isDomainBlocked(domain)) {
                    // the domain is blocked
                    DnsManager.log.warn("User blocked domain: "+domain);
                    r.blockDomain(domain);
                } else {
                    if (oldm == null && r.network != null) {
                        r.network.addHeader(domain, null);
                    }
                }
            }
        }
        if (expectedResponse) {
            if (routeEntry != null) {
                // The upstream ID is replaced with the entry's routeId before the reply goes back
                // to the client.
                PendingQueries.writeQueryId(payload, routeEntry.routeId);
                // True only when neither lastAckTime nor lastSentTime was set before this reply.
                // Only the first reply for an entry reaches the client, and later ones fall to the
                // drop branch.
                boolean isRetry = (routeEntry.lastAckTime == 0) && (routeEntry.lastSentTime == 0);
                // A WiFi reply stamps lastAckTime and measures from lastReplyTime. Any other type
                // stamps lastSentTime and measures from createdTime; for example, createdTime 1000
                // and a reply at 1045 give a delay of 45 ms. Both paths clear packet, so a later
                // fallback finds it freed and does not resend.
                if (ct == ConnectionType.WIFI) {
                    routeEntry.packet = null;
                    routeEntry.lastAckTime = System.currentTimeMillis();
                    delay = routeEntry.lastAckTime - routeEntry.lastReplyTime;
                    r.unusedCounterD = delay;
                    r.lastWifiSent = 0;
                } else {
                    routeEntry.packet = null;
                    routeEntry.lastSentTime = System.currentTimeMillis();
                    delay = routeEntry.lastSentTime - routeEntry.createdTime;
                    r.unusedCounterC = delay;
                    r.lastCellSent = 0;
                }
                if (isRetry) {
                    // Entries marked tcp are never written to the client.
                    if (!routeEntry.tcp) {
                        boolean shouldSnoop = false;
                        boolean delayedTasks = false;
                        // Parsing is needed in two cases. recordManagedIps runs only when
                        // deferPackets is set and managedIpsExpiry is below highAvailableMemory.
                        // refreshStarted alone parses the reply so that a non-NOERROR rcode is
                        // reported through onResponseError.
                        if (r.deferPackets && r.managedIpsExpiry < r.highAvailableMemory) {
                            shouldSnoop = true;
                            delayedTasks = true;
                        }
                        if (r.refreshStarted) {
                            shouldSnoop = true;
                        }

                        Message m = null;
                        int rcode = -1;

                        if (shouldSnoop) {
                            try {
                                m = new Message(payload.array());
                                rcode = m.getHeader().getRcode();
                                if (r.refreshStarted) {
                                    if (rcode != Rcode.NOERROR) {
                                        r.onResponseError(reader.getConnectionType(),rcode);
                                    }
                                }

                                if (delayedTasks) {
                                    r.recordManagedIps(m);
                                }
                            } catch (IOException e) {
                                DnsManager.log.error("Bad DNS response: {}", e.getMessage());
                            }

                        }
                        // Reuses the message parsed for snooping when there is one, so the payload
                        // is parsed at most twice here. When snooping was skipped, rcode stays -1
                        // in the log text.
                        if (DnsManager.log.isDebugEnabled() || (r.settings.isDeveloperMode() && DnsManager.log.isInfoEnabled())) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("payload: ");
                            try {
                                if (m == null) m = new Message(payload.array());
                                Record[] rec = m.getSectionArray(Section.ANSWER);
                                if (rec != null && rec.length > 0) {
                                    for (Record record : rec) {
                                        sb.append(record);
                                    }
                                } else {
                                    sb.append("no answers rcode=");
                                    sb.append(rcode);
                                }
                                rec = m.getSectionArray(Section.AUTHORITY);
                                if (rec != null && rec.length > 0) {
                                    for (Record record : rec) {
                                        sb.append(record);
                                    }
                                }
                            } catch (IOException e) {
                                DnsManager.log.error("Error parsing DNS response: {}", e.getMessage());
                            }
                            if (DnsManager.log.isDebugEnabled()) {
                                DnsManager.log.debug("DNS: {} {}={} time={} lid={} rid={} {}<-{} << {}<-{} bytes={} {}",
                                        reader.getConnectionType(),
                                        reader.getClass().getSimpleName(), reader.getRemoteAddress(),
                                        delay, routeEntry.routeId,
                                        routeEntry.queryId, routeEntry.source, routeEntry.destination,
                                        reader.getLocalAddress(), reader.getRemoteAddress(), payload.limit(),
                                        sb.toString());
                            }
                        }
                        // Sent with the client's original destination as the source, so the reply
                        // appears to come from the server the client addressed.
                        reader.sendDatagram(routeEntry.destination, routeEntry.source, payload);
                    } else {
                        DnsManager.log.debug("Heartbeat response, skipping write to client");
                    }
                } else {
                    // Replies after the first are counted for timing below but not forwarded.
                    DnsManager.log.debug("DNS: dropping {} time={} lid={} rid={} bytes={}",
                            connectionType, delay, routeEntry.routeId,
                            routeEntry.queryId, payload.limit());
                }
                // The delay is recorded for forwarded and dropped replies alike.
                r.connectivity.recordTime(connectionType, delay);
                PendingQueries pendingQueryMap = r.routeTable;

                // if entry is complete remove from map
                if (((routeEntry.createdTime == 0 || routeEntry.lastSentTime > 0)
                        && ((routeEntry.lastReplyTime == 0 || routeEntry.lastAckTime > 0)))) {
                    pendingQueryMap.remove(routeEntry.queryId);
                    DnsManager.log.debug("DNS: removed route lid={} rid={}", routeEntry.routeId, routeEntry.queryId);
                    // queriesByRequestId has its own lock and is keyed by the boxed queryId.
                    synchronized (r.queriesByRequestId) {
                        r.queriesByRequestId.remove(Integer.valueOf(routeEntry.queryId));
                    }
                }
            }
        }
    }
}
