/*
 * The connection-level side of CAS authorization lives here. It reads the AuthZ token from
 * authSession to build "Bearer CAS-" header values and pins TLS hosts to authSession's SHA-2 pins.
 * It also collects proxy IP strings from DNS answers tagged "Redirected", so resolveAddress can
 * steer matching connections to the proxy port. Token trouble goes through revokeAuthz: a missing
 * token, status 401 or 410, or suspension clears the token, asks authzRetry to refresh and records
 * authorized as false. updateAuthState passes changes to proxyService's protection listeners only
 * after a probe has moved authState away from 1000, and many interface methods are empty stubs
 * that HeartbeatAuthManager partly overrides.
 */
package app.auth.cas;

import com.melvinor.akamai.protocol.wirerepresentation.Validator;
import com.melvinor.akamai.protocol.wirerepresentation.ValidatorAPI;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.CacheObserver;
import app.cache.error.WrappedException;
import app.cache.manager.ProxyControlBase;
import f.g.m.v4.auth.AuthenticatorFactory;
import app.cache.usage.AgentSettingsListener;
import app.di.component.ResponseWrapper;
import app.logging.LoggerProvider;
import app.net.api.AbstractHttpConnection;
import app.net.callbacks.Headers.HeaderName;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import app.prefs.Diagnostics;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.prefs.ServiceState2;
import app.prefs.TextUtils2;
import app.prefs.Transform;
import app.sps.auth.SpsAuthApi;
import net.jalvovia.util.InetUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;

import org.slf4j.Logger;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Handles CAS authorization and DNS protocol details on-net and off-net.
 */
public class AuthProxyManager extends AbstractHttpConnection implements AgentSettingsListener {

    /**
     * Static and inherited, so HeartbeatAuthManager and HeartbeatProbeTask log through this same
     * logger.
     */
    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(AuthProxyManager.class.getSimpleName());

    public final SpsAuthApi authSession;
    public final ValidatorAPI validator;             // handles cert validation
    public final GlobalConfig globalConfig;
    public final CasAuthenticator proxyService;        // high level auth module

    public final PreferencesApi dnsResolver;
    public final CasAuthenticator.AuthRefresher authzRetry;      // deals with AuthZ token refresh

    public final CacheObserver networkMonitor;
    /**
     * Host-address strings in InetAddress.getHostAddress() form. writeTo and setHeader add to it,
     * setOnNet(true) empties it, and isAllowed reads it.
     */
    public Set<String> proxyHosts = new HashSet<String>();
    /**
     * Guarded by this object's monitor. notifyListeners, addListener, removeListener and
     * HeartbeatProbeTask all touch it while holding that lock.
     */
    public final List<Listener> listeners = new ArrayList<Listener>();

    // 1000 until a probe finds the device on-net (1002) or off-net (1001)
    public int authState = 1000;
    /**
     * Starts as null so that the first updateAuthState call always counts as a change, whatever
     * value it passes.
     */
    public Boolean authorized = null;

    /**
     * The factory must really be a CasAuthenticator, or the cast throws ClassCastException.
     * authSession is added as the first listener, this object is registered with the validator for
     * protection status changes, and the authSession ready callback is wired to notifyListeners so
     * every registered listener gets onConnected.
     */
    public AuthProxyManager(AuthenticatorFactory proxyService, PreferencesApi dnsResolver, SpsAuthApi authSession,
            CasAuthenticator.AuthRefresher authzRetry, ProxyControlBase notifier, Validator validator,
            CacheObserver networkMonitor) {

        this.proxyService = (CasAuthenticator) proxyService;
        this.dnsResolver = dnsResolver;
        this.authSession = authSession;
        this.validator = validator;
        this.authzRetry = authzRetry;
        this.globalConfig = MoboConfigInstance.get().getGlobal();
        globalConfig.getFeatureUI().getSafeWebFeatureUI();

        // Taken so the first add follows the same lock discipline as addListener and
        // removeListener.
        synchronized (this) {
            this.listeners.add(authSession);
        }
        validator.registerProtectionStatusChangeListener(this);
        authSession.addReadyCallback(new ResultCallback<Void>() {
            @Override
            public void callback(Void value) {
                notifyListeners();
            }
        });
        this.networkMonitor = networkMonitor;
    }

    @Override
    public boolean isReusable() {
        // True exactly when isClosed is true, which here means an AuthZ token can currently be
        // read.
        return isClosed();
    }

