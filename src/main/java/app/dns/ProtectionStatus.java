/*
 * Keeps a snapshot of network and service conditions (on-net, off-net, protected network ID,
 * connection type, redirecting state, suspension, other VPN, hotspot, registration) and derives
 * from them whether the device counts as protected. Most setters compare the incoming value with
 * the stored one, store it, relay it to every registered AgentSettingsListener through a copy of
 * the listener list, and then call setProtected(isProtected()) so the derived state follows. The
 * instance is itself a listener: the constructor adds it to the proxy controller's listeners and
 * registers it with the certificate validator and the connectivity monitor, so their callbacks
 * arrive at these setters. isProtected mixes local fields with live queries to the proxy
 * controller, provider authorization and preferences, so its answer can change without any setter
 * being called.
 */
package app.dns;

import com.melvinor.akamai.protocol.wirerepresentation.ValidatorAPI;
import com.velledex.agent.messaging.model.ConnectionType;

import app.sps.auth.SpsAuthApi;
import app.di.ProxyController;
import app.prefs.Diagnostics;
import app.prefs.PlatformFlags;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ServiceState2;
import app.logging.LoggerProvider;
import app.cache.usage.AgentSettingsListener;
import app.report.events.ReportEventListener;
import f.g.setup.ProtectionStatusSource;
import app.account.match.ProxyService;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Tracks the protection status and notifies registered listeners of changes.
 */
public class ProtectionStatus implements ProtectionStatusSource, AgentSettingsListener {

    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(ProtectionStatus.class.getSimpleName());
    public final PreferencesApi settings;
    /**
     * Guarded by its own monitor. Every notification copies it inside synchronized (listeners) and
     * iterates the copy, so a listener may register or unregister during a callback without a
     * ConcurrentModificationException.
     */
    public final List<AgentSettingsListener> listeners;

    /**
     * Whether the device is registered.
     */
    public boolean registered;
    /**
     * Three states: null means not yet known, and isOffNet treats null as off-net. It goes back to
     * null on refresh and when redirecting stops, and is forced to false once a protected network
     * ID is set.
     */
    public Boolean offNet;
    /**
     * Raw flag from setOnNet only; isOnNet also counts a known protected network ID as on-net.
     */
    public boolean onNet;
    /**
     * Kept only for change detection in setProviderGood; isProviderGood asks provider
     * authorization instead of reading this field.
     */
    public Boolean providerGood;
    /**
     * Last value published through setProtected, compared against each recomputation so listeners
     * and the event logger hear only real transitions.
     */
    public boolean protectedState;
    /**
     * When non-empty it makes isOnNet true and isOffNet false; it is cleared whenever the
     * connection type leaves Wi-Fi.
     */
    public String protectedNetworkId;
    /**
     * Current network connection type.
     */
    public ConnectionType connectionType;
    /**
     * Current service state.
     */
    public ServiceState2 redirectingState;
    /**
     * Whether protection is suspended.
     */
    public boolean suspended;
    /**
     * Whether the current network is captive.
     */
    public boolean captiveNetwork;
    /**
     * Whether another VPN is active.
     */
    public boolean otherVpnEnabled;

    /**
     * Queried live by isUserDisabled and isVpnProfileRevoked; this object sits in its listeners
     * list.
     */
    public final ProxyController protectionService;
    /**
     * Answers isRegistered.
     */
    public final ProxyService connectivityMonitor;
    /**
     * Supplies both the provider-good answer and the authorization-token check that the off-net
     * clause of isProtected needs.
     */
    public final SpsAuthApi providerAuthorization;
    /**
     * Receives a timestamped state code on every protected transition.
     */
    public final ReportEventListener eventLogger;

    /**
     * Whether a hotspot is active.
     */
    public boolean hotspotActive;

