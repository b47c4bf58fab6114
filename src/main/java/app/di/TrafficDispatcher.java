/*
 * Supplies the base proxy session with its Android and app hooks: which destinations count as
 * local, restrict-network allow and deny lists, prompts or notifications for blocked domains,
 * quota intents, SNI on TLS engines, and automatic exclusion of apps that reach local addresses.
 * Most of the remaining overrides return injected collaborators. The constructor registers a
 * redirect listener on the ResponseHandler and a connection listener that caches wifiInfo, which
 * isBlocked uses for its subnet test. recordConnection and onTunnelOpened act only when isBlocked
 * holds, and recordConnection hands off to onTunnelOpened when the foreground app cannot be read.
 */
package app.di;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.manager.ProxyManager;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.BlockedTrafficDetectionConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.CompressionProxyState;
import app.cache.stats.CacheCallback;
import app.cache.stats.CacheConfigHolder;
import app.cache.stats.CacheEventListener;
import app.cache.manager.ReportSink;
import app.cache.manager.SessionContext;
import app.cache.forwarding.BaseProxySession;
import app.cache.forwarding.DcpAccessibilityChecker;
import app.cache.forwarding.CallbackRunnable;
import app.cache.forwarding.DnsBlockDetector;
import app.cache.forwarding.ProxyResolver;
import app.cache.forwarding.ProxyService;
import app.net.callbacks.Headers;
import net.jalvovia.util.InetUtils;
import app.requestid.RequestTag;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.prefs.TaskScheduler;
import app.prefs.RedirectStateListener;
import app.prefs.ServiceState2;
import app.prefs.Transform;
import app.cache.error.CacheException;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.util.FormatHelper;
import net.rallaro.channel.RttEstimator;

import java.io.FileNotFoundException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.slf4j.Logger;

public class TrafficDispatcher extends BaseProxySession {
	/**
	 * Set in the static block at the end of the class and named after the simple class name.
	 */
	public static final Logger LOG;

	public final app.cache.manager.NetworkController clientController;

	public final CompressionProxyState connectionProvider;

	public final DataCompressionProxyManager proxyManager;

	public final app.cache.usage.CacheService2 connectionState;

	public final app.cache.usage.ConnectionStats resolverConfig;

	/**
	 * Written only by the constructor's connection listener when the type becomes Wi-Fi. It is
	 * null until the first such event and otherwise holds the last Wi-Fi info read.
	 */
	public WifiInfo wifiInfo;

	public final ProxyService appResolver;

	public final ReportSink appBlocker;

	public final app.cache.manager.NetworkStateController vpnController;

	public final f.g.q.j.database.AccountFileDao statsCollector;

	public final app.cache.manager.ConnectionStateListener redirectController;

	public final ProxyResolver addressProvider;

	public final app.cache.forwarding.DataCompressionListener dcpManager;

	public final app.cache.usage.SettingsReader policyStore;

	public final app.prefs.NetworkPolicy settings;

	public final app.cache.usage.QuotaTracker networkChecker;

	public final app.cache.reader.StampProvider stampProvider;

	public final Context context;

	/**
	 * Read once in the constructor, so later global config updates do not change it.
	 */
	public final BlockedTrafficDetectionConfig blockedTrafficConfig;

	public final app.bandwidth.NetworkRestrictions restrictNetworkManager;

	public final app.cache.manager.ProxyControlBase notificationSettings;

	public final RttEstimator stats = new RttEstimator();

	/**
	 * Set by setCurrentUrl and returned by getSessionId; empty until the first set.
	 */
	public String currentApp = "";

	/**
	 * Created and registered on eventBus in the constructor; it calls
	 * redirectController.onChanged(true, true) when redirecting reaches STARTED.
	 */
	public final app.cache.manager.NetworkRedirectListener trafficRedirect;

	public final app.cache.manager.SessionContext notifier;

	public final app.cache.usage.AgentSettingsStore ssidTracker;

	public final app.cache.usage.ResponseHandler eventBus;

	public final app.cache.forwarding.DataCompressionProber refresher;

	public final app.cache.ConnectionDetailsManager connectionDetails;

