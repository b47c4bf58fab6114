/*
 * Authenticates this device against a configured auth provider and uses DNS over HTTPS to decide
 * whether the device is on or off the protected network. bootstrap reads the provider from the
 * custom DNS config, and selectProvider builds a session plus the endpoint config shared by both
 * protocol clients. registerDevice, fetchConfiguration and authorize then call the provider API.
 * On failure each one schedules a retry runnable while its retryCount is below 3. checkOffNet runs
 * detectOffNet, which sends one DoH query per enabled address family and may confirm on-net status
 * through the system nameservers. Results reach protectionListeners and one-shot success or
 * failure callbacks, while scheduleRefresh periodically starts token and configuration refreshes.
 */
package app.auth.cas;

import com.melvinor.akamai.exception.AkamaiException;
import com.melvinor.akamai.protocol.CasAuthorizeRequest;
import com.melvinor.akamai.protocol.CasAuthorizeResponse;
import com.melvinor.akamai.protocol.CasConfigurationRequest;
import com.melvinor.akamai.protocol.CasConfigurationResponse;
import com.melvinor.akamai.protocol.CasRegisterRequest;
import com.melvinor.akamai.protocol.CasRegisterResponse;
import com.melvinor.akamai.protocol.TestOffNetRequest;
import com.melvinor.akamai.protocol.TestOffNetResponse;
import com.melvinor.akamai.protocol.impl.AuthenticationCredential;
import com.melvinor.akamai.protocol.impl.Request;
import com.melvinor.akamai.protocol.wirerepresentation.Validator;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.config.DnsConfig;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cas.protocol.CasApi;
import app.cas.protocol.CasSupportApi;
import app.cas.config.CasEndpoints;
import app.deeplink.EntitlementParams;
import app.sps.auth.SpsAuthApi;
import auth.exception.CasException;
import auth.exception.CasRequestException;
import auth.exception.ErrorResponseException;
import auth.exception.KeyUnchangedException;
import auth.exception.CasMessageException;
import auth.exception.ResponseErrorException;
import auth.exception.ServerErrorException;
import app.cache.manager.ProxyControlBase;
import f.g.m.v4.auth.AuthenticatorFactory;
import app.cache.CacheObserver;
import app.setup.auth.ActivationManager;
import f.g.q.client.ClientInfo;
import app.net.api.HttpConnection;
import net.jalvovia.util.DnsResolver;
import net.jalvovia.util.InetUtils;
import net.jalvovia.util.SocketConnector;
import app.net.callbacks.Connector;
import app.net.callbacks.Headers;
import app.net.callbacks.HostVerifier;
import app.net.callbacks.HttpChannel;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import app.cache.usage.AgentSettingsListener;
import app.console.ManagementConsoleManager2;
import app.report.events.ReportEventListener;
import app.util.StringUtils;
import app.prefs.ConnectionTypeHolder;
import app.prefs.Diagnostics;
import app.prefs.Flag;
import app.prefs.FlagResult;
import app.prefs.PlatformFlags;
import app.prefs.PrefKey;
import app.prefs.PrefSession;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.prefs.ServiceState2;
import app.prefs.TaskScheduler;
import app.prefs.TextUtils2;
import app.prefs.ToggleFlag;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.prefs.Marked;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.MoboResolver;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverListener;
import org.xbill.DNS.Section;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Many methods run from TaskScheduler tasks, so the session field is copied into a local before
 * use. Callback and listener lists are copied under their lock before anything in them is invoked.
 */
public class CasAuthenticator implements AuthenticatorFactory {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(CasAuthenticator.class.getSimpleName());

    public final String providerType;
    public final Validator validator;
    public final ProxyControlBase notifier;
    public final PreferencesApi settings;
    public final ClientInfo platformInfo;
    public final DnsResolver resolverProvider;
    public final CasApi casClient;
    public final SpsAuthApi deviceState;
    public final Connector httpClient;
    public final HostVerifier httpSettings;
    public final ReportEventListener eventLogger;
    public final CasSupportApi offNetClient;
    public final SocketConnector.ConnectHooks socketWrapper;
    public final CacheObserver networkState;
    /**
     * Callbacks waiting for a registration failure. They are guarded by synchronizing on the list
     * itself and drained by onRegistrationFailed2, so each fires at most once.
     */
    public final List<ResultCallback<String>> failureCallbacks = new ArrayList<ResultCallback<String>>();
    /**
     * Callbacks waiting for success, guarded by the list's own monitor and drained by
     * onRegistrationSucceeded.
     */
    public final List<ResultCallback<Void>> successCallbacks = new ArrayList<ResultCallback<Void>>();
    public final List<AgentSettingsListener> protectionListeners;
    public final DefaultAuthRefresher refresher;
    public final Object authLock = new Object();
    /**
     * Endpoint configuration shared with casClient and offNetClient. It is null until
     * createSession runs; sendDohQuery and getTimeoutMillis depend on it being set.
     */
    public CasEndpoints apiClient;
    /**
     * Handle of the periodic refresh task. scheduleRefresh replaces it, and cancels the previous
     * one, under the refresher's monitor.
     */
    public Marked.Tag2 refreshTask;
    /**
     * Set while registerDevice runs, so an overlapping call reports false instead of registering
     * again. It is cleared in a finally block.
     */
    public boolean registering = false;
    public String providerName;
    /**
     * Monitor for selectProvider, making the check of session and providerName and their
     * replacement a single step.
     */
    public final Object tokenLock = new Object();
    /**
     * Current provider session, assigned only in selectProvider. Readers elsewhere copy it to a
     * local so a provider switch cannot change it partway through a method.
     */
    public AuthProxyManager session;