    /**
     * Registration with the three sources comes after every field is assigned, so a callback
     * arriving from them finds the collaborators and initial state in place. The initial
     * connection type is stored directly, without the Wi-Fi check that setConnectionType applies;
     * the protected network ID starts null anyway.
     */
    public ProtectionStatus(final ProxyController protectionService,
                            final ValidatorAPI certificateValidator,
                            final ProxyService connectivityMonitor,
                            final SpsAuthApi providerAuthorization,
                            final ReportEventListener eventLogger,
                            final PreferencesApi settings,
                            final ConnectionType initialConnectionType) {
        this.listeners = new ArrayList<AgentSettingsListener>();
        this.offNet = null;
        // Starting at STOPPED with offNet null and onNet false makes isInitializing true and
        // isRedirecting false, so the off-net clause of isProtected stays false until the state
        // changes.
        this.redirectingState = ServiceState2.STOPPED;
        this.protectionService = protectionService;
        this.connectivityMonitor = connectivityMonitor;
        this.providerAuthorization = providerAuthorization;
        this.eventLogger = eventLogger;
        this.settings = settings;
        this.connectionType = initialConnectionType;
        // The controller's list field is used directly, so the add is done while holding the
        // controller's monitor.
        synchronized (protectionService) {
            protectionService.listeners.add(this);
        }
        certificateValidator.registerProtectionStatusChangeListener(this);
        connectivityMonitor.registerProtectionStatusChangeListener(this);
    }

    /**
     * Gets the current connection type.
     *
     * @return The current connection type.
     */
    @Override
    public ConnectionType getConnectionType() {
        return this.connectionType;
    }

    /**
     * Like the other notify methods, it is synchronized on this, so two threads sending
     * notifications deliver whole rounds one after the other rather than interleaved.
     */
    public synchronized void notifyCaptiveNetwork(boolean isCaptiveNetwork) {

        // The copy is taken under the list lock, so a listener added or removed during delivery
        // affects only later rounds.
        List<AgentSettingsListener> listenersCopy;
        synchronized (this.listeners) {
            listenersCopy = new LinkedList<AgentSettingsListener>(this.listeners);
        }
        for (AgentSettingsListener tempListener : listenersCopy) {
            tempListener.setCaptiveNetwork(isCaptiveNetwork);
        }
    }

    /**
     * Called by setOffNet only after the stored value has changed, and before protection is
     * recomputed.
     */
    public final synchronized void notifyOffNet(boolean enabled) {

        List<AgentSettingsListener> listenersCopy;
        synchronized (this.listeners) {
            listenersCopy = new LinkedList<AgentSettingsListener>(this.listeners);
        }
        for (AgentSettingsListener tempListener : listenersCopy) {
            tempListener.setOffNet(enabled);
        }
    }

    /**
     * Notifies on net status.
     */
    public final synchronized void notifyOnNet(boolean enabled) {

        List<AgentSettingsListener> listenersCopy;
        synchronized (this.listeners) {
            listenersCopy = new LinkedList<AgentSettingsListener>(this.listeners);
        }
        for (AgentSettingsListener tempListener : listenersCopy) {
            tempListener.setOnNet(enabled);
        }
    }

    /**
     * Notifies listeners of the suspended status.
     */
    public final synchronized void notifySuspended(boolean enabled) {

        List<AgentSettingsListener> listenersCopy;
        synchronized (this.listeners) {
            listenersCopy = new LinkedList<AgentSettingsListener>(this.listeners);
        }
        for (AgentSettingsListener tempListener : listenersCopy) {
            tempListener.setSuspended(enabled);
        }
    }

    /**
     * This is the on-net callback. It acts only on a real change, notifies
     * listeners, and then recomputes the protected state, since isProtected depends on on-net.
     */
    @Override
    public void setOnNet(final boolean isOnNet) {

        final boolean oldOnNet = this.onNet;
        if (oldOnNet != isOnNet) {
            this.onNet = isOnNet;
            LOG.warn("Status: on-net now {}", isOnNet);
            notifyOnNet(isOnNet);
            // Example: onNet turning true with a Wi-Fi or cellular connection makes isProtected
            // true through its first clause, whatever the redirecting state or authorization.
            setProtected(isProtected());
        }
    }

    /**
     * Notifies listeners that the user disabled status changed.
     */
    public final synchronized void notifyUserDisabled(boolean enabled) {

        List<AgentSettingsListener> listenersCopy;
        synchronized (this.listeners) {
            listenersCopy = new LinkedList<AgentSettingsListener>(this.listeners);
        }
        for (AgentSettingsListener tempListener : listenersCopy) {
            tempListener.setUserDisabled(enabled);
        }
    }

