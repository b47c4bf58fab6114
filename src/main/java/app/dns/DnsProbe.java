/*
 * Checks whether DNS servers answer given names with addresses from an expected set, which counts
 * as a validated authorization path. Each query carries an EDNS option holding the authorization
 * domain. Servers are tried in turn, each query name up to three times, and probing stops at the
 * first server that returns NOERROR. probeWithRetry wraps a single probe and, when it fails before
 * the deadline, schedules a ProbeRetryTask that calls probeWithRetry again, so retries chain until
 * a probe succeeds or the deadline passes.
 */
package app.dns;

import app.logging.LoggerProvider;
import app.prefs.ResultCallback;
import app.prefs.TaskScheduler;
import app.prefs.TextUtils2;
import app.traffic.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.slf4j.Logger;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.EDNSOption;
import org.xbill.DNS.Message;
import org.xbill.DNS.MoboResolver;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SocketBinder;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class DnsProbe {

    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(DnsProbe.class.getSimpleName());

    public static EDNSOption buildEdnsOption(String authzDom) throws IOException {
        byte[] domBuf = authzDom.getBytes(TextUtils2.UTF8);
        ByteArrayOutputStream perfOption = new ByteArrayOutputStream();
        // Option code, then the domain length, then the domain itself
        perfOption.write(NetUtils.shortToBytes((short) 26946));
        perfOption.write(NetUtils.shortToBytes((short) authzDom.length()));
        perfOption.write(domBuf);
        // fromWire reads these bytes back as option code, length and data, giving the option that
        // setEDNS attaches to every query.
        return EDNSOption.fromWire(perfOption.toByteArray());
    }

    /**
     * Looks only at TXT records in the additional section; a record matches when one of its
     * strings equals "ETPA" exactly, and a missing section gives false.
     */
    public static boolean hasEtpaMarker(Message response) {
        Record[] additionalRecords = response.getSectionArray(Section.ADDITIONAL);
        if (additionalRecords != null) {
            for (Record additionalRecord : additionalRecords) {
                if (additionalRecord instanceof TXTRecord) {
                    TXTRecord auth = (TXTRecord) additionalRecord;
                    //noinspection unchecked
                    if (auth.getStrings().contains("ETPA")) { // $NON-NLS-1$
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean probeServers(final String authzDom, Set<String> servers, Set<String> queryNames, Set<String> expectedDnsServers, boolean requireMarker, SocketBinder binder) {
        // Resolve the expected authZ addresses into a set
        HashSet<InetAddress> authz = new HashSet<>();
        // Names that cannot be resolved are logged and dropped; if none resolve, the set stays
        // empty and no answer can validate.
        for (String addr : expectedDnsServers) {
            try {
                authz.add(InetAddress.getByName(addr));
            } catch (UnknownHostException ex) {
                log.warn("Probe: unexpected IP address " + ex.getMessage());
            }
        }

        boolean validated = false;
        try {
            // Construct the resolver
            MoboResolver dns = new MoboResolver();
            // This timeout bounds each send; with up to three attempts per query name, a silent
            // server costs three timeouts for each name.
            dns.setTimeout(3);

            dns.setSocketBinder(binder);
            // Sets EDNS version 0 with a 4096-byte payload size and no flags; an IOException from
            // buildEdnsOption inside the list initializer escapes to the outer catch.
            dns.setEDNS(0, 4096, 0, new LinkedList<EDNSOption>() { {
                add(buildEdnsOption(authzDom));
            } });

            // Query the DNS servers until one of them answers without error
            server_loop:
            for (String addr : servers) {
                // An unresolvable server name throws UnknownHostException, an IOException caught
                // by the outer handler, which ends the whole probe with false instead of moving to
                // the next server.
                InetSocketAddress sockAddr = new InetSocketAddress(InetAddress.getByName(addr), 53);
                // The record type follows the server's address family: an IPv6 server is asked for
                // AAAA, an IPv4 one for A.
                boolean isIpv6 = sockAddr.getAddress() instanceof Inet6Address;
                dns.setAddress(sockAddr);

                for (String queryName : queryNames) {
                    for (int attempts = 0; attempts < 3; attempts++) {
                        try {
                            Name name = Name.fromString(queryName, Name.root);
                            Record question = Record.newRecord(name, isIpv6 ? Type.AAAA : Type.A, DClass.IN);
                            log.debug("Probe: query={}", question);
                            Message response = dns.send(Message.newQuery(question));
                            // A non-NOERROR code, like an IOException, uses up one of the three
                            // attempts for this name and repeats the same query.
                            if (response.getRcode() != Rcode.NOERROR) {
                                log.warn("Probe: lookup to {} result={}", sockAddr, response.getRcode());
                                continue;
                            }
                            log.debug("Probe: response={}", response);
                            // With requireMarker false any NOERROR response is checked; otherwise
                            // the additional section must first carry the TXT marker.
                            if (!requireMarker || hasEtpaMarker(response)) {
                                for (Record answerRecord : response.getSectionArray(Section.ANSWER)) {
                                    // One answer whose A or AAAA address is in the expected set is
                                    // enough to validate.
                                    if ((answerRecord instanceof ARecord &&
                                            authz.contains(((ARecord) answerRecord).getAddress())) ||
                                       (answerRecord instanceof AAAARecord &&
                                            authz.contains(((AAAARecord) answerRecord).getAddress()))) {
                                        log.warn("Probe: validated authZ to {} using {}", sockAddr, queryName);
                                        validated = true;
                                        break server_loop;
                                    }
                                }
                            }
                            // The first NOERROR response ends all probing even if it did not
                            // validate, so later servers and names are reached only after errors
                            // or three failed attempts.
                            break server_loop;
                        } catch (IOException ex) {
                            log.info("Probe: error sending to {} ({})", sockAddr, ex.getMessage());
                        }
                    }
                }
            }

            if (!validated) {
                log.warn("Probe: no DNS servers succeeded");
            }
            return validated;
        } catch (IOException ex) {
            log.warn("Probe: error creating probe " + ex.getMessage());
        }
        return validated;
    }

    /**
     * Probes the DNS servers; on failure schedules another attempt after the
     * retry delay unless the deadline (0 for none) has passed.
     */
    public static boolean probeWithRetry(final String authzDom,
                                          Set<String> servers,
                                          Set<String> queryNames,
                                          boolean requireMarker,
                                          SocketBinder binder,
                                          final ResultCallback<Void> callback,
                                          final long retryDelayMs,
                                          final long deadlineMs) {
        // Success is only returned here; notifying the callback is left to the caller, which
        // ProbeRetryTask does for retries.
        if (probeServers(authzDom, servers, queryNames, servers, requireMarker, binder)) {
            return true;
        } else {
            // With the deadline at start + 10000 and retryDelayMs = 3000, failed probes keep
            // rescheduling about every three seconds plus probe time, until a check finds the
            // clock past the deadline and no further task is scheduled.
            if (deadlineMs == 0 || System.currentTimeMillis() < deadlineMs) {
                log.warn("Probe: retrying in {} MS...", retryDelayMs);
                // Schedule task to retry the probe
                TaskScheduler.INSTANCE.scheduleTask(new ProbeRetryTask(
                        authzDom,
                        servers,
                        queryNames,
                        requireMarker,
                        binder,
                        callback,
                        retryDelayMs,
                        deadlineMs),  retryDelayMs, 0L);
            }
            // false covers both a scheduled retry and giving up; the outcome of a retry reaches
            // the caller only through the callback.
            return false;
        }
    }
}
