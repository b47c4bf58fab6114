/*
 * The session gains a periodic DNS heartbeat: connect schedules HeartbeatProbeTask with no initial
 * delay and a 30000 ms period, and open cancels it. A probe sends the AuthZ token to the
 * configured resolved hosts, and success sets authState to 1002; a probe to the network's own
 * nameservers sets it to 1001 on success. Those values are what let updateAuthState notify
 * protection listeners. While a token is readable, encrypt appends it as an EDNS0 option to
 * outgoing DNS queries, and readInto reports whether a response lacks the marker. Each
 * connection-type change clears seenAddresses and posts notification code 14.
 */
package app.auth.proxy.probe;

import app.auth.cas.AuthProxyManager;
import app.auth.cas.CasAuthenticator;
import app.cache.CacheObserver;
import app.cache.ConnectionDetailsManager;
import app.cache.error.WrappedException;
import app.cache.manager.ProxyControlBase;
import app.dns.DnsProbe;
import app.prefs.Marked;
import app.prefs.PreferencesApi;
import app.prefs.PrefKey;
import app.prefs.ResultCallback;
import app.prefs.TaskScheduler;
import app.sps.auth.SpsAuthApi;

import com.melvinor.akamai.protocol.wirerepresentation.Validator;
import com.velledex.agent.messaging.model.ConnectionType;

import net.jalvovia.util.DnsResolver;

import org.xbill.DNS.EDNSOption;
import org.xbill.DNS.Message;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.Section;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Heartbeat probes of the configured and network DNS servers, used to tell on-net from off-net.
 */
public class HeartbeatAuthManager extends AuthProxyManager {

    /**
     * Non-null exactly while a heartbeat is scheduled. The synchronized connect and open read and
     * write it, so repeated connect calls do not schedule twice.
     */
    public Marked.Tag2 probeHandle;
    public final DnsResolver resolverConfig;

    /**
     * Static, so one set is shared by every instance; the connection listener below clears it on
     * each connection-type change.
     */
    public static final Set<String> seenAddresses = new HashSet<>();

    public HeartbeatAuthManager(final OffNetAuthProvider authProvider, PreferencesApi dnsResolver,
                                final SpsAuthApi authSession, CasAuthenticator.AuthRefresher authzRetry, ProxyControlBase notifier,
                                final Validator validator, DnsResolver resolverProvider, CacheObserver networkMonitor) {

        super(authProvider, dnsResolver, authSession, authzRetry, notifier, validator, networkMonitor);

        this.resolverConfig = resolverProvider;

        ResultCallback<ConnectionType> logNetworkChange = new ResultCallback<ConnectionType>() {
            @Override
            public void callback(ConnectionType result) {
                seenAddresses.clear();
                notifier.setNotification(14);
            }
        };
        ((ConnectionDetailsManager) this.networkMonitor).addConnectionListener(logNetworkChange);
    }

    /**
     * With the ETP_FORCE_ONNET_TEST preference set, this returns false without probing or touching
     * authState. Otherwise getAuthZToken throws WrappedException when there is no token, and the
     * resolved hosts are passed both as the servers to probe and as the fourth argument.
     */
    public boolean probeConfiguredDns() throws WrappedException {
        boolean result = false;
        if (dnsResolver.getBoolean(PrefKey.ETP_FORCE_ONNET_TEST)) {
            return false;
        }

        if (DnsProbe.probeServers(authSession.getAuthZToken(), authSession.getResolvedHosts(false), authSession.getDnsProbes(),
                authSession.getResolvedHosts(false), true, resolverConfig.getSocketBinder())) {
            authState = 1002; // on-net
            result = true;
        }
        // authState stays as it was when the probe fails, but the method then returns false.
        return result;
    }

    /**
     * Unlike probeConfiguredDns, it ignores the force preference. The servers probed come from
     * resolverConfig's nameservers, while the fourth argument is still authSession's resolved
     * hosts.
     */
    public boolean probeNetworkDns() throws WrappedException {
        boolean result = false;

        if (DnsProbe.probeServers(authSession.getAuthZToken(),
                new HashSet<String>(Arrays.asList(resolverConfig.getNameservers())), authSession.getDnsProbes(),
                authSession.getResolvedHosts(false), true, resolverConfig.getSocketBinder())) {
            authState = 1001; // off-net
            result = true;
        }
        // authState stays as it was when the probe fails, but the method then returns false.
        return result;
    }


    /**
     * Stops the heartbeat probe.
     */
    @Override
    public synchronized void open() {
        if (probeHandle != null) {
            LOGGER.warn("HB: stopping probe");
            ((TaskScheduler.ScheduledTaskHandle) probeHandle).cancel();
            probeHandle = null;
        }
    }

    @Override
    public boolean readInto(ByteBuffer output) {
        boolean hasEtpaMarker;
        try {
            // The full backing array is parsed, ignoring position and limit.
            hasEtpaMarker = DnsProbe.hasEtpaMarker(new Message(output.array()));
        } catch (IOException e) {
            DnsProbe.log.warn("Auth: error parsing response {}", e.getMessage());
            hasEtpaMarker = false;
        }
        // True means the marker is absent. A response that fails to parse also counts as unmarked
        // and yields true.
        return !hasEtpaMarker;
    }

    @Override
    public synchronized void connect() {
        if (probeHandle == null) {
            LOGGER.warn("HB: starting probe");
            probeHandle = TaskScheduler.INSTANCE.scheduleTask(
                    new HeartbeatProbeTask(this),
                    0L, 30000L
            );
        }
    }

    @Override
    public byte[] encrypt(byte[] request) {
        // Only while a token can be read. Without one, the query goes out unmodified.
        if (isClosed()) {
            try {
                final Message dnsMessage = new Message(request);
                LOGGER.trace("Auth: original request\n{}", dnsMessage);

                final EDNSOption probe = DnsProbe.buildEdnsOption(authSession.getAuthZToken());
                // A single OPT record is added: 4096-byte UDP payload, extended rcode, version and
                // flags all 0, and one option carrying the token.
                dnsMessage.addRecord(new OPTRecord(
                        4096 /* udpPayloadSize */,
                        0 /* extendedRCode */,
                        0 /* version */,
                        0 /* flags */,
                        new LinkedList<EDNSOption>() {{
                            add(probe);
                        }}), Section.ADDITIONAL
                );
                LOGGER.trace("Auth: added EDNS0\n{}", dnsMessage);

                return dnsMessage.toWire();
            } catch (Exception e) {
                // Any failure while parsing, building or serializing falls through to return the
                // original bytes.
                LOGGER.warn("Error parsing DNS request: {}", e.getMessage());
            }
        }
        return request;
    }

}