	public final app.account.match.ProxyService ipFilter;

	/**
	 * Handles a connection to a destination that isBlocked reports as local. A request whose
	 * User-Agent the global config recognises as a browser is only logged. Otherwise the
	 * foreground app is looked up and passed to appBlocker.setStatus. If that lookup throws
	 * WrappedException, the connection goes to onTunnelOpened, which tries to auto-exclude the
	 * owning app instead.
	 */
	@Override
	public void recordConnection(final int protocol, final InetSocketAddress from, final InetSocketAddress to, app.net.callbacks.HttpRequest request) {
		if (TrafficDispatcher.this.isBlocked(to)) {
			if (request.headers != null) {
				final GlobalConfig global = MoboConfigInstance.get().getGlobal();
				final String userAgent = request.headers.getFirstValue(Headers.HeaderName.USER_AGENT);
				// A missing User-Agent is tested as an empty string, so isBrowserUserAgent never
				// receives null.
				if (global.isBrowserUserAgent(userAgent == null ? "" : userAgent)) {
					LOG.warn(FormatHelper.builder("Ignoring browser user agent: ").append(request.headers.getFirstValue(Headers.HeaderName.USER_AGENT)).toString());
					return;
				}
			}
			try {
				final String app = TrafficDispatcher.this.getCurrentUrl();
				LOG.warn("Local address: " + to + ", app: " + app + "request: " + request.toString());
				appBlocker.setStatus(app);
			} catch (final WrappedException e) {
				TrafficDispatcher.this.onTunnelOpened(protocol, from, to);
			}
		}
	}

	@Override
	public String getSessionId() {
		return currentApp;
	}

	@Override
	public DataCompressionProxyManager getCompressionProxyManager() {
		return proxyManager;
	}

	/**
	 * Returns true when restriction is off or both whitelists are null. Otherwise the uid or the
	 * host must hit a whitelist, and neither may hit a blacklist. Example: restriction enabled,
	 * appWhitelist {10050}, appBlacklist null and a host matching no hostBlacklist entry gives
	 * true for uid 10050. Uid 10060 with a host matching no hostWhitelist entry gives false.
	 */
	@Override
	public boolean matchesRule(final int uid, final String host) {
		final app.bandwidth.NetworkRestrictions restrictions = this.restrictNetworkManager;
		final boolean enabled = restrictions.settings.getBoolean(PrefKey.RESTRICT_NETWORK_ENABLED);
		boolean result = true;
		if (enabled && (restrictions.appWhitelist != null || restrictions.hostWhitelist != null)) {
			final Set<Integer> includedUids = restrictions.appWhitelist;
			if ((includedUids != null && includedUids.contains(Integer.valueOf(uid))) || restrictions.matchesAny(host, restrictions.hostWhitelist)) {
				final Set<Integer> excludedUids = restrictions.appBlacklist;
				if ((excludedUids == null || !excludedUids.contains(Integer.valueOf(uid))) && !restrictions.matchesAny(host, restrictions.hostBlacklist)) {
					// result is still true here, so this is the only allowed path once restriction
					// applies.
					return result;
				}
			}
			result = false;
		}
		return result;
	}

	/**
	 * Tells the user that a domain was blocked. On API 29 and later without overlay permission, it
	 * shows a notification and calls RequestTag.send. Otherwise it starts the configured blacklist
	 * dialog activity, passing the domain and, when present, the request id as extras.
	 */
	@Override
	public void addHeader(final String domain, final Integer requestId) {
		// Android 10 (API 29) limits starting activities from the background, and overlay
		// permission lifts that limit, so only with it, or on older versions, is the dialog
		// opened.
		boolean block = Build.VERSION.SDK_INT >= 29;
		if (block && !Settings.canDrawOverlays(context)) {
			TrafficDispatcher.LOG.warn("Block: showing notification for {}", domain);
			DnsBlockDetector.notifyBlocked(domain, new DnsProtocolConfig.BlockDetectionConfig(), null, notificationSettings);
			RequestTag.send(context, 201, domain, requestId);
		}
		else {
			TrafficDispatcher.LOG.warn("Prompting for domain " + domain);
			final Class<?> acl = CacheUtilities.getDomainBlacklistDialogActivityClass();
			// Throws IllegalStateException, so a missing dialog class reaches the caller as an
			// exception instead of a dropped prompt.
			if (acl == null) {
				TrafficDispatcher.LOG.error("No DomainBlacklistDialogActivity class configured");
				throw new IllegalStateException("No DomainBlacklistDialogActivity class configured");
			}
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity context.
			// REORDER_TO_FRONT brings an already running instance of the dialog forward instead of
			// stacking another.
			Intent at = new Intent(context, acl).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			at.putExtra("domain", domain);
			// request_id is added as an int extra only when a request id exists, so the receiving
			// activity must handle its absence.
			if (requestId != null) {
				at.putExtra("request_id", requestId.intValue());
			}
			context.startActivity(at);
		}
	}