    @Override
    public HostnameVerifier getHostnameVerifier(String targetHost) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Auth: creating hostname verifier for {}", targetHost);
        }
        // The transform ignores the proxy hostname it is given and returns authSession's SHA-2 pin
        // set for every host.
        return validator.getHostnameVerifier(targetHost, new Transform<String, Set<String>>() {
            @Override
            public Set<String> func(String proxyHostname) {
                return authSession.getSha2Pins();
            }
        });
    }

    // Default to no change for traffic redirect
    @Override
    public void onNetworkTrafficRedirectingStateChange(ServiceState2 serviceState) {
        // Intentionally blank
    }

    @Override
    public void recheckProtection() {
        // Intentionally blank
    }

    @Override
    public void reset() {
        // Marks the session as authorized again. Listeners are told only if the flag changes and a
        // probe has already set authState.
        updateAuthState(true);
    }

    @Override
    public void disconnect() {
        // Mirror of pause: this one marks the provider bad and reports protection off.
        authSession.setProviderGood(false);
        proxyService.notifyProtectionChanged(false);
    }

    @Override
    public void setOnNet(boolean b) {
        // Only true clears the set; false leaves the collected proxy hosts as they are.
        if (b) {
            LOGGER.warn("On-net, clear proxyHosts {}", LOGGER.isDebugEnabled() ? proxyHosts : "");
            proxyHosts.clear();
        }
    }

    @Override
    public InetSocketAddress resolveAddress(InetSocketAddress address) {
        // Addresses not in proxyHosts pass through unchanged. A listed address keeps its IP and
        // takes the port parsed from authSession's proxy hostname; for example, a hostname
        // carrying port 8443 gives IP:8443, and if reading or parsing that hostname throws
        // WrappedException, port 443 is used instead.
        InetSocketAddress result = address;

        if (isAllowed(address)) {
            try {
                LOGGER.warn("Proxy: ip={}", address.getAddress() != null ? address.getAddress().getHostAddress() : "null");
                result = new InetSocketAddress(address.getAddress(), InetUtils.parsePort(authSession.getProxyHostname()));
            } catch (WrappedException e) {
                result = new InetSocketAddress(address.getAddress(), 443);
            }
        }
        return result;
    }

    @Override
    public boolean writeTo(Marker marker, ByteBuffer input) {
        // The marker must be a ResponseWrapper or the cast throws. Only "NoSuchDomain" returns
        // true. "Redirected" harvests A and AAAA answers into proxyHosts and returns false, and a
        // missing or any other header value also returns false.
        String code = ((ResponseWrapper) marker).response.header("x-sps-security-policy-result");

        if (code != null) {
            if (code.equalsIgnoreCase("NoSuchDomain")) {
                LOGGER.debug("Got {}: {}", "x-sps-security-policy-result", "NoSuchDomain");
                return true;
            }
            if (code.equalsIgnoreCase("Redirected")) {
                LOGGER.debug("Got {}: {}", "x-sps-security-policy-result", "Redirected");

                try {
                    // ByteBuffer.array() needs a heap-backed buffer, and the whole backing array
                    // is parsed, ignoring position and limit.
                    final Message dnsMessage = new Message(input.array());
                    int count = 0;

                    Record[] answers = dnsMessage.getSectionArray(Section.ANSWER);

                    if ((answers != null) && (answers.length > 0)) {
                        for (Record record : answers) {
                            // Only A and AAAA records are counted. A response holding only CNAME
                            // or other records still triggers the "no answers" warning below.
                            if ((record.getType() == Type.A) || (record.getType() == Type.AAAA)) {
                                count++;

                                String hostname = record.rdataToString();
                                if (hostname.length() > 0) {
                                    if (record.getType() == Type.AAAA) {
                                        // An AAAA literal is normalized through InetAddress, which
                                        // does no lookup for a literal, so it matches the
                                        // getHostAddress() form that isAllowed compares against.
                                        hostname = InetAddress.getByName(hostname).getHostAddress();
                                    }
                                    if (proxyHosts.contains(hostname)) {
                                        LOGGER.info("{}: existing proxy {}", code, hostname);
                                    } else {
                                        LOGGER.warn("{}: adding proxy {}", code, hostname);
                                        proxyHosts.add(hostname);
                                    }
                                } else {
                                    LOGGER.warn("{}: invalid proxy {}", code, hostname);
                                }
                            }
                        }
                    }
                    if (count == 0) {
                        LOGGER.warn("{} DNS response has no answers", code);
                    }
                } catch (IOException e) {
                    LOGGER.warn("DNS: error parsing response {}", e.getMessage());
                }
            }
        }
        return false;
    }

    @Override
    public String getId() {
        // If a refresh is due, refreshAuth is requested before the token is read. On success the
        // session is marked authorized; without a token the method revokes and returns null
        // instead of a header value.
        try {
            if (authSession.isAuthZTokenRefreshDue()) {
                ((CasAuthenticator.DefaultAuthRefresher) authzRetry).refreshAuth();
            }
            String authValue = "Bearer CAS-" + authSession.getAuthZToken();

            updateAuthState(true);
            return authValue;
        } catch (WrappedException e) {
            LOGGER.error("No AuthZ token!");
            revokeAuthz();
            return null;
        }
    }

    @Override
    public Transform<Void, List<String>> fetchHeaders() {
        return new LoadListFunction(this);
    }

    @Override
    public void setSuspended(boolean disabled) {
        // Only suspension acts here; resuming does not restore the token.
        if (disabled) {
            LOGGER.warn("Auth: suspended, revoking authZ token");
            revokeAuthz();
        }
    }

    @Override
    public String getContentType() {
        try {
            // Returns authSession's DNS hostname with its port removed, or null when that hostname
            // is unavailable. getStatusCode below returns that hostname's port and lets
            // WrappedException propagate.
            return InetUtils.stripPort(authSession.getDnsHostname());
        } catch (WrappedException e) {
            return null;
        }
    }

    @Override
    public int getStatusCode() throws WrappedException {
        return InetUtils.parsePort(authSession.getDnsHostname());
    }

    @Override
    public void setRetryCount(int status) {
        // Only status 410 revokes the token; every other status is ignored.
        if (status == 410) {
            revokeAuthz();
        }
    }

    public synchronized void notifyListeners() {
        for (Listener listener : listeners) {
            listener.onConnected();
        }
    }

    /**
     * Acts only when the value changes. Example: while authState is 1000, updateAuthState(true)
     * from getId stores true but refreshes nobody, and a later true call does nothing even once
     * authState becomes 1001 or 1002.
     */
    public final void updateAuthState(Boolean authz) {
        if (authorized == null || authorized != authz) {
            authorized = authz;

            if (authState != 1000) {
                // Notify a snapshot of the protection listeners
                List<AgentSettingsListener> snapshot;
                // The listener list is copied under its own lock so that refresh() runs without
                // holding it; this lets listeners add or remove themselves while being refreshed.
                synchronized (proxyService.protectionListeners) {
                    snapshot = new LinkedList<AgentSettingsListener>(proxyService.protectionListeners);
                }
                for (AgentSettingsListener listener : snapshot) {
                    listener.refresh();
                }
            }
        }
    }

    /**
     * The order matters: the token is cleared first so the refresh cannot reuse it, and only then
     * is the authorized flag dropped. authzRetry must be a DefaultAuthRefresher or the cast
     * throws.
     */
    public final void revokeAuthz() {
        authSession.clearAuthZToken();
        ((CasAuthenticator.DefaultAuthRefresher) authzRetry).refreshAuth();
        updateAuthState(false);
        if (authSession.isRegistered()) {
            LOGGER.warn("Auth: notifying provider offline");
        }
    }

    /* DNS64 protocol handling */

    @Override
    public void setHeader(String toProxy, String toAdd) {
        // DNS64 handling: the second address is added only when the first is already a known proxy
        // host, so an IPv6-synthesized form of a proxy IP also passes isAllowed; unknown first
        // addresses are ignored.
        if (proxyHosts.contains(toProxy)) {
            LOGGER.warn("DNS64: proxy {} adding synthesized {}", toProxy, toAdd);
            proxyHosts.add(toAdd);
        }
    }

    @Override
    public boolean isConnected() {
        return authSession.hasLocalDomains();
    }

    @Override
    public HttpRequest prepareRequest(HttpRequest request, boolean isProxy, String locale) throws WrappedException {
        try {
            // Proxy requests get Proxy-Authorization and direct requests get Authorization. The
            // token is written before the refresh check, so this request carries the token read
            // before any refresh.
            HeaderName headerName = isProxy ? HeaderName.PROXY_AUTHORIZATION : HeaderName.AUTHORIZATION;
            request.headers.setHeader(headerName, "Bearer CAS-" + authSession.getAuthZToken());

            // X-SPS-App-Info is set only for a non-empty locale.
            if (TextUtils2.isNotEmptyString(locale)) {
                request.headers.setRawHeader("X-SPS-App-Info", locale);
            }
            if (authSession.isAuthZTokenRefreshDue()) {
                ((CasAuthenticator.DefaultAuthRefresher) authzRetry).refreshAuth();
            }
            return request;
        } catch (WrappedException e) {
            // A missing token still triggers a refresh before the caller receives a new
            // WrappedException.
            LOGGER.error("No AuthZ token!");
            ((CasAuthenticator.DefaultAuthRefresher) authzRetry).refreshAuth();
            throw new WrappedException("AuthZ token not available");
        }
    }

    @Override
    public boolean isAllowed(InetSocketAddress address) {
        // A null address, an unresolved address or a null host string all give false rather than
        // throwing.
        return (address != null) && (address.getAddress() != null) && (address.getAddress().getHostAddress() != null) &&
            proxyHosts.contains(address.getAddress().getHostAddress());
    }

    @Override
    public String getProtocol() throws WrappedException {
        // authSession's proxy hostname without its port; WrappedException propagates when it is
        // unavailable.
        return InetUtils.stripPort(authSession.getProxyHostname());
    }

    @Override
    public synchronized void addListener(Listener connected) {
        listeners.add(connected);
    }

    @Override
    public synchronized void removeListener(Listener connected) {
        listeners.remove(connected);
    }

    @Override
    public void pause() {
        authSession.setProviderGood(true);
        proxyService.notifyProtectionChanged(true);
    }

    @Override
    public void setTimeout(int status) {
        // Called with status 401, which is checked through Diagnostics.assertTrue before the token
        // is revoked.
        Diagnostics.assertTrue(status == 401);
        revokeAuthz();
    }

    @Override
    public boolean verify(String hostname) {
        return authSession.isLocalDomain(hostname);
    }

    @Override
    public String getUserAgent() {
        // Returns the name string of the Authorization header, not a header value.
        return HeaderName.AUTHORIZATION.headerName;
    }

    @Override
    public boolean isClosed() {
        // Returns true while authSession yields a token and false when getAuthZToken throws.
        // isReusable and HeartbeatAuthManager.encrypt rely on this reading.
        try {
            authSession.getAuthZToken();
            return true;
        } catch (WrappedException e) {
            return false;
        }
    }

    /**
     * No-op here; HeartbeatAuthManager overrides it to cancel its heartbeat probe.
     */
    @Override
    public void open() {
    }

    @Override
    public void release() {
    }

    @Override
    public void refresh() {
    }

    /**
     * Returns false here; HeartbeatAuthManager overrides it to check DNS responses for the marker.
     */
    @Override
    public boolean readInto(ByteBuffer output) {
        return false;
    }

    @Override
    public boolean readResponse(HttpResponse response) {
        return false;
    }

    @Override
    public boolean queryDns(Message message, ResultCallback<Token> tokenCallback) {
        return false;
    }

    @Override
    public void setVpnRevoked(boolean enabled) {
    }

    @Override
    public void setProtected(boolean collect) {
    }

    @Override
    public void setProviderGood(boolean notify) {
    }

    /**
     * No-op here; HeartbeatAuthManager overrides it to start the 30-second heartbeat.
     */
    @Override
    public void connect() {
    }

    @Override
    public void setHotspotActive(boolean debug) {
    }

    @Override
    public void setCaptiveNetwork(boolean offline) {
    }

    @Override
    public void setConnectionType(ConnectionType type) {
    }

    @Override
    public void setRegistered(boolean wifiOnly) {
    }

    @Override
    public void setOffNet(boolean enabled) {
    }

    @Override
    public void setProtectedNetworkId(String url) {
    }

    /**
     * Passes the bytes back unchanged; HeartbeatAuthManager overrides it to append the token as an
     * EDNS0 option.
     */
    @Override
    public byte[] encrypt(byte[] request) {
        return request;
    }

    @Override
    public void setUserDisabled(boolean enabled) {
    }

    @Override
    public void setOtherVpnEnabled(boolean isEnabled) {
    }

    @Override
    public boolean handleRedirect(String domain, HttpRequest response, HttpResponse results) {
        return false;
    }
}