    public CasAuthenticator(String providerType, PreferencesApi settings, CasApi casClient,
                            CasSupportApi offNetClient, SpsAuthApi deviceState, ProxyControlBase notifier,
                            Validator validator, ClientInfo platformInfo, ReportEventListener eventLogger,
                            HostVerifier httpSettings, DnsResolver resolverProvider, Connector httpClient,
                            CacheObserver networkState, SocketConnector.ConnectHooks socketWrapper) {
        // A synchronized list makes single add calls synchronized. Iterating still needs the
        // list's own lock, which is why every broadcast copies it first.
        this.protectionListeners = Collections.synchronizedList(new ArrayList<AgentSettingsListener>());
        this.refresher = new DefaultAuthRefresher() {
            // Index 0 marks an authZ token refresh in progress and index 1 a configuration refresh
            // in progress. Each is set with compareAndSet, so only one refresh of each kind is
            // queued at a time.
            public AtomicBoolean[] refreshFlags = {new AtomicBoolean(false), new AtomicBoolean(false)};
            
            public AtomicBoolean[] refreshFlags() {
                return this.refreshFlags;
            }
            
            @Override
            public void refreshAuthZToken() {
                // compareAndSet from false to true lets exactly one caller schedule the refresh.
                // The flag stays true until something resets it, so calls in the meantime are
                // ignored.
                if (this.refreshFlags[0].compareAndSet(false, true)) {
                    CasAuthenticator.LOG.warn("Auth: refreshing authZ token");
                    TaskScheduler.INSTANCE.scheduleTask(new FlagOwner(CasAuthenticator.this) {
                        @Override
                        public void run() {
                            // Starts a fresh authorize chain at retryCount 0.
                            // AuthorizeResponseCallback gets the token response, and
                            // ClearFirstFlagCallback gets the final boolean that authorize reports
                            // through its onFailure argument.
                            CasAuthenticator.this.authorizeOnce(CasAuthenticator.this.createAuthorizeCallback(), new ClearFirstFlagCallback(this));
                        }
                    }, 0L, 0L);
                }
            }
        };
        this.providerType = providerType;
        this.settings = settings;
        this.casClient = casClient;
        this.offNetClient = offNetClient;
        this.deviceState = deviceState;
        this.notifier = notifier;
        this.validator = validator;
        this.platformInfo = platformInfo;
        this.eventLogger = eventLogger;
        this.resolverProvider = resolverProvider;
        this.httpClient = httpClient;
        this.httpSettings = httpSettings;
        this.networkState = networkState;
        this.socketWrapper = socketWrapper;
        ManagementConsoleManager2.ensureGuids(settings);
    }

    @Override
    public void bootstrap(boolean onActivate) {
        // Bootstrapping only happens when the DNS method preference matches the custom method.
        // Otherwise the call does nothing and no session is created.
        if (DnsConfig.DnsMethods.CUSTOM.matches(this.settings.getString(PrefKey.DNS_METHOD))) {
            try {
                LOG.warn("Auth: bootstrapping");
                final GlobalConfig config = MoboConfigInstance.get().getGlobal();
                final DnsProtocolConfig dnsConfig = this.getDnsProtocolConfig();
                // The provider named in the custom DNS protocol config selects the auth provider
                // config and, through selectProvider, the session.
                final AuthProviderConfig authConfig = config.getAuthProvider(dnsConfig.getProvider());
                this.selectProvider(dnsConfig.getProvider(), authConfig);
                // The activation check is scheduled after selectProvider has returned, so the
                // session and apiClient are already in place when it runs.
                TaskScheduler.INSTANCE.scheduleTask(new ActivationCheckRunnable(this, onActivate), 0L, 0L);
            }
            catch (WrappedException e) {
                LOG.warn("Configuration error: " + e.getMessage());
            }
        }
    }

    // Creates the session used for remote API calls
    public AuthProxyManager createSession(AuthProviderConfig authConfig) {
        // The endpoint config is set on both protocol clients before the session is built, so
        // later calls through either client use the new provider's API settings.
        apiClient = new CasEndpoints(deviceState, authConfig.getApi());
        casClient.setConfig(apiClient);
        offNetClient.setConfig(apiClient);
        return new AuthProxyManager(this, settings, deviceState, refresher, notifier, validator, networkState);
    }

    // Selects the auth provider, creating a new session when the provider changes
    @Override
    public HttpConnection selectProvider(String providerName, AuthProviderConfig authConfig) {
        // The check-and-replace runs under tokenLock, so two concurrent calls for the same new
        // provider build one session, not two.
        synchronized (tokenLock) {
            // A new session is built only when none exists or the provider name differs. Asking
            // again for the current provider returns the existing session with no new activation
            // check or refresh schedule.
            if (session == null || !providerName.equals(this.providerName)) {
                session = createSession(authConfig);
                // Adding the session to protectionListeners makes it receive the network,
                // protection and connection broadcasts below.
                protectionListeners.add(session);
                this.providerName = providerName;
                // The activation check is scheduled only once the MMC agent GUID setting is
                // non-empty, the same condition registerDevice requires.
                if (!settings.getString(PrefKey.MMC_AGENT_GUID).isEmpty()) {
                    // run activation check for the new session:
                    TaskScheduler.INSTANCE.scheduleTask(new ActivationCheckRunnable(this,
                            false), 0, 0);
                }
                // Restarts the periodic refresh for the new session; scheduleRefresh cancels any
                // earlier task first.
                scheduleRefresh();  
            }
            return session;
        }
    }

    /**
     * A register request counts five exception types as recoverable; every other request counts
     * only ResponseErrorException and CasRequestException. Example: a ServerErrorException returns
     * true for CasRegisterRequest but false for TestOffNetRequest.
     */
    public final boolean isRecoverableError(Class<? extends Request> req, final Exception e) {
        if (req.equals(CasRegisterRequest.class)) {
            return (e instanceof ServerErrorException || e instanceof ResponseErrorException ||
                        e instanceof  CasRequestException || e instanceof ErrorResponseException || e instanceof CasException);
        }
        return (e instanceof ResponseErrorException || e instanceof CasRequestException);
    }

    public final void onRegistrationSucceeded() {
        LOG.warn("Auth: onRegistrationSucceeded");
        List<ResultCallback<Void>> callbacks;
        // Copying and clearing under the lock means each callback fires once. Callbacks added
        // while these run wait for the next success, and none runs while the lock is held.
        synchronized (successCallbacks) {
            callbacks = new ArrayList<ResultCallback<Void>>(successCallbacks);
            successCallbacks.clear();
        }
        for (ResultCallback<Void> callback : callbacks) {
            // Success callbacks carry no value, so they receive null.
            callback.callback(null);
        }
        callbacks.clear();
    }