	@Override
	public app.cache.usage.QuotaTracker getSocketSettings() {
		return networkChecker;
	}

	@Override
	public app.account.match.ProxyService getRouteInfo() {
		return ipFilter;
	}

	/**
	 * Decides whether a destination is local to the device's network, in this order. A null
	 * address gives false. A site-local, multicast or IPv4 broadcast address gives true. The Wi-Fi
	 * DHCP server's address gives true. Otherwise the result is true only when the first two bytes
	 * match the device's Wi-Fi IPv4 address.
	 */
	@Override
	public boolean isBlocked(final InetSocketAddress localAddress) {
		if ((localAddress == null) || (localAddress.getAddress() == null)) {
			return false;
		}
		final InetAddress address = localAddress.getAddress();
		final boolean locallyExcluded = address.isSiteLocalAddress() || address.isMulticastAddress()
				|| (address instanceof Inet4Address ? InetUtils.broadcastAddress.equals(address) : address.isMulticastAddress());
		if (locallyExcluded) {
			return true;
		}
		boolean dhcpAddress = false;
		final WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final DhcpInfo dhcpInfo = wm != null ? wm.getDhcpInfo() : null;
		if (dhcpInfo != null) {
			// DhcpInfo packs the IPv4 address into an int with the first octet in the lowest byte,
			// so the bytes are taken from the low end. Example: 0x0101A8C0 gives quads 192, 168,
			// 1, 1.
			final int addr = dhcpInfo.serverAddress;
			final byte[] quads = new byte[4];
			quads[0] = (byte) (addr & 0xFF);
			quads[1] = (byte) ((addr >> 8) & 0xFF);
			quads[2] = (byte) ((addr >> 16) & 0xFF);
			quads[3] = (byte) ((addr >> 24) & 0xFF);
			try {
				final InetAddress dhcpServer = InetAddress.getByAddress(quads);
				if (TrafficDispatcher.LOG.isDebugEnabled()) {
					TrafficDispatcher.LOG.debug("Request address: " + localAddress + " DHCP server: " + dhcpServer);
				}
				dhcpAddress = dhcpServer.equals(localAddress.getAddress());
			} catch (final UnknownHostException e) {
				dhcpAddress = false;
			}

		}
		final boolean mobopxy = dhcpAddress;
		if (mobopxy) {
			return true;
		}
		final WifiInfo info = wifiInfo;
		// With no Wi-Fi info cached there is no subnet to compare, so the address is not treated
		// as local.
		if (info == null) {
			return false;
		}
		// Compare the first two octets with the device's Wi-Fi address
		final int ip = info.getIpAddress();
		final byte byte2 = (byte) (ip >> 8 & 0xff);
		final byte byte1 = (byte) (ip & 0xff);
		// A zero first octet, as when getIpAddress returns 0 for no address, never matches.
		if (byte1 == 0) {
			return false;
		}

		// For an IPv6 destination these are the first two of its sixteen bytes, compared the same
		// way.
		final byte[] parts = localAddress.getAddress().getAddress();
		final byte part1 = parts[0];
		final byte part2 = parts[1];
		return (byte1 == part1) && (byte2 == part2);
	}