    /**
     * Notifies listeners if vpn permission was revoked.
     */
    public final synchronized void notifyVpnRevoked(boolean enabled) {

        List<AgentSettingsListener> listenersCopy;
        synchronized (this.listeners) {
            listenersCopy = new LinkedList<AgentSettingsListener>(this.listeners);
        }
        for (AgentSettingsListener tempListener : listenersCopy) {
            tempListener.setVpnRevoked(enabled);
        }
    }

    /**
     * This is the protected-state callback. It is the single place where protectedState changes
     * and where event 1003 or 1004 is reported. Because it is a no-op when the value is unchanged,
     * the other setters can call setProtected(isProtected()) freely after every change.
     */
    @Override
    public void setProtected(final boolean isProtected) {

        final boolean oldProtected = this.protectedState;
        if (oldProtected != isProtected) {
            this.protectedState = isProtected;
            LOG.warn("Status: protected now {}", isProtected);
            // Wall-clock milliseconds taken at the transition, before any listener is told.
            eventLogger.onFeatureStateChange(System.currentTimeMillis(), isProtected ? 1003 : 1004);
            final List<AgentSettingsListener> listenersCopy;
            synchronized (this.listeners) {
                listenersCopy = new LinkedList<AgentSettingsListener>(this.listeners);
            }
            LOG.debug("Status: ProtectionStatusChangeListeners - [{}]", listenersCopy);
            for (AgentSettingsListener tempListener : listenersCopy) {
                tempListener.setProtected(isProtected);
            }
        }
    }

    /**
     * This is the suspended callback. It relays the change to listeners through setSuspended
     * and then recomputes protection.
     */
    @Override
    public void setSuspended(final boolean isSuspended) {

        final boolean wasSuspended = this.suspended;
        if (wasSuspended != isSuspended) {
            this.suspended = isSuspended;
            LOG.warn("Status: suspended now {}", isSuspended);
            notifySuspended(isSuspended);
            setProtected(isProtected());
        }
    }

    /**
     * There is no stored field or change check here: every call is logged and relayed, and the
     * revoked state itself comes from preferences in isVpnProfileRevoked, so the argument only
     * reaches listeners.
     */
    @Override
    public void setVpnRevoked(final boolean isVpnRevoked) {

        LOG.warn("Status: VPN profile revoked now {}", isVpnRevoked);
        notifyVpnRevoked(isVpnRevoked);
        setProtected(isProtected());
    }

    /**
     * Only forwards the request; this object's own protected state is not recomputed here.
     */
    @Override
    public void recheckProtection() {

        final List<AgentSettingsListener> listenersCopy;
        synchronized (this.listeners) {
            listenersCopy = new LinkedList<AgentSettingsListener>(this.listeners);
        }
        for (AgentSettingsListener tempListener : listenersCopy) {
            tempListener.recheckProtection();
        }
    }

    @Override
    public void setProtectedNetworkId(final String protectedNetworkId) {

        // Null-safe comparison: null to a value, a value to null and one value to a different one
        // count as changes; null to null and equal strings do not.
        final boolean changed = this.protectedNetworkId != null
                ? !this.protectedNetworkId.equals(protectedNetworkId)
                : protectedNetworkId != null;
        if (changed) {
            LOG.warn("Status: Protected Network ID - {}", protectedNetworkId);
            this.protectedNetworkId = protectedNetworkId;
            if (this.hasProtectedNetwork()) {
                // The field is written directly, so listeners get no setOffNet call and this
                // method does not recompute protection. Clearing the ID later leaves offNet at
                // false.
                this.offNet = false;
            }
            // Holding this serialises the relay with the synchronized notify methods and with
            // registration.
            synchronized (this) {
                final List<AgentSettingsListener> listenersCopy;
                synchronized (this.listeners) {
                    listenersCopy = new LinkedList<AgentSettingsListener>(this.listeners);
                }
                for (AgentSettingsListener tempListener : listenersCopy) {
                    tempListener.setProtectedNetworkId(protectedNetworkId);
                }
            }
        }
    }

    @Override
    public void setOtherVpnEnabled(final boolean otherVpnEnabled) {

        // otherVpnEnabled feeds evaluateVpnProfileRevoked, which is why protection is recomputed
        // after the relay.
        if (this.otherVpnEnabled != otherVpnEnabled) {
            LOG.warn("Status: Other Vpn enabled - {}", otherVpnEnabled);
            this.otherVpnEnabled = otherVpnEnabled;
            synchronized (this) {
                final List<AgentSettingsListener> listenersCopy;
                synchronized (this.listeners) {
                    listenersCopy = new LinkedList<AgentSettingsListener>(this.listeners);
                }
                for (AgentSettingsListener tempListener : listenersCopy) {
                    tempListener.setOtherVpnEnabled(otherVpnEnabled);
                }
            }
            setProtected(isProtected());
        }
    }