    public final void onRegistrationFailed2(final boolean fromUi, final AkamaiException e) {
        String msg = e != null ? e.getMessage() : null;
        LOG.warn("Auth: onRegistrationFailed() error={}", msg);
        // A ResponseErrorException returns before the failure callbacks are drained, so they stay
        // queued for a later outcome.
        if (e instanceof ResponseErrorException) {
            LOG.warn("SubscriberException detected, do not unregister client to allow retry");
            return;
        }

        List<ResultCallback<String>> callbacks;
        synchronized (failureCallbacks) {
            callbacks = new ArrayList<ResultCallback<String>>(failureCallbacks);
            failureCallbacks.clear();
        }
        for (ResultCallback<String> callback : callbacks) {
            // Failure callbacks get the message before any fallback text is chosen below, so it
            // may be null.
            callback.callback(msg);
        }
        callbacks.clear();
        // Calls from the UI stop here; only background failures reset state and may show a
        // notification.
        if (!fromUi) {
            // something went wrong: reset
            try {
                // A WrappedException from this step only raises a diagnostic assertion. The
                // activation link step is still removed and the notification path still runs.
                f.e.a.d.d.o.r.b.O(deviceState).clear();
            }
            catch (WrappedException e2) {
                Diagnostics.assertWithMessage(false, "CasAuthenticatorFactory.onRegistrationFailed() DeeplinkHandler error=" + e2.getMessage());
            }
            ActivationManager.removeActivationLinkStep(settings);

            // An ErrorResponseException gets no notification here; inside registerDevice that case
            // has already gone through onInvalidVersion.
            if (!(e instanceof ErrorResponseException)) {
                // Example: an empty message from a CasException becomes the localized
                // parse-failure text. From any other type, including a null exception, it becomes
                // the default error text.
                if (StringUtils.isNullOrEmpty(msg)) {
                    if (e instanceof CasException) {
                        msg = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationResponseParseFailure.name());
                    } else {
                        msg = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationDefaultErrorNotifMessage.name());
                    }
                }
                LOG.warn("Auth: Showing notification for API call error: {}", msg);
                notifier.startSessionWithOptions(444, msg, null, true, true, true, null);
            }
        }
    }

    public void registerDevice(final boolean fromUi, int retryCount, AkamaiException lastError,
                               ResultCallback<Boolean> callback) {
        // When the provider has no register call configured, registration counts as done and the
        // callback gets true.
        if (!casClient.supportsCall(AuthProviderConfig.Calls.REGISTER.toString())) {
            LOG.warn("Auth: register not configured");
            callback.callback(true);
            return;
        }
        // A call during another registration, or after the device is registered, reports false
        // without contacting the server.
        if (registering || deviceState.isRegistered()) {
            LOG.warn("Auth: registration already in progress");
            callback.callback(false);
            return;
        }

        try {
            registering = true;
            boolean success = true;
            // The loop body runs exactly once. break marks success, and falling through to success
            // = false below marks a failure.
            for (int i = 0; i < 1; i++) {
                LOG.warn("Auth: registering i={}", i);
                try {
                    // Registration needs the MMC agent GUID. Without it a WrappedException is
                    // thrown and handled like any other failure, so the retry path below still
                    // applies.
                    if (settings.getString(PrefKey.MMC_AGENT_GUID).isEmpty()) {
                        throw new WrappedException("Auth: cannot register until MMC registered");
                    }

                    EntitlementParams params = this.deviceState.loadRegistrationInfo();
                    CasRegisterRequest req = new CasRegisterRequest(
                            params.apiDomain, params.regId, this.deviceState.getSoftwareVersion(),
                            params.entCode, params.devId, this.settings.getString(PrefKey.MMC_AGENT_GUID),
                            this.deviceState.getFirstName(), this.deviceState.getLastName(),
                            this.platformInfo.getDeviceModel(), this.deviceState.getPlatformVersion(), 
                            this.deviceState.getProviderName());
                    CasRegisterResponse res = casClient.register(req);

                    // The response goes to deviceState before break, so the registration result is
                    // stored on the success path.
                    deviceState.onRegisterResponse(res);
                    break;
                }
                catch (Exception e) {
                    LOG.warn("Auth: register failed: {}", e.getMessage());
                    if (e instanceof AkamaiException) {
                        // Only recoverable errors replace lastError; otherwise the error passed in
                        // by the caller is kept for the final report.
                        if (isRecoverableError(CasRegisterRequest.class, e)) {
                            lastError = (AkamaiException) e;
                        }

                        // Version rejection calls onInvalidVersion and leaves the loop. The retry
                        // scheduling below still runs because success is false.
                        if (e instanceof ErrorResponseException) {
                            onInvalidVersion(fromUi);
                            LOG.warn("Invalid Client version");
                            success = false;
                            break;
                        }
                    } else if (e instanceof IOException){
                        // I/O failures become a CasMessageException with localized text: the
                        // invalid-domain message for an unknown host, the connection-failed
                        // message for any other IOException. Other non-provider exceptions leave
                        // lastError unchanged.
                        if (e instanceof UnknownHostException) {
                            lastError = new CasMessageException(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationInvalidDomain.name()));
                        } else {
                            lastError = new CasMessageException(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationConnectionFailed.name()));
                        }
                    }

                }
                success = false;
            }

            final int retryCountf = retryCount;
            final AkamaiException lastErrorf = lastError;
            final ResultCallback<Boolean> callbackf = callback;

            if (!success) {
                // Retries are scheduled while retryCount is below 3, with a delay of retryCount
                // seconds: 0 retries at once, 2 waits 2000 ms. The runnable is handed this same
                // retryCount. Only a call with retryCount 3 or more reports the last error, and
                // only if there is one.
                if (retryCountf < 3) {
                    TaskScheduler.INSTANCE.scheduleTask(new SynchronizedRetryRunnable(this,
                                    fromUi, retryCount, lastError, callbackf) , retryCount * 1000, 0);
                    return;
                } else {
                    if (lastErrorf != null) {
                        onRegistrationFailed2(fromUi, lastErrorf);
                    }
                }
            }
            // This call does not invoke the callback when it schedules a retry. It reaches here on
            // success or when no retry is scheduled.
            callback.callback(success);
        } finally {
            // Cleared even on the early return after scheduling a retry, so a later registerDevice
            // call is not turned away by the in-progress check.
            registering = false;
        }
    }

    public final void reconfigure(boolean fromUi) {
        // Under J2objc the configuration fetch is skipped and pending success callbacks fire
        // immediately.
        if (PlatformFlags.isJ2objcEnabled()) {
            onRegistrationSucceeded();
        } else {
            // Starts a configuration fetch at retryCount 0 with no prior error; its final boolean
            // goes to RolloverAuthorizeCallback.
            fetchConfiguration(0, null, new RolloverAuthorizeCallback(this, fromUi));
        }
    }

    /**
     * checkOffNet passes the off-net value decided by deviceState here, and each listener receives
     * it through setOffNet.
     */
    public void notifyOnNetChanged(boolean onNet) {
        List<AgentSettingsListener> sl;
        // Copies the listeners under the synchronized list's lock, then calls them without it, so
        // a listener that adds listeners or blocks does not hold the lock.
        synchronized (protectionListeners) {
            sl = new LinkedList<AgentSettingsListener>(protectionListeners);
        }
        for (AgentSettingsListener s : sl) {
            s.setOffNet(onNet);
        }
    }

    /**
     * checkOffNet passes the DoH response's on_net value here, which each listener receives
     * through setOnNet.
     */
    public void notifyOffNetChanged(boolean offNet) {
        List<AgentSettingsListener> sl;
        synchronized (protectionListeners) {
            sl = new LinkedList<AgentSettingsListener>(protectionListeners);
        }
        for (AgentSettingsListener s : sl) {
            s.setOnNet(offNet);
        }
    }

    public void notifyProtectionChanged(boolean enabled) {
        List<AgentSettingsListener> sl;
        synchronized (protectionListeners) {
            sl = new LinkedList<AgentSettingsListener>(protectionListeners);
        }
        for (AgentSettingsListener s : sl) {
            s.setProviderGood(enabled);
        }
    }

    public void runOffNetTest(boolean fromUi) {
        checkOffNet(fromUi, WarnLogCallback.INSTANCE);
    }

    /**
     * Reads the custom DNS type preference and looks up its protocol config in the current global
     * config. bootstrap logs a WrappedException from here, and getRefreshIntervalMs turns it into
     * an IllegalStateException.
     */
    public final DnsProtocolConfig getDnsProtocolConfig() throws WrappedException {
        final String type = this.settings.getString(PrefKey.DNS_CUSTOM_TYPE);
        GlobalConfig global = MoboConfigInstance.get().getGlobal();

        return global.getDns().getCustom(type);
    }

    /**
     * Built fresh for each configuration and authorize request from the key id, key type and key
     * stored in deviceState at that moment.
     */
    public final AuthenticationCredential buildCredential() throws WrappedException {
        return new AuthenticationCredential(
                this.deviceState.getAuthNKeyId(), this.deviceState.getAuthNKeyType(), this.deviceState.getAuthNKey());
    }

    public ResultCallback<CasAuthorizeResponse> createAuthorizeCallback() {
        return new AuthorizeResponseCallback(this);
    }

    @Override
    public void addSuccessCallback(ResultCallback<Void> callback) {
        // Paired with the drain in onRegistrationSucceeded; both lock the same list, so a callback
        // is either queued before a drain or kept for the next one.
        synchronized (successCallbacks) {
            successCallbacks.add(callback);
        }
    }

    @Override
    public void addFailureCallback(ResultCallback<String> callback) {
        synchronized (failureCallbacks) {
            failureCallbacks.add(callback);
        }
    }

    /**
     * The supported-version preference is set to false for every caller. Only non-UI calls also
     * show notification 445, which links to the app store URL from global config.
     */
    public final void onInvalidVersion(boolean fromUi) {
        LOG.warn("Invalid version, from Ui: {}", fromUi);
        settings.setBoolean(PrefKey.IS_SUPPORTED_VERSION, false);
        if (!fromUi) {
            LOG.warn("unsupported version: showing notification for invalid version of app");
            final String title = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifUpgradeRequiredTitle.name());
            final String message = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifUpgradeRequiredMessage.name());
            String appURL = MoboConfigInstance.get().getGlobal().getExternalLinks().getAppStore();
            notifier.startSessionWithOptions(445, title, message, true, true, true, appURL);
        }
    }

    public void startKeyRollover(final ServerErrorException serverException, final int retryCounter, final AkamaiException lastError) {
        // Without a rotateKey call configured, the ServerErrorException is only logged and no
        // rollover runs.
        if (!this.casClient.supportsCall(AuthProviderConfig.Calls.ROTATEKEY.toString())) {
            LOG.warn("Auth: rotateKey not configured");
        }
        else {
            LOG.warn("Auth: got UnauthorizedException, starting key rollover");
            // The rollover runs as a separate task, so the caller continues with its own failure
            // handling at once.
            TaskScheduler.INSTANCE.scheduleTask(new KeyRolloverRunnable(this, lastError, retryCounter, serverException), 0, 0);
        }
    }

    public void checkOffNet(boolean fromUi, ResultCallback<Boolean> callback) {
        // Under J2objc the test is skipped and reported as passed.
        if (PlatformFlags.isJ2objcEnabled()) {
            callback.callback(true);
            return;
        }

        // With no off-net test configured, deviceState is told with a null response and the test
        // counts as passed.
        if (!offNetClient.supportsCall(AuthProviderConfig.Calls.OFFNETTEST.toString())) {
            LOG.warn("Auth: test off-net not configured");
            deviceState.handleOffNetTest(null);
            callback.callback(true);
            return;
        }

        // Without a stored configuration the test is skipped and reported as passed.
        if (!deviceState.hasConfiguration()) {
            LOG.warn("Auth: No config, skipping");
            callback.callback(true);
            return;
        }

        boolean success = false;
        AkamaiException lastError = null;
        // Single pass; break follows success or a version rejection.
        for (int i = 0; i < 1; i++) {
            LOG.warn("Auth: testing off-net i={}", i);
            try {
                final TestOffNetResponse res = detectOffNet();
                // deviceState decides the off-net value from the response. Listeners then get that
                // value and, separately, the response's own on_net flag.
                final boolean offNet = deviceState.handleOffNetTest(res);
                notifyOnNetChanged(offNet);
                notifyOffNetChanged(res.on_net);

                // Example: offNet true gives 1002 and false gives 1001. The feature-state event is
                // logged only when this differs from session.authState, so repeating the same
                // result logs nothing.
                int newAuthState = (offNet ? 1002 : 1001);
                if (newAuthState != session.authState) {
                    eventLogger.onFeatureStateChange(System.currentTimeMillis(),
                            (offNet ? 1002 : 1001));
                    session.authState = newAuthState;
                }

                LOG.warn("Auth: testing off-net isOffnet={}", offNet);
                success = true;
                break;
            } catch (Exception e) {
                LOG.warn("Auth: test off-net failed", e);
                // On error, deviceState decides whether protection stays on. If it does, authState
                // is forced to 1002 without an event, and listeners get that choice plus on_net
                // false.
                final boolean keepSafeDnsOn = deviceState.onOffNetTestError(e);
                if (keepSafeDnsOn) {
                    session.authState = 1002;
                }
                notifyOnNetChanged(keepSafeDnsOn);
                notifyOffNetChanged(false);

                if (e instanceof AkamaiException) {
                    // For this request only ResponseErrorException and CasRequestException are
                    // kept as lastError.
                    if (isRecoverableError(TestOffNetRequest.class, e)) {
                        lastError = (AkamaiException) e;
                    }

                    if (e instanceof ErrorResponseException) {
                        onInvalidVersion(fromUi);
                        LOG.warn("Invalid Client version");
                        success = false;
                        break;
                    }
                }
            }
        }

        // A failure schedules another check after the stored detection retry interval, converted
        // from seconds to milliseconds. A missing interval raises IllegalStateException and the
        // callback is not reached.
        if (!success) {
            if (lastError != null) {
                onRegistrationFailed2(fromUi, lastError);
            }
            try {
                scheduleRefreshAfter(deviceState.getDetectionRetryInterval() * 1000);
            } catch (WrappedException e) {
                throw new IllegalStateException("No detection retry interval saved");
            }
        }
        callback.callback(success);
    }

    public TestOffNetResponse detectOffNet() throws TimeoutException, ParseException, WrappedException, IOException {
        // The resolver's preferIpv6 answers for false and true decide which address families are
        // queried. Each enabled family gets its own DoH query, IPv4 first.
        boolean ipv4 = resolverProvider.preferIpv6(false);
        boolean ipv6 = resolverProvider.preferIpv6(true);

        final TestOffNetResponse v4 = (ipv4) ? sendDohQuery(Type.A) : null;

        if (ipv4) {
            LOG.warn("Auth: off-net ipv4: {}", v4);
        }

        final TestOffNetResponse v6 = (ipv6) ? sendDohQuery(Type.AAAA) : null;

        if (ipv6) {
            LOG.warn("Auth: off-net ipv6: {}", v6);
        }

        TestOffNetResponse response;
        // With both families, the device counts as on-net only if both answers say so. The DNS
        // address lists are joined with the IPv4 entries first.
        if (ipv4 && ipv6) {
            response = new TestOffNetResponse(v4.on_net && v6.on_net);

            final List<String> aggDns = new ArrayList<String>();
            aggDns.addAll(Arrays.asList(v4.dns));
            aggDns.addAll(Arrays.asList(v6.dns));
            response.dns = aggDns.toArray(new String[0]);

            LOG.warn("Auth: off-net aggregate: {}", response);
        }
        else {
            // With one family enabled its response is used as is; with neither, response stays
            // null.
            response = (ipv4) ? v4 : v6;
        }

        // No enabled family is reported as a WrappedException, which checkOffNet handles like any
        // other failure.
        if (response == null) {
            throw new WrappedException("No network");
        }
        else {
            return response;
        }
    }

    /**
     * Performs a DNS lookup over HTTPS using the custom DNS protocol config.
     *
     * @param recordTypeInt the DNS record type to query
     * @return the off-net test result
     */
    public TestOffNetResponse sendDohQuery(int recordTypeInt) throws IOException, WrappedException, TimeoutException, ParseException {
        // createSession sets apiClient, so this fails until a provider has been selected.
        if (apiClient == null) {
            throw new WrappedException("Not initialized");
        }

        final AuthProxyManager session = this.session;
        // Both the queried name and the HTTP Host header come from session.getContentType(); a
        // null value stops here.
        String dohHost = session.getContentType();
        if (dohHost == null) {
            throw new WrappedException("DoH hostname not set");
        }

        // Builds an IN-class query for that name and the requested record type in DNS wire format,
        // which becomes the POST body.
        final Message q = Message.newQuery(Record.newRecord(Name.fromString(dohHost, Name.root), recordTypeInt, DClass.IN));

        final DnsProtocolConfig dohConfig = getDnsProtocolConfig();
        final String dohUri = dohConfig.getUri();
        final String dohContentType = dohConfig.getContentType();

        final HttpRequest req = new HttpRequest("POST", dohUri);
        // Accept and Content-Type both use the configured content type; Content-Length is set from
        // the wire-format body length below.
        req.headers.setHeader(Headers.HeaderName.ACCEPT, dohContentType);
        req.headers.setHeader(Headers.HeaderName.CONTENT_TYPE, dohContentType);
        if (TextUtils2.isNotEmptyString(dohHost)) {
            req.headers.setHeader(Headers.HeaderName.HOST, dohHost);
        }

        final byte[] reqBody = q.toWire();

        req.setBodyBytes(reqBody);
        req.headers.setHeader(Headers.HeaderName.CONTENT_LENGTH, String.valueOf(reqBody.length));

        // Only a session with an id prepares the request. A WrappedException from prepareRequest
        // is dropped and the request goes out unprepared.
        final boolean useSafeDoh = session != null && session.getId() != null;
        if (useSafeDoh) {
            try {
                session.prepareRequest(req, false, null);
            } catch (WrappedException e) {
            }
        }

        // The port defaults to 443 and is replaced by the port parsed from the auth session's DNS
        // hostname; a parse failure keeps 443.
        int port = 443;
        try {
            port = InetUtils.parsePort(this.session.authSession.getDnsHostname());
        } catch (WrappedException e) {
        }

        // The socket callback asserts through Diagnostics that socketWrapper considers the
        // connected socket usable.
        final HttpChannel channel = httpClient.connectWithSocket("https", dohHost, port, null, null, false,
                new ResultCallback<Socket>() {
                    @Override
                    public void callback(Socket socket) {
                        Diagnostics.assertTrue(socketWrapper.isUsable(socket));
                    }
                });

        LOG.debug("Auth: off-net request {}", req);

        HttpResponse httpResponse;
        try {
            // Uses the DoH config timeout and the SHA-2 pins stored in deviceState for the TLS
            // connection.
            httpResponse = httpClient.executeWithSocket(channel, req, dohConfig.getTimeoutMillis(), 0,
                    httpSettings, deviceState.getSha2Pins());
            LOG.debug("Auth: off-net response {}", httpResponse);
        } catch (IOException | TimeoutException | ParseException e) {
            throw e;
        } catch (Throwable e) {
            if (PlatformFlags.isJ2objc()) {
                throw new IOException("Error sending request", e);
            }
            throw e;
        }

        // A missing status line, or any status other than 200, fails with an IOException naming
        // the code, or "unknown" when there is no status line.
        if (httpResponse.statusLine == null || httpResponse.statusLine.statusCode != 200) {
            final Integer code = (httpResponse.statusLine != null) ? Integer.valueOf(httpResponse.statusLine.statusCode) : null;
            throw new IOException("Error from DOH server: status=" + ((code != null) ? code : "unknown"));
        }

        // The result starts as off-net; only the nameserver check below can set on_net.
        final TestOffNetResponse response = new TestOffNetResponse(false);

        // parse x-sps-location header:
        String locationHeader = httpResponse.headers.getFirstValueByName("x-sps-location");
        if (locationHeader == null) {
            locationHeader = "";  // If no header present then always off-net.
        }
        // Only an exact "OnNet" header value leads to the nameserver check. Any other value, or no
        // header, leaves the result off-net.
        if (locationHeader.equals("OnNet")) {
            // query each of the nameserver until it gives the onnet dns response
            DnsProtocolConfig dnsConfig;
            dnsConfig = getDnsProtocolConfig();
            final String[] sysNameservers = resolverProvider.getNameservers();
            boolean isPreferred = false;
            // Nameservers are tried in system order and the loop stops at the first that returns
            // an expected answer. A resolver setup error is logged and the next server is tried.
            // Example: with three servers where only the second matches, the third is never
            // queried.
            for (String nameserver: sysNameservers) {
                try {
                    isPreferred = resolveOnNet(nameserver, deviceState.getDnsTestName(), deviceState.getDnsTestAnswers(), recordTypeInt, dnsConfig);
                }
                catch (UnknownHostException | TextParseException e) {
                    LOG.error("OffNet: error creating resolver {}", e.getMessage());
                }
                if (isPreferred){
                    break;
                }
            }
            if (isPreferred) {
                 response.on_net = true;
            }
        }

        // parse dns answer:
        try {
            // The DoH body is parsed as a DNS message, and the text form of every A and AAAA
            // answer is collected; other record types such as CNAME are skipped.
            final Message m = new Message(httpResponse.getBytes2());
            final Record[] records = m.getSectionArray(Section.ANSWER);
            final List<String> ips = new ArrayList<String>();
            for (Record r : records) {
                if (r instanceof ARecord || r instanceof AAAARecord) {
                    ips.add(r.rdataToString());
                }
            }

            // A parse failure is swallowed, leaving dns as the TestOffNetResponse constructor set
            // it, while on_net keeps the value decided above.
            response.dns = ips.toArray(new String[0]);

        } catch (Exception e) {
            // ignore
        }

        return response;
    }

    /**
     * Sends one asynchronous query for host through nameserver and blocks the calling thread until
     * the listener signals or the DNS config timeout elapses. Returns true only if the reply has
     * rcode 0 and some answer's rdata text exactly equals an entry of expected.
     */
    public final boolean resolveOnNet(String nameserver, String host, final Collection<String> expected, int recordTypeInt, DnsProtocolConfig dnsConfig) throws UnknownHostException, TextParseException {
        // The single-element array lets the anonymous listener set the value this method returns.
        final boolean[] isPreferredDohResponse =  {false};
        final Object recordLock  = new Object();

        // The resolver uses the resolver provider's socket binder and submits its work to
        // TaskScheduler with no delay.
        final MoboResolver res = MoboResolver.makeResolver(nameserver, resolverProvider.getSocketBinder(), new MoboResolver.WorkQueue() {
           @Override
           public void submit(Runnable runnable) {
               TaskScheduler.INSTANCE.scheduleTask(runnable, 0, 0);
           }
       }, dnsConfig.getTimeoutMillis());
        res.sendAsync(Message.newQuery(Record.newRecord(Name.fromString(host, Name.root), recordTypeInt, DClass.IN)), new ResolverListener() {
            @Override
            public void receiveMessage(Object id, Message m) {
                LOG.warn("OffNet: response: {}", m);
                if (m.getRcode() == 0) {
                    final Record[] records = m.getSectionArray(Section.ANSWER);
                    for (Record r : records) {
                        // Matching compares rdata text, so expected must hold addresses in the
                        // same text form; the first match ends the scan.
                        if (expected.contains(r.rdataToString())) {
                            isPreferredDohResponse[0] = true;
                            break;
                        }
                    }
                }

                // Both listener paths notify, so the waiting thread wakes on an answer and on an
                // error alike.
                synchronized (recordLock) {
                    recordLock.notify();
                }
            }

            @Override
            public void handleException(Object id, Exception e) {
                LOG.warn("OffNet: exception (server={}, query={}/{}) {}", nameserver, host, recordTypeInt, e.getMessage());
                synchronized (recordLock) {
                    recordLock.notify();
                }
            }
        });
        // If the reply arrives before this wait starts, its notify is not seen and the wait runs
        // for the full timeout, but the flag already set is still returned. An interrupt just ends
        // the wait.
        synchronized (recordLock) {
            try {
                recordLock.wait(dnsConfig.getTimeoutMillis());
            } catch (InterruptedException ex) {
            }
        }

        return isPreferredDohResponse[0];
    }

    /**
     * Fetches the provider configuration. A ServerErrorException starts a key rollover, and a
     * KeyUnchangedException counts as success with no new config. Failures reschedule through
     * RetryRunnable with a retryCount-second delay while retryCount is below 3.
     */
    public void fetchConfiguration(final int retryCount, AkamaiException e,
                                    final ResultCallback<Boolean> completionHandler) {
        if (!casClient.supportsCall(AuthProviderConfig.Calls.CONFIGURE.toString())) {
            LOG.warn("Auth: configure not configured");
            completionHandler.callback(true);
            return;
        }

        boolean success = true;
        for (int i = 0; i < 1; i++) {
            LOG.warn("Auth: getting configuration i={}", i);
            try {
                EntitlementParams params = this.deviceState.loadRegistrationInfo();
                CasConfigurationRequest req = new CasConfigurationRequest(
                        params.apiDomain, buildCredential(), this.deviceState.getCustomerId(),
                        this.deviceState.getDeviceId(), this.deviceState.getSoftwareVersion(),
                        this.deviceState.getConfigVersion());

                try {
                    CasConfigurationResponse response = casClient.getConfiguration(req);
                    deviceState.onConfigurationResponse(response);
                    break;
                } catch (KeyUnchangedException ke) {
                    LOG.info("Auth: configuration unchanged");
                    deviceState.onConfigurationResponse(null);
                    break;
                }
            }
            catch (ServerErrorException e2) {
                startKeyRollover(e2, 0, null);
                success = false;
                break;
            }
            catch (Exception e2) {
                LOG.warn("Auth: configure failed " + e2.getMessage(), e2);
                if (e2 instanceof AkamaiException) {
                    // e keeps the caller's error unless a recoverable one replaces it; for
                    // configuration only ResponseErrorException and CasRequestException qualify.
                    if (isRecoverableError(CasConfigurationRequest.class, e2)) {
                        e = (AkamaiException)e2;
                    }
                    if (e2 instanceof ErrorResponseException) {
                        onInvalidVersion(false);
                        LOG.warn("Invalid Client version");
                        success = false;
                        break;
                    }
                }
                success = false;
            }
        }
    
        if (!success) {
            // Example: retryCount 1 schedules a RetryRunnable after 1000 ms and returns without
            // calling completionHandler. At retryCount 3 the remembered error, if any, goes to
            // onRegistrationFailed2 as a background failure and the handler gets false.
            if (retryCount < 3) {
                TaskScheduler.INSTANCE.scheduleTask(new RetryRunnable(this, retryCount,
                                    e, completionHandler) , retryCount * 1000, 0);
                return;
            } else if (e != null){
                onRegistrationFailed2(false, e);
            }
        }
        completionHandler.callback(success);
    }

    /**
     * Starts an authorize chain at retryCount 0 with no prior error.
     */
    public void authorizeOnce(ResultCallback<CasAuthorizeResponse> completionHandler, ResultCallback<Boolean> onFailure) {
        authorize(completionHandler, 0, null, onFailure);
    }

    public void authorize(ResultCallback<CasAuthorizeResponse> completionHandler,
                           int retryCount, AkamaiException e, ResultCallback<Boolean> onFailure) {
        // Without an authorize call configured, onFailure gets true and completionHandler is never
        // called.
        if (!casClient.supportsCall(AuthProviderConfig.Calls.AUTHORIZE.toString())) {
            LOG.warn("Auth: authorize not configured");
            onFailure.callback(true);
            return;
        }

        boolean success = true;
        CasAuthorizeRequest req = null;
        for (int i = 0; i < 1; i++) {
            LOG.warn("Auth: getting auth token i={}", i);
            try {
                EntitlementParams params = this.deviceState.loadRegistrationInfo();
                req = new CasAuthorizeRequest(
                            params.apiDomain, buildCredential(), deviceState.getCustomerId(), deviceState.getDeviceId(), this.deviceState.getSoftwareVersion(),
                            deviceState.getConfigVersion());
                CasAuthorizeResponse response = casClient.authorize(req);
                // The response goes to completionHandler inside the try, so an exception thrown by
                // the handler is caught below as an authorize failure.
                completionHandler.callback(response);
                LOG.warn("Auth: authorized");
                success = true;
                break;
            }
            catch (ServerErrorException e2) {
                // As in fetchConfiguration, a server error starts key rollover and leaves the loop
                // as a failure that may still be retried.
                startKeyRollover(e2, 0, null);
                success = false;
                break;
            }
            catch (Exception e2) {
                LOG.warn("Auth: authorize failed", e2);
                    if (e2 instanceof AkamaiException) {
                    if (isRecoverableError(CasAuthorizeRequest.class, e2)) {
                        e = (AkamaiException)e2;
                    }
                    if ((e2 instanceof ErrorResponseException)) {
                        onInvalidVersion(false);
                        success = false;
                         break;
                    }
                }
            }
            // Reached only after the generic catch; the success path and the two breaking catches
            // skip it.
            success = false;
        }

        if (!success) {
            // Same retry rule as fetchConfiguration; RetryWithCallbackRunnable carries both
            // handlers so the retried attempt can report through them.
            if (retryCount < 3) {
                TaskScheduler.INSTANCE.scheduleTask(new RetryWithCallbackRunnable(this, completionHandler,
                                    retryCount, e, onFailure), retryCount * 1000, 0);
                return;
            }
            else if (e != null){
                onRegistrationFailed2(false, e);
            }
        }
        // onFailure receives the final result either way: true after a successful authorization,
        // false once no retry is scheduled.
        onFailure.callback(success);
    }

    public final void scheduleRefreshAfter(final int delayMillis) {
        // Only registered devices get a reset task; the delay is in milliseconds and 0 runs it at
        // once.
        if (deviceState.isRegistered()) {
            TaskScheduler.INSTANCE.scheduleTask(new ResetRunnable(this), delayMillis, 0);
        }
    }

    public final long getRefreshIntervalMs() {
        // Asserts that safe DNS and the custom DNS method are both on. The interval comes from the
        // custom DNS protocol config's auth section, and a lookup error becomes an
        // IllegalStateException.
        Diagnostics.assertTrue(settings.getBoolean(PrefKey.DNS_USE_SAFE_DNS) &&
                               DnsConfig.DnsMethods.CUSTOM.matches(settings.getString(PrefKey.DNS_METHOD)));
        try {
            return getDnsProtocolConfig().getAuth().getRefreshCheckIntervalMS();
        }
        catch (WrappedException ex) {
            throw new IllegalStateException("Misconfigured authenticator");
        }
    }

    public final void scheduleRefresh() {
        // No periodic refresh is scheduled under J2objc.
        if (PlatformFlags.isJ2objcEnabled()) {
            return;
        }

        // The refresher's monitor serializes replacing refreshTask, so concurrent calls here leave
        // one periodic task running.
        synchronized (refresher) {
            if (refreshTask != null) {
                ((TaskScheduler.ScheduledTaskHandle)refreshTask).cancel();
            }

            final long interval = getRefreshIntervalMs();

            // The interval serves as both the first delay and the period.
            refreshTask = TaskScheduler.INSTANCE.scheduleTask(new Runnable() {
                @Override
                public void run() {
                    // Each tick does nothing for an unregistered device. Otherwise a due token
                    // refresh goes through refreshAuthZToken, whose flag blocks duplicates, and a
                    // due configuration refresh is queued only if flag 1 flips from false to true.
                    if (deviceState.isRegistered()) {
                        if (deviceState.isAuthZTokenRefreshDue()) {
                            refresher.refreshAuthZToken();
                        }
                        if (deviceState.isConfigRefreshDue()) {
                            // skip if a configuration refresh is already in progress
                            if (refresher.refreshFlags()[1].compareAndSet(false, true)) {
                                LOG.warn("Auth: refreshing configuration");
                                TaskScheduler.INSTANCE.scheduleTask(new AuthRetryTask(refresher), 0L, 0L);
                            }
                        }
                    }
                }
            }, interval, interval);
        }
    }

    @Override
    public boolean isAvailable() {
        // True when no configured provider matches providerType, or when the device is registered.
        return !hasAuthProvider() || this.deviceState.isRegistered();
    }

    @Override
    public void onNetworkTrafficRedirectingStateChange(ServiceState2 state) {
        // The start of traffic redirection resets authState to 1000 and requests an immediate
        // reset. Every state, including STARTED, is then forwarded to all listeners.
        if (state == ServiceState2.STARTED) {
            LOG.warn("Auth: VPN started");
            final AuthProxyManager session = this.session;
            if (session != null) {
                session.authState = 1000;
                scheduleRefreshAfter(0);
            }
        }
        List<AgentSettingsListener> sl;
        synchronized (protectionListeners) {
            sl = new LinkedList<AgentSettingsListener>(protectionListeners);
        }
        for (AgentSettingsListener s : sl) {
            s.onNetworkTrafficRedirectingStateChange(state);
        }
    }

    @Override
    public void registerProtectionStatusChangeListener(AgentSettingsListener listener) {
        protectionListeners.add(listener);
    }

    @Override
    public void onTrafficChanged(Flag enabledFlag) {
        List<AgentSettingsListener> sl;
        synchronized (protectionListeners) {
            sl = new LinkedList<AgentSettingsListener>(protectionListeners);
        }
        for (AgentSettingsListener s : sl) {
            s.setOtherVpnEnabled(enabledFlag.enabled);
        }
    }

    @Override
    public void onDnsSettingsChanged(FlagResult offlineFlag) {
        List<AgentSettingsListener> sl;
        synchronized (protectionListeners) {
            sl = new LinkedList<AgentSettingsListener>(protectionListeners);
        }
        for (AgentSettingsListener s : sl) {
            s.setCaptiveNetwork(offlineFlag.enabled);
        }
    }

    @Override
    public void onNetworkInfoChanged(ToggleFlag debugFlag) {
        List<AgentSettingsListener> sl;
        synchronized (protectionListeners) {
            sl = new LinkedList<AgentSettingsListener>(protectionListeners);
        }
        for (AgentSettingsListener s : sl) {
            s.setHotspotActive(debugFlag.active);
        }
    }

    @Override
    public void onConnectionChanged(ConnectionTypeHolder connectionChange) {
        final ConnectionType connectionType = connectionChange.connectionType;

        // Only WIFI, CELLULAR and ROAMING make listeners refresh; other types skip that step.
        final boolean connectionChanged = connectionType == ConnectionType.WIFI ||
                connectionType == ConnectionType.CELLULAR ||
                connectionType == ConnectionType.ROAMING;

        LOG.warn("Auth: connection change {} shouldResetOffnetOnnet={}", connectionType, connectionChanged);

        if (connectionChanged) {
            List<AgentSettingsListener> sl;
            synchronized (protectionListeners) {
               sl = new LinkedList<AgentSettingsListener>(protectionListeners);
            }
            for (AgentSettingsListener s : sl) {
                s.refresh();
            }
        }
        // A connection change of any type resets authState to 1000 and requests an immediate
        // reset, before the connection type is broadcast.
        final AuthProxyManager session = this.session;
        if (session != null) {
            session.authState = 1000;
            scheduleRefreshAfter(0);
        }

        // Listeners receive the new type after any refresh above.
        List<AgentSettingsListener> sl;
        synchronized (protectionListeners) {
            sl = new LinkedList<AgentSettingsListener>(protectionListeners);
        }
        for (AgentSettingsListener s : sl) {
            s.setConnectionType(connectionChange.connectionType);
        }
    }

    @Override
    public void onSettingChanged(PrefSession change) {
        // A change to the MMC agent GUID setting reruns bootstrap(false), which selects the
        // provider again and schedules an activation check. Registration and selectProvider's own
        // activation check both wait for this GUID.
        if (change.namespace.equals("mmc_agent_guid")) {
            bootstrap(false);
        }
    }

    public final boolean hasAuthProvider() {
        // Each configured provider's type is compared with providerType, ignoring case; an empty
        // provider map gives false.
        for (AuthProviderConfig c : MoboConfigInstance.get().getGlobal().getAuthProvider().values()) {
            if (c.getType().equalsIgnoreCase(providerType)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isVpnIncluded(InetSocketAddress addr) {
        // The session is read once, so a concurrent selectProvider cannot swap it between the null
        // check and use; with no session nothing counts as included.
        final AuthProxyManager session = this.session;
        return session != null && session.isAllowed(addr);
    }

    @Override
    public boolean isVpnExcluded(InetSocketAddress addr) {
        // Same single read as above; with no session no address counts as excluded.
        final AuthProxyManager session = this.session;
        return session != null && session.authSession.isBlockedAddress(addr);
    }

    @Override
    public void getDnsServers(ResultCallback<List<InetAddress>> addrs) {
        deviceState.addDnsCallback(addrs);
    }

    /**
     * Timeout for calling the auth provider, including the time for 4 tries.
     */
    @Override
    public int getTimeoutMillis() {
        // Sums four calls' timeouts, the retry delays of 0, 1000, 2000 and 3000 ms, and another
        // 4000 ms. Example: timeoutMillis 5000 gives 20000 + 6000 + 4000 = 30000 ms. createSession
        // must have set apiClient first.
        int timeoutSum = apiClient.timeoutMillis * 4;
        for (int i = 0; i < 4; i++) {
            timeoutSum += i * 1000;
        }
        timeoutSum = timeoutSum + 4000;
        return timeoutSum;
    }

    @Override
    public boolean isActivated2() {
        // Without a matching provider the device always counts as activated. With one, it counts
        // as activated only if the stored registration info loads without a WrappedException.
        if (hasAuthProvider()) {
            try {
               deviceState.loadRegistrationInfo();
            }
            catch (WrappedException e) {
                LOG.info("Auth: isActivated() error getting deeplink params", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Lets sessions request a token refresh and see the two in-progress flags: index 0 for token
     * refresh, index 1 for configuration refresh.
     */
    public interface AuthRefresher {
        void refreshAuthZToken();
        AtomicBoolean[] refreshFlags();
    }

    /**
     * The authenticator's own refresher; sessions ask it for a token refresh.
     */
    public abstract class DefaultAuthRefresher implements AuthRefresher {
        /**
         * Gives holders of the refresher a reference back to the authenticator that owns it.
         */
        public final CasAuthenticator authenticator = CasAuthenticator.this;

        /**
         * Delegates to refreshAuthZToken, so it is subject to the same flag that allows one queued
         * token refresh at a time.
         */
        public void refreshAuth() {
            refreshAuthZToken();
        }
    }
}