	/**
	 * Stores the collaborators and hooks into events. The PreferencesApi goes to the base session,
	 * and the blocked-traffic config is taken from the current global config. A redirect listener
	 * is registered on eventBus, and a connection listener keeps wifiInfo current for isBlocked.
	 */
	public TrafficDispatcher(final Context context, final app.cache.manager.NetworkController clientController, final CompressionProxyState connectionProvider,
			final DataCompressionProxyManager proxyManager, final app.cache.ConnectionDetailsManager connectionDetails, final app.cache.usage.CacheService2 proxyRequestContext,
			final app.cache.usage.ConnectionStats resolverConfig, final ProxyService appResolver, final ReportSink appBlocker, final app.cache.manager.NetworkStateController vpnController,
			final PreferencesApi stats2, final f.g.q.j.database.AccountFileDao appFinder2, final app.cache.forwarding.DataCompressionProber refresher, final app.cache.manager.ConnectionStateListener redirectController,
			final ProxyResolver addressProvider, final app.cache.forwarding.DataCompressionListener dcpManager, final app.cache.usage.SettingsReader policyStore, final app.prefs.NetworkPolicy settings,
			final app.bandwidth.NetworkRestrictions restrictNetworkManager, final app.cache.manager.SessionContext notifier, final app.cache.usage.QuotaTracker networkChecker, final app.cache.reader.StampProvider stampProvider,
			final app.cache.usage.AgentSettingsStore ssidTracker, final app.account.match.ProxyService ipFilter, final app.cache.usage.ResponseHandler eventBus, final app.cache.manager.ProxyControlBase notificationSettings)
	{
		super(stats2);

		this.context = context;
		this.clientController = clientController;
		this.connectionProvider = connectionProvider;
		this.proxyManager = proxyManager;
		this.connectionState = proxyRequestContext;
		this.resolverConfig = resolverConfig;
		this.appResolver = appResolver;
		this.appBlocker = appBlocker;
		this.vpnController = vpnController;
		statsCollector = appFinder2;
		this.redirectController = redirectController;
		this.addressProvider = addressProvider;
		this.dcpManager = dcpManager;
		this.policyStore = policyStore;
		this.settings = settings;
		blockedTrafficConfig = MoboConfigInstance.get().getGlobal().getBlockedTrafficDetectionConfig();
		this.restrictNetworkManager = restrictNetworkManager;
		this.notifier = notifier;
		this.networkChecker = networkChecker;
		this.stampProvider = stampProvider;
		this.ssidTracker = ssidTracker;
		this.eventBus = eventBus;
		this.refresher = refresher;
		// Only the STARTED state reaches redirectController; other states are ignored.
		trafficRedirect = new app.cache.manager.NetworkRedirectListener(new RedirectStateListener() {
			@Override
			public void onNetworkTrafficRedirectingStateChange(final ServiceState2 state) {
				if (state == ServiceState2.STARTED) {
					redirectController.onChanged(true, true);
				}
			}
		});
		eventBus.register(trafficRedirect);
		this.connectionDetails = connectionDetails;
		// Each Wi-Fi connection event replaces wifiInfo with the info read at that moment. Other
		// connection types leave the previous value in place.
		connectionDetails.addConnectionListener(new ResultCallback<ConnectionType>() {
			@Override
			public void callback(final ConnectionType value) {
				if (value == ConnectionType.WIFI) {
					final WifiManager wm = (WifiManager) TrafficDispatcher.this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					if (wm != null) {
						wifiInfo = wm.getConnectionInfo();
					}
				}
			}
		});
		this.ipFilter = ipFilter;
		this.notificationSettings = notificationSettings;
	}

	/**
	 * Delegates to the cache engine returned by clientController.getStatus(), passing the stamp
	 * provider and a callback. For each CacheConfigHolder, the callback builds a new
	 * CacheEventListener from its cacheConfig and connectionStats. FileNotFoundException and
	 * CacheException from that call propagate to the caller.
	 */
	@Override
	public app.bandwidth.HandlerContext openStream(final Integer requestId, final int localAddress, final boolean localPort, final boolean refreshkey,
			final String toDomain, final String timeout) throws FileNotFoundException, CacheException
	{
		return clientController.getStatus().initCacheEngine(null, localAddress, localPort, refreshkey,
				toDomain, timeout, stampProvider, new CacheCallback()
		{
			@Override
			public app.cache.stats.StatisticsListener func(final CacheConfigHolder params) {
				final CacheConfigHolder cp = params;
				final CacheEventListener listener = new CacheEventListener(cp.cacheConfig, cp.connectionStats);
				return listener;
			}
		});
	}