    /**
     * Returns the per-network state to its startup values. offNet goes back to null (unknown) and
     * providerGood to false. Listeners are not told about each field; only the protected state is
     * recomputed, which may fire a single setProtected.
     */
    @Override
    public void refresh() {

        LOG.warn("Status: reset");
        this.offNet = null;
        this.onNet = false;
        this.providerGood = false;
        this.protectedNetworkId = null;
        this.captiveNetwork = false;
        this.suspended = false;
        // Example: with onNet false and no ID the first clause of isProtected fails, and
        // isInitializing is true unless redirecting is STARTED, because offNet is now null. So the
        // result is false unless redirecting has already started and every other off-net check
        // passes.
        setProtected(isProtected());
    }

    @Override
    public boolean isRegistered() {

        // This reads the connectivity monitor rather than the registered field, which setRegistered
        // maintains separately.
        return this.connectivityMonitor.isSecured();
    }

    /**
     * The service stays in the foreground while the user keeps protection on and the device is
     * registered with its providers.
     */
    @Override
    public boolean isForegroundRequired() {
        return isRegistered() && !isUserDisabled();
    }

    @Override
    public boolean isOffNet() {

        // A known protected network always makes this false; otherwise unknown counts as off-net.
        // Example: offNet null and no ID gives true, offNet false gives false, and any non-empty
        // ID gives false whatever offNet holds.
        final boolean result = !(hasProtectedNetwork()) &&
                (this.offNet == null || this.offNet);
        // The same pattern recurs in the other checks: the result is logged at warn when
        // PlatformFlags reports J2objc, otherwise at info, and the returned value does not depend
        // on the flag.
        if (PlatformFlags.isJ2objcEnabled()) {
            LOG.warn("isOffNet={}", result);
        } else {
            LOG.info("isOffNet={}", result);
        }
        return result;
    }

    @Override
    public void setOffNet(boolean enabled) {

        // null always counts as a change, so the first report after startup, refresh or a stop is
        // relayed even if its value matches.
        if (this.offNet == null || this.offNet != enabled) {
            this.offNet = enabled;
            LOG.warn("Status: off-net now {}", this.offNet);
            notifyOffNet(enabled);
            setProtected(isProtected());
        }
    }

    @Override
    public boolean isProtected() {

        // Two separate routes to protection: on-net with a usable connection, or the full off-net
        // route. Because of short-circuiting, the off-net queries run only when the first clause
        // fails. Example: onNet false, no ID, state STARTED, offNet null, and the controller,
        // preferences and authorization all favourable: isInitializing is false because of
        // STARTED, isOffNet is true because offNet is null, so the result is true. Each helper
        // logs, so one call writes several log lines.
        final boolean result =
                (isOnNet() && hasConnection()) ||
                        (!isInitializing() &&
                                !isVpnProfileRevoked() &&
                                !isUserDisabled() &&
                                isRedirecting() &&
                                isProviderGood() &&
                                providerAuthorization.hasAuthZToken() &&
                                isOffNet());

        return result;
    }

    @Override
    public void setProviderGood(final boolean isProviderGood) {
        // A null stored value counts as a change here too. After refresh the field holds false,
        // not null, so a false report that follows a refresh is neither relayed nor recomputed.
        if (this.providerGood == null || this.providerGood != isProviderGood) {
            this.providerGood = isProviderGood;
            LOG.warn("Status: providerGood now {}", this.providerGood);
            final List<AgentSettingsListener> listenersCopy;
            synchronized (this.listeners) {
                listenersCopy = new LinkedList<AgentSettingsListener>(this.listeners);
            }
            for (AgentSettingsListener tempListener : listenersCopy) {
                tempListener.setProviderGood(isProviderGood);
            }
            setProtected(isProtected());
        }
    }

