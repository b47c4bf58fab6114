/*
 * A CasAuthenticator whose sessions are HeartbeatAuthManager instances and whose off-net check
 * works by DNS token probes. createSession first points the CAS and support clients at endpoints
 * built from the config. checkOffNet starts authorization when no token is readable, then probes
 * the configured DNS, then network DNS, then the configured DNS again. It records the outcome
 * through deviceState.handleOffNetTest and the on-net and off-net notifications, and reschedules
 * itself after 500 ms when both probes fail. Authorize responses go through ProbeResponseCallback
 * before being accepted.
 */
package app.auth.proxy.probe;

import app.auth.cas.AuthProxyManager;
import app.auth.cas.AuthorizeCallback;
import app.auth.cas.CasAuthenticator;
import app.cache.CacheObserver;
import app.cache.error.WrappedException;
import app.cache.manager.ProxyControlBase;
import app.cas.config.CasEndpoints;
import app.cas.protocol.CasApi;
import app.cas.protocol.CasSupportApi;
import f.g.q.client.ClientInfo;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.prefs.TaskScheduler;
import app.report.events.ReportEventListener;
import app.sps.auth.SpsAuthApi;
import app.net.callbacks.Connector;
import app.net.callbacks.HostVerifier;
import net.jalvovia.util.DnsResolver;
import net.jalvovia.util.SocketConnector;

import com.melvinor.akamai.protocol.CasAuthorizeResponse;
import com.melvinor.akamai.protocol.TestOffNetResponse;
import com.melvinor.akamai.protocol.wirerepresentation.Validator;
import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.config.WebApiConfig;

/**
 * Implements the provider API, handling protection, authorization and DNS protocol details
 * on-net and off-net.
 */
public class OffNetAuthProvider extends CasAuthenticator {

    public OffNetAuthProvider(String deviceId, PreferencesApi deviceState, CasApi casClient,
                                 CasSupportApi offNetClient, SpsAuthApi authSession, ProxyControlBase notifier, Validator validator,
                                 ClientInfo clientInfo, ReportEventListener reportEvents,
                                 HostVerifier sessionContext, DnsResolver resolverProvider,
                                 Connector socketProvider, CacheObserver networkMonitor, SocketConnector.ConnectHooks socketService) {
        super(deviceId, deviceState, casClient, offNetClient, authSession, notifier, validator,
                clientInfo, reportEvents, sessionContext, resolverProvider, socketProvider, networkMonitor, socketService);
    }

    @Override
    public AuthProxyManager createSession(AuthProviderConfig config) {
        WebApiConfig api = config.getApi();
        // A single endpoints object is shared by both clients and kept in apiClient.
        apiClient = new CasEndpoints(deviceState, api);
        casClient.setConfig(apiClient);
        offNetClient.setConfig(apiClient);

        // By constructor position, settings becomes the session's preference store, deviceState
        // its authSession, and refresher its authzRetry.
        return new HeartbeatAuthManager(
                this,
                settings,
                deviceState,
                refresher,
                notifier,
                validator,
                resolverProvider,
                networkState
        );
    }


    @Override
    public void checkOffNet(boolean notificationOnly, ResultCallback<Boolean> update) {
        boolean allowed = false;
        boolean pause = false;

        LOG.warn("Auth: testing off-net");

        try {
            deviceState.getAuthZToken();
        } catch (WrappedException e) {
            // Authorization is only started here; the probes below run right after, and if the
            // token is still missing they throw WrappedException, which is caught below.
            authorize(
                    new AuthorizeCallback(this),
                    0,
                    null, DefaultBooleanCallback.INSTANCE
            );
        }

        try {
            // Relies on session being the HeartbeatAuthManager that createSession returns.
            final HeartbeatAuthManager hbSession = (HeartbeatAuthManager) session;
            allowed = hbSession.probeConfiguredDns();
            if (allowed) {
                LOG.warn("Auth: token validated with configured DNS");
                deviceState.handleOffNetTest(new TestOffNetResponse(false));
            } else {
                // Cases: configured passes gives allowed=true and pause=false. Configured fails,
                // network passes and the recheck fails gives allowed=false and pause=true. A
                // passing recheck gives allowed=true and pause=false, with authState moving from
                // 1001 to 1002.
                pause = hbSession.probeNetworkDns();
                if (pause) {
                    allowed = hbSession.probeConfiguredDns();
                    if (!allowed) {
                        LOG.warn("Auth: token validated with network DNS");
                        deviceState.handleOffNetTest(new TestOffNetResponse(pause));
                    } else {
                        LOG.warn("Auth: token validated with configured DNS");
                        pause = false;
                        deviceState.handleOffNetTest(new TestOffNetResponse(false));
                    }
                }
            }
            // Reschedule if token is not valid
            if (!pause && !allowed) {
                LOG.warn("Auth: token not yet valid, will retry...");
                // A 500 ms delay with period 0; each round where both probes fail schedules one
                // more, reusing the same update callback.
                TaskScheduler.INSTANCE.scheduleTask(
                        () -> checkOffNet(notificationOnly, update),
                        500L, 0L);
            }
        } catch (WrappedException e) {
            LOG.warn("Auth: offnet test missing parameter " + e.getMessage());
        } finally {
            // Runs even after a WrappedException, which does not reschedule. A missing token
            // therefore reports false for both on-net and off-net.
            notifyOnNetChanged(allowed);
            notifyOffNetChanged(pause);
        }
        update.callback(allowed);
    }

    @Override
    public void runOffNetTest(boolean forcePostOffnet) {
        // Schedules checkOffNet after 2000 ms with period 0, through a task that discards the
        // result.
        TaskScheduler.INSTANCE.scheduleTask(new OffNetTestTask(this, forcePostOffnet), 2000, 0);
    }

    @Override
    public ResultCallback<CasAuthorizeResponse> createAuthorizeCallback() {
        // Each authorize response is validated by a DNS probe before deviceState accepts it.
        return new ProbeResponseCallback(this);
    }
}