	@Override
	public boolean isClosed() {
		// Reads addressProvider's checked flag on every call, so the result follows that object's
		// state.
		return addressProvider.checked.get();
	}

	@Override
	public void logMessage(final String message) {
		appBlocker.setStatus(message);
	}

	@Override
	public ConnectionType getConnectionType() {
		return connectionDetails.connectionType;
	}

	/**
	 * Runs when quota is reached. It stops dcpManager first, then passes the quota-exhausted
	 * intent with notifier's context and logs it under SessionContext's logger.
	 */
	@Override
	public void close() {
		TrafficDispatcher.LOG.warn("onQuotaReached");
		dcpManager.stop();
		f.e.a.d.d.o.r.b.v0(notifier.context, new Intent("com.velledex.cacheengine.notification.SERVER_QUOTA_EXHAUSTED"));
		SessionContext.LOG.warn("Sent notification {}", "com.velledex.cacheengine.notification.SERVER_QUOTA_EXHAUSTED");
	}

	@Override
	public ProxyService getTracker() {
		return appResolver;
	}

	@Override
	public String describeAddress(final InetSocketAddress addr) {
		// getHostString returns the known host name or the literal address, without a reverse
		// lookup.
		return addr.getHostString();
	}

	/**
	 * Sets SNI on the engine so the server can pick the certificate for hostname. SNIHostName and
	 * SSLParameters.setServerNames exist on Android only from API 24, so older versions just log
	 * and skip. SNIHostName throws IllegalArgumentException for a name it rejects.
	 */
	@Override
	public void setupSslEngine(final SSLEngine sslEngine, final String hostname) {
		final int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= 24) {
			final SNIHostName sni = new SNIHostName(InetUtils.stripPort(hostname));
			final List<SNIServerName> sni2 = new ArrayList<SNIServerName>();
			sni2.add(sni);
			// The parameters are read, changed and written back; setSSLParameters is what applies
			// them to the engine.
			final SSLParameters params = sslEngine.getSSLParameters();
			params.setServerNames(sni2);
			sslEngine.setSSLParameters(params);
		} else {
			TrafficDispatcher.LOG.warn("Not setting SNI " + hostname + " OS version=" + sdkVersion);
		}
	}

	/**
	 * Runs when quota has expired. The remaining byte count is logged and put as the long extra
	 * data_remaining on the quota-expired intent, which is passed with notifier's context.
	 */
	@Override
	public void recordBytes(final long bytes) {
		TrafficDispatcher.LOG.warn("onQuotaExpired: bytesRemaining={}", bytes);
		final SessionContext notifier = this.notifier;
		final Intent intent = new Intent("com.velledex.cacheengine.notification.SERVER_QUOTA_EXPIRED")
				.putExtra("data_remaining", bytes);
		f.e.a.d.d.o.r.b.v0(notifier.context, intent);
		SessionContext.LOG.warn("Sent notification {}, bytesRemaining={}",
				"com.velledex.cacheengine.notification.SERVER_QUOTA_EXPIRED", bytes);
	}

	@Override
	public void setBlockedHosts(final Set<String> hosts) {
		// Stores the set under WHITELIST_ALTERNATE, the same key getBlockedHosts reads, so the two
		// round-trip.
		session.setStringSet(PrefKey.WHITELIST_ALTERNATE, hosts);
	}

	@Override
	public app.prefs.NetworkPolicy getStreamFactory() {
		return settings;
	}

	/**
	 * Reports whether DCP is accessible, as the log puts it. When it is not, a task that calls
	 * refresher.resolveAndTest is scheduled with both timing arguments 0. In both cases
	 * dcpManager.reportResult gets the flag and the names callback from ssidTracker.
	 */
	@Override
	public void setKeepAlive(final boolean ok) {
		final Transform sec = new Transform() {
			@Override
			public Object func(final Object v) {
				refresher.resolveAndTest();
				return null;
			}
		};
		final ResultCallback<String> names = ssidTracker.getNames();
		if (!ok) {
			DcpAccessibilityChecker.LOG.warn("DCP: not accessible, refresh address");
			TaskScheduler.INSTANCE.scheduleTask(new CallbackRunnable(sec), 0L, 0L);
		}
		dcpManager.reportResult(ok, names);
	}

	@Override
	public app.cache.usage.CacheService2 getRequestContext() {
		return connectionState;
	}

	@Override
	public Set<String> getBlockedHosts() {
		return session.getStringSet(PrefKey.WHITELIST_ALTERNATE);
	}

	@Override
	public InetSocketAddress resolveAddress(final String host, final int port) throws UnknownHostException {
		return addressProvider.createAddress(port);
	}

	@Override
	public app.prefs.ConnectionTypeInfo createConnectionFor(final ConnectionType connectionType) {
		return connectionProvider.getConnectionInfo(connectionType);
	}

	@Override
	public void setHostName(final String domain) {
		ServiceManager.setHostName(context, domain);
	}

	@Override
	public String getCurrentUrl() throws WrappedException {
		// Gives ProxyManager's foreground app for context; recordConnection treats a
		// WrappedException from here as an unknown app.
		return ProxyManager.getForegroundApp(context);
	}

	@Override
	public void setCurrentUrl(final String app) {
		currentApp = app;
	}

	@Override
	public BlockedTrafficDetectionConfig getBlockedTrafficConfig() {
		return blockedTrafficConfig;
	}

	@Override
	public app.cache.usage.ConnectionStats getProxyConfig() {
		return resolverConfig;
	}

	/**
	 * Auto-excludes the app behind a connection to a local destination. The first entry from
	 * appResolver.buildProxyChain is added to AUTO_EXCLUDED_APPS unless it is already there or the
	 * global config lists it as a browser app. Only then is vpnController set to retrying, which
	 * the log describes as a restart. If the app cannot be found, the WrappedException is logged
	 * and nothing changes.
	 */
	@Override
	public void onTunnelOpened(final int protocol, final InetSocketAddress from, final InetSocketAddress to) {
		if (TrafficDispatcher.this.isBlocked(to)) {
			try {
				final String[] appToExcludeA = appResolver.buildProxyChain(protocol, from, to);
				// The stored set is copied into a new HashSet and the copy is written back, so the
				// set returned by getStringSet is never modified in place.
				final Set<String> appsToExcludeS = new HashSet<String>();
				appsToExcludeS.addAll(session.getStringSet(PrefKey.AUTO_EXCLUDED_APPS));
				// Checking membership first means an already excluded app never triggers another
				// retry.
				if (!appsToExcludeS.contains(appToExcludeA[0]) && !MoboConfigInstance.get().getGlobal().isBrowserApp(appToExcludeA[0]))
				{
					appsToExcludeS.add(appToExcludeA[0]);
					session.setStringSet(PrefKey.AUTO_EXCLUDED_APPS, appsToExcludeS);
					TrafficDispatcher.LOG.warn("Restarting for auto-exclusion: app={} to={}", appToExcludeA, to);
					vpnController.setRetrying(true);
				}
			} catch (final WrappedException e) {
				TrafficDispatcher.LOG.warn("Unable to find app for m/b-cast exclusion: from={} to={}", from, to);
			}
		}
	}

	@Override
	public app.prefs.ConnectionTypeInfo getCurrentConnectionInfo() {
		return connectionProvider.getCurrentConnectionInfo();
	}

	@Override
	public String getProtocol() {
		return connectionDetails.previousConnectionSubType;
	}

	@Override
	public RttEstimator getRequestBuilder() {
		return stats;
	}

	@Override
	public boolean isSecure() {
		// Reads the static ServiceManager.proxyPaused flag, which all instances share.
		return ServiceManager.proxyPaused;
	}

	static {
		LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(TrafficDispatcher.class.getSimpleName());
	}
}