    /**
     * Checks whether the provider is good.
     *
     * @return True if the provider is good.
     */
    @Override
    public boolean isProviderGood() {

        // Comes from provider authorization, not from the providerGood field.
        final boolean result = this.providerAuthorization.isProviderGood();
        if (PlatformFlags.isJ2objcEnabled()) {
            LOG.warn("isProviderGood={}", result);
        } else {
            LOG.info("isProviderGood={}", result);
        }
        return result;
    }

    @Override
    public boolean isUserDisabled() {

        final boolean isEnabled = protectionService.isAnyFeatureEnabled();
        final boolean isSafeWebEnabled = protectionService.isBlockingActive();
        // Example: enabled and blocking both true gives false; either one false gives true, so the
        // off-net clause of isProtected fails.
        final boolean result = !(isEnabled && isSafeWebEnabled);
        if (PlatformFlags.isJ2objcEnabled()) {
            LOG.warn("isUserDisabled={} isEnabled={} isSafeWebEnabled={}", result, isEnabled, isSafeWebEnabled);
        } else {
            LOG.info("isUserDisabled={} isEnabled={} isSafeWebEnabled={}", result, isEnabled, isSafeWebEnabled);
        }
        return result;
    }

    /**
     * Gets the current networkTrafficRedirectingState.
     *
     * @return the current {@link ServiceState2}.
     */
    @Override
    public ServiceState2 getRedirectingState() {
        return redirectingState;
    }

    @Override
    public boolean isVpnProfileRevoked() {
        final boolean isEnabled = protectionService.isAnyFeatureEnabled();
        // The feature-enabled flag is passed as ignoreOtherVpn: with a feature enabled a foreign
        // VPN is not counted, and with none enabled an active foreign VPN keeps the result false.
        return evaluateVpnProfileRevoked(isEnabled);
    }

    /**
     * Evaluates if vpn profile was revoked by user.
     *
     * @param ignoreOtherVpn If enabled it ignores whether a foreign vpn is active.
     * @return True if the user revoked the vpn profile.
     */
    public boolean evaluateVpnProfileRevoked(boolean ignoreOtherVpn) {

        final boolean hasVpnPermission = settings.getBoolean(PrefKey.HASVPN);
        final boolean isUserRevoked = settings.getBoolean(PrefKey.VPN_REVOKED);

        // Example: permission held and not revoked gives false. Permission missing, ignoreOtherVpn
        // false and another VPN active also gives false. Permission missing and ignoreOtherVpn
        // true gives true.
        final boolean result = !((hasVpnPermission && !isUserRevoked) || (!ignoreOtherVpn && this.otherVpnEnabled));
        if (PlatformFlags.isJ2objcEnabled()) {
            LOG.warn("isVPNProfileRevoked={} hasVpnPermission={} isUserRevoked={} ignoreOtherVpn={} otherVpnEnabled={}",
                    result, hasVpnPermission, isUserRevoked, ignoreOtherVpn, this.otherVpnEnabled);
        } else {
            LOG.info("isVPNProfileRevoked={} hasVpnPermission={} isUserRevoked={} ignoreOtherVpn={} otherVpnEnabled={}",
                    result, hasVpnPermission, isUserRevoked, ignoreOtherVpn, this.otherVpnEnabled);
        }
        return result;
    }

    /**
     * Is true if network traffic redirecting has started.
     */
    public final boolean isRedirecting() {

        // Only STARTED counts; STARTING and STOPPED both give false.
        final boolean result = ServiceState2.STARTED == this.redirectingState;
        if (PlatformFlags.isJ2objcEnabled()) {
            LOG.warn("isRedirecting={}", result);
        } else {
            LOG.info("isRedirecting={}", result);
        }
        return result;
    }

    /**
     * Checks whether the service is still initializing.
     *
     * @return True if the service is currently initializing.
     */
    @Override
    public boolean isInitializing() {

        final boolean onNet = isOnNet();
        // Never initializing once STARTED or on-net; otherwise initializing while STARTING or
        // while offNet is unknown. Example: STOPPED with offNet false and not on-net gives false;
        // STOPPED with offNet null gives true.
        final boolean result = this.redirectingState != ServiceState2.STARTED &&
                !onNet && (this.redirectingState == ServiceState2.STARTING || this.offNet == null);
        if (PlatformFlags.isJ2objcEnabled()) {
            LOG.warn("isInitializing={} isRegistered={} networkTrafficRedirectingState={} offNet={} isOnNet={}", result, this.registered, this.redirectingState, this.offNet, onNet);
        } else {
            LOG.info("isInitializing={} isRegistered={} networkTrafficRedirectingState={} offNet={} isOnNet={}", result, this.registered, this.redirectingState, this.offNet, onNet);
        }
        return result;
    }

    /**
     * Is true if protection is suspended.
     *
     * @return True if protection is suspended.
     */
    @Override
    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Is true if there is a secure/protected network.
     *
     * @return True if there is a protected network.
     */
    public boolean hasProtectedNetwork() {
        // Pulls isOnNet and isOffNet in opposite directions: a known ID makes the device on-net
        // and never off-net.
        return !StringUtils.isEmpty(this.protectedNetworkId);
    }

    /**
     * Is true if there is a connection, Wi-Fi or Cellular.
     *
     * @return True if there is a connection.
     */
    public boolean hasConnection() {
        // NONE and NA are treated like null, as no connection.
        return this.getConnectionType() != null &&
                ConnectionType.NONE != this.getConnectionType() &&
                ConnectionType.NA != this.getConnectionType();
    }

    /**
     * Is true if on-net or a protected network is known.
     *
     * @return True if on-net.
     */
    @Override
    public boolean isOnNet() {

        // A known protected network ID counts as on-net even when the onNet flag is false.
        final boolean result = this.onNet || hasProtectedNetwork();
        if (PlatformFlags.isJ2objcEnabled()) {
            LOG.warn("isOnNet={}: onNet={}, protectedNetworkId={}", result, this.onNet, this.protectedNetworkId);
        } else {
            LOG.info("isOnNet={}: onNet={}, protectedNetworkId={}", result, this.onNet, this.protectedNetworkId);
        }
        return result;
    }

    @Override
    public boolean isCaptiveNetwork() {
        return captiveNetwork;
    }

    /**
     * Is true if a 3rd Party Vpn is on.
     *
     * @return True if a 3rd Party Vpn is on.
     */
    @Override
    public boolean isOtherVpnEnabled() {
        return otherVpnEnabled;
    }

    @Override
    public void setHotspotActive(final boolean hotspotActive) {

        // hotspotActive is not an input of isProtected, so the recomputation at the end only
        // reflects the live queries isProtected makes.
        if (this.hotspotActive != hotspotActive) {
            LOG.warn("Status: Hotspot active - {}", hotspotActive);
            this.hotspotActive = hotspotActive;
            synchronized (this) {
                final List<AgentSettingsListener> listenersCopy;
                synchronized (this.listeners) {
                    listenersCopy = new LinkedList<AgentSettingsListener>(this.listeners);
                }
                for (AgentSettingsListener tempListener : listenersCopy) {
                    tempListener.setHotspotActive(hotspotActive);
                }
            }
            setProtected(isProtected());
        }
    }

    /**
     * Updates networkTrafficRedirectingState state.
     *
     * @param currentState The current state of the service {@link ServiceState2}.
     */
    @Override
    public void onNetworkTrafficRedirectingStateChange(final ServiceState2 currentState) {

        // A repeated state returns here before the null assertion, so only a real change is
        // checked and stored.
        if (this.redirectingState != currentState) {
            Diagnostics.assertWithMessage(currentState != null, "NetworkTrafficRedirectingState should be non-null");
            this.redirectingState = currentState;
            if (currentState == ServiceState2.STOPPED) {
                LOG.warn("Status: networkTrafficRedirectingState now {}, offNet now null", currentState);
                // Stopping makes offNet unknown again, so isInitializing turns true and isOffNet
                // treats the device as off-net until the next setOffNet.
                this.offNet = null;
            } else {
                LOG.warn("Status: networkTrafficRedirectingState now {}", currentState);
            }
            final List<AgentSettingsListener> listenersCopy;
            synchronized (this.listeners) {
                listenersCopy = new LinkedList<AgentSettingsListener>(this.listeners);
            }
            for (AgentSettingsListener tempListener : listenersCopy) {
                tempListener.onNetworkTrafficRedirectingStateChange(currentState);
            }
            setProtected(isProtected());
        }
    }

    @Override
    public boolean isHotspotActive() {
        return hotspotActive;
    }

    /**
     * Registers a protection status change listener.
     *
     * @param listener The listener of interest.
     */
    @Override
    public synchronized void registerProtectionStatusChangeListener(final AgentSettingsListener listener) {
        // The lock order this and then listeners matches the notify methods and the setters that
        // hold this, so no two locks in this class are taken in opposite orders.
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    /**
     * Unregisters a protection status change listener.
     *
     * @param listener the one that is no longer listening.
     */
    @Override
    public synchronized void unregisterProtectionStatusChangeListener(final AgentSettingsListener listener) {
        synchronized (this.listeners) {
            // List.remove drops only the first equal entry; a listener registered twice is
            // notified twice and must be unregistered twice.
            this.listeners.remove(listener);
        }
    }

    @Override
    public void setCaptiveNetwork(boolean captiveNetwork) {
        // Captive state is not an input of isProtected, so unlike most setters this one does not
        // recompute protection. refresh clears the field without notifying.
        if (this.captiveNetwork != captiveNetwork) {
            this.captiveNetwork = captiveNetwork;
            LOG.warn("Status: Captive Network Changed - {}", captiveNetwork);
            notifyCaptiveNetwork(captiveNetwork);
        }
    }

    @Override
    public void setConnectionType(ConnectionType connectionType) {

        if (this.connectionType != connectionType) {
            this.connectionType = connectionType;

            // A protected network ID is kept only on Wi-Fi. Any other type, or null, clears it
            // through setProtectedNetworkId, which notifies listeners of the null ID.
            if (this.connectionType == null || ConnectionType.WIFI != this.connectionType) {
                LOG.warn("Status: connectionType now {}, resetting Protected Network ID", this.connectionType);
                this.setProtectedNetworkId(null);
            } else {
                LOG.warn("Status: connectionType now WIFI");
            }

            // Listeners receive the new type after any cleared-ID notification from
            // setProtectedNetworkId, so on leaving Wi-Fi they see the ID drop first.
            final List<AgentSettingsListener> listenersCopy;
            synchronized (this.listeners) {
                listenersCopy = new LinkedList<AgentSettingsListener>(this.listeners);
            }
            for (AgentSettingsListener tempListener : listenersCopy) {
                tempListener.setConnectionType(connectionType);
            }
            // Example: switching to NONE while onNet is true makes hasConnection false, which
            // removes the first clause of isProtected.
            setProtected(isProtected());
        }
    }

    /**
     * Returns the protected network ID.
     *
     * @return the protected network ID.
     */
    @Override
    public String getProtectedNetworkId() {
        return protectedNetworkId;
    }

    @Override
    public String toString() {
        // Calls the live checks, so building the string queries the collaborators and writes their
        // log lines.
        return "ProtectionStatus{" +
                "registered=" + isRegistered() +
                ", offNet=" + offNet +
                ", onNet=" + onNet +
                ", suspended=" + suspended +
                ", redirecting=" + redirectingState +
                ", initializing=" + isInitializing() +
                ", userDisabled=" + isUserDisabled() +
                ", isVpnProfileRevoked=" + isVpnProfileRevoked() +
                ", connectionType=" + connectionType +
                ", haveAuthZ=" + providerAuthorization.hasAuthZToken() +
                ", isProviderGood=" + isProviderGood() +
                ", protectedNetworkId=" + protectedNetworkId +
                '}';
    }

    @Override
    public void setUserDisabled(final boolean userDisabled) {
        // No change check: every call is relayed, and the disabled state isProtected uses comes
        // from the proxy controller, not from this argument.
        LOG.warn("Status: user disabled now {}", userDisabled);
        notifyUserDisabled(userDisabled);
        setProtected(isProtected());
    }

    @Override
    public void setRegistered(final boolean isRegistered) {

        // The stored field appears only in isInitializing's log line; isProtected and isRegistered
        // do not read it.
        if (this.registered != isRegistered) {
            this.registered = isRegistered;
            synchronized (this) {
                final List<AgentSettingsListener> listenersCopy;
                synchronized (this.listeners) {
                    listenersCopy = new LinkedList<AgentSettingsListener>(this.listeners);
                }
                for (AgentSettingsListener tempListener : listenersCopy) {
                    tempListener.setRegistered(isRegistered);
                }
            }
            LOG.warn("Status: registered now {}", this.registered);
            setProtected(isProtected());
        }
    }

    @Override
    public void setRetryCount(int count) {
        // no-op
    }
}
