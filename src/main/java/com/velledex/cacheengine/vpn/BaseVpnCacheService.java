/*
 * Runs the device VPN tunnel, feeds every packet read from it into a packet manager and a local
 * TCP proxy server, and writes reply packets back out the same descriptor. Commands arrive through
 * onCommand, and most of them are handed to a single-thread executor, so enable, pause, resume,
 * restart and stop run one after another off the caller's thread. establish builds the interface
 * with VpnService.Builder, and startThread then launches run, which reads packets into pooled
 * buffers for the PacketManager. Pause requests go through TunnelStateControllerImpl, which may
 * defer the teardown, and teardown can queue a resume once connectivity returns. Android lifecycle
 * callbacks reach the *Impl methods through a ForegroundServiceType holder that keeps a weak
 * reference to this instance.
 */
package com.velledex.cacheengine.vpn;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.PackageStateListener;
import com.velledex.cacheengine.app.datawhitelist.DataWhitelistUpdateActivity;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.manager.ScreenReceiver;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.VpnProxyManager;
import com.velledex.common.config.ByteBufferPoolConfig;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.util.ConnectivityPoller;

import app.blacklist.BlacklistManager;
import f.g.k.cacheentry.AbstractCacheListener;
import app.security.lookup.BlockedContentService;
import app.cache.CompressionProxyState;
import app.cache.ConnectionDetailsManager;
import f.g.setup.ProtectionStatusSource;
import app.account.match.ProxyService;
import f.g.q.client.ClientInfo;
import app.setup.model.FeatureController;
import f.g.q.j.database.DaoProvider;
import app.setup.auth.JsonUtils;
import app.prefs.ConnectionAddresses;
import app.prefs.ConnectionTypeHolder;
import app.prefs.ConnectionTypeInfo;
import app.prefs.Diagnostics;
import app.prefs.EventSink;
import app.prefs.Flag;
import app.prefs.NetworkPolicy;
import app.prefs.PlatformFlags;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.RedirectStateListener;
import app.prefs.ResultCallback;
import app.prefs.BroadcastEvent;
import app.prefs.ServiceState2;
import app.prefs.TextUtils2;
import app.prefs.Transform;
import app.prefs.WifiSecurityType;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.prefs.paths.AppPaths;
import app.dns2.AllowedResponseTask;
import app.dns2.Dns64Listener2;
import app.dns2.DnsHost;
import app.dns2.DnsManager;
import app.dns2.DohHandler;
import app.dns2.DohServiceHolder;
import app.dns2.HandlerListener;
import app.dns2.IpFamilyState;
import app.dns2.PacketManager;
import app.dns2.PooledHandlerFactory;
import app.dns2.UdpReader;
import app.net.pcap.PcapSink;
import app.net.pcap.PcapWriter;
import app.net.dns.heartbeat.DnsRateGate;
import app.cache.forwarding.BufferPool;
import app.cache.forwarding.CacheRequestRouter;
import app.cache.forwarding.ChunkBuffer;
import app.cache.forwarding.ClientConnection;
import app.cache.forwarding.ConnectionController;
import app.cache.forwarding.DataCompressionListener;
import app.cache.forwarding.ExchangeMarker;
import app.net.stats.ProcNetUidResolver;
import app.cache.forwarding.ProxyResolver;
import app.cache.forwarding.ProxySession;
import app.cache.forwarding.PassThroughHandler;
import app.cache.forwarding.ThrottleController;
import app.json.JsonParser;
import auth.proxy.ClientAuthSource;
import net.rallaro.channel.ChannelContext;
import net.jalvovia.util.SslClient;
import net.jalvovia.util.DnsResolver;
import net.jalvovia.util.InetUtils;
import app.net.api.HttpConnection;
import net.ixvevel.codec.IpHeaderParser;
import net.ixvevel.codec.IpPacketBuilder;
import net.ixvevel.codec.OnesComplementChecksum;
import net.ixvevel.codec.TcpHeaderParser;
import net.ixvevel.codec.TcpPacketBuilder;
import app.alerts.AlertManager;
import app.alerts.ForegroundNotifications;
import app.alerts.ForegroundServiceHelper;
import app.alerts.NetworkUtils;
import app.alerts.SyncState;
import net.rallaro.channel.ChannelServerWorker;
import net.rallaro.channel.ServerConfig;
import net.rallaro.channel.SocketManager;
import net.rallaro.channel.SocketProtectorHolder;
import net.rallaro.channel.TcpAcceptor;
import net.rallaro.channel.TcpServer;
import app.requestid.RequestTag;
import f.g.r.a.cidr.CidrBlock;
import app.di.AppContextHolder;
import app.di.PackageUidResolver;
import app.di.PreferenceChangeRelay;
import app.di.ServiceProxyController;
import app.di.ProxyController;
import app.di.WifiUtils;
import app.cache.manager.AppEventListener;
import app.cache.manager.CommandListener;
import app.cache.manager.ConnectionStateListener;
import app.engine.service.control.DelayedTeardownTask;
import app.cache.manager.NetworkController;
import app.cache.manager.NetworkRedirectListener;
import app.cache.manager.NetworkStateController;
import app.cache.manager.PathManager;
import app.cache.manager.ProblemReportSender;
import app.cache.manager.ProxyControlBase;
import app.engine.service.control.ProxyServiceManager;
import app.cache.manager.ProxyStateListener;
import app.cache.manager.ServiceProvider;
import app.cache.manager.SessionComponents;
import app.cache.manager.StatusReporter;
import app.engine.service.control.TunnelStateController;
import app.cache.manager.WifiSessionListener;
import app.di.component.ChecksumCalculator;
import app.di.component.DohConnection;
import app.di.component.RetryResumeTask;
import app.engine.service.vpn.SvcState;
import app.di.component.VpnPermissions;
import app.vpn.service.VpnBaseService;
import app.vpn.service.VpnForegroundService;
import app.vpn.service.VpnServiceHandler;
import app.cache.usage.AgentSettingsListener;
import app.cache.usage.AgentSettingsStore;
import app.cache.usage.CacheService2;
import app.cache.usage.ConnectionStats;
import app.cache.usage.PreferenceReader;
import app.cache.usage.ProblemReportBackend;
import app.cache.usage.ReportResult;
import app.cache.usage.ResponseHandler;
import app.cache.usage.SettingsReader;
import app.device.identity.BlacklistStore;
import app.console.DnsStatsTracker;
import app.engine.util.hex.HexDump;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.xbill.DNS.SocketBinder;

public abstract class BaseVpnCacheService extends VpnService implements SocketManager, CommandListener, DnsHost,
        ResultCallback<MoboConfig>, SharedPreferences.OnSharedPreferenceChangeListener, Runnable {

	public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory
			.getLogger(BaseVpnCacheService.class.getSimpleName());

	/**
	 * Numbers the reader threads started by startThread, so successive threads are named
	 * VpnServer-0, VpnServer-1 and so on.
	 */
	private static final AtomicInteger COUNT = new AtomicInteger();
	/**
	 * Counts write failures whose message ends in "Invalid argument". Only a successful two-buffer
	 * write resets it to 0, and a count above 20 restarts the service.
	 */
	private static final AtomicInteger writeErrors = new AtomicInteger();
	/**
	 * Guards creation of the static taskExecutor in submitExecutable and its shutdown in
	 * onDestroyImpl, so two callers cannot each build a new executor.
	 */
	private static final Object executorLock = new Object();
	/**
	 * On devices with at least LARGEMEM_RAM_MIN of total memory, initBuffers raises the proxy
	 * header and body buffers to LARGEMEM_PROXYBUFFER_SIZE and the stored MTU to at least this
	 * value.
	 */
	private static final int LARGEMEM_MTU_SIZE = 8192;
	private static final int LARGEMEM_PROXYBUFFER_SIZE = 16384;
	private static final long LARGEMEM_RAM_MIN = 3L * 1024L * 1024L * 1024L; // 3 GB
	private static final String PCAP_FILENAME = "packets.pcap";
	/**
	 * Passed to InetUtils.isRoutable in getValidAddress, together with the tunnel's own IPv6
	 * address, when interface addresses are filtered.
	 */
	public static final String VPN_6TO4_ADDRESS = "2002:";
	/**
	 * Open and close counters for TCP channels; getOpenSockets and the debug logs report open
	 * minus closed.
	 */
	public final AtomicInteger socketsOpened = new AtomicInteger();
	public final AtomicInteger socketsClosed = new AtomicInteger();
	public final AtomicInteger datagramSocketsOpened = new AtomicInteger();
	public final AtomicInteger datagramSocketsClosed = new AtomicInteger();
	public static final String DEFAULT_DNS = "8.8.8.8";
	public final String DNS_IGNORE = "0.0.0.0";
	public static final int SERVICE_START_TYPE = 1;
	public static final int RESTART_CODE = 1;
	/**
	 * Created in onCreateImpl and unregistered and nulled in onDestroyImpl. pauseImpl and resume
	 * dereference it, so they only work between those two points.
	 */
	public TunnelStateController tunnelStateController;

	@Inject
	public CacheService2 bitrateManager;
	@Inject
	public PreferencesApi moboSharedPrefs;

	@Inject
	public ClientInfo clientContext;

	@Inject
	public CompressionProxyState cacheEngineContext;

	private PathManager.Listener networkInfoListener;
	public AppEventListener connectionChangeListener;
	@Inject
	public ProxyResolver dcpTestResults;
	private ActivityManager g_activityManager;
	private long g_bytesWrote;
	private ActivityManager.MemoryInfo g_memoryInfo;

	@Inject
	public ProxySession proxyPlatform;

	@Inject
	public ResponseHandler eventBus;

	@Inject
	public ClientAuthSource authenticationPreference;

	public CacheStateReceiver stateReceiver;
	public CacheStateReceiver dcpStateReceiver;

	@Inject
	public DataCompressionProxyManager dcpManager;

	@Inject
	public ConnectionStateListener dcpLauncher;

	@Inject
	public DataCompressionListener dcpNotificationState;

	public ForegroundServiceHelper foregrounder;
	public CacheRequestRouter requestManager;

	@Inject
	public JsonParser jsonParser;

	@Inject
	public ProtectionStatusSource protectionStatus;

	@Inject
	public ConnectionDetailsManager connectionDetailsManager;

	@Inject
	public NetworkStateController serviceManagerState;

	@Inject
	public ProxyControlBase uiHelper;

	@Inject
	public ProblemReportSender problemReporterSubmitter;

	@Inject
	public FeatureController uiStatus;

	@Inject
	public NetworkPolicy effectiveOptimizationLevel;

	@Inject
	public StatusReporter statHandler;

	@Inject
	public SettingsReader telephonyManager;

	@Inject
	public ConnectionStats connectionClassManager;

	@Inject
	public ProxyController featureManager;

	@Inject
	public ConnectionController pathManager;

	@Inject
	public DnsStatsTracker dnsStatisticsManager;

	@Inject
	public Dns64Listener2 dns64Manager;

	@Inject
	public NetworkController clientController;

	@Inject
	public DaoProvider dataUsageFactory;

	@Inject
	public SessionComponents responseEventHandlerFactory;

	@Inject
	public PreferenceReader managedConfiguration;

	@Inject
	public ProxyStateListener platformRestrictions;

	@Inject
	public EventSink gpsLocation;

	public VpnServiceHandler myServiceType;

	@Inject
	public WifiSessionListener activationHandler;

	@Inject
	public AgentSettingsStore ssidPrefs;

	@Inject
	public ServiceProvider broadcastReceiverFactory;

	@Inject
	public ProblemReportBackend prHelper;

	@Inject
	public AbstractCacheListener mITMState;

	@Inject
	public SyncState startServiceWaitLock;

	@Inject
	public ProxyServiceManager proxyServiceManager;

	public DnsManager dnsManager;
	public PacketManager pManager;
	@Inject
	public ProcNetUidResolver procReader;
	@Inject
	public ProxyService authManager;

	/**
	 * Reflective handle to TrafficStats.setThreadStatsUid, looked up in onCreateImpl; it stays
	 * null when the platform lacks the method.
	 */
	public Method setThreadStatsUid;

	private AgentSettingsListener protectionStatusChangeListener;

	/**
	 * Tunnel descriptor returned by Builder.establish. A non-null value is what
	 * isVpnInterfaceEstablished reports and what makes establish treat the tunnel as already up;
	 * stopVpn closes it and sets it back to null.
	 */
	public ParcelFileDescriptor mInterface;

	/**
	 * Local proxy server built in startImpl. establish refuses to resume while it is still null.
	 */
	public TcpServer scheduler = null;

	public BlacklistManager domainBlacklistManager;

	@Inject
	public BlacklistStore domainBlacklist;

	/**
	 * Set by restart; onDestroy reads it and clears it to decide whether to schedule an alarm that
	 * restarts the service.
	 */
	public volatile boolean restartCalled;
	private String primaryDns;
	private boolean isVpnMetered;
	public PhoneStateListener phoneListener = null;
	/**
	 * Service level as returned by serviceManagerState.adjustLevel: initVpn sets 3, a successful
	 * establish sets 4, stop sets 2 and then 1. doVpnEnable treats 0 and 1 as not started yet, and
	 * establish refuses to run in 1 or 2.
	 */
	public int state = 1;
	private BroadcastReceiver screenReceiver;
	private BroadcastReceiver installReceiver;
	private VpnMITMBroadcastReceiver mITMBroadcastReceiver;
	private BroadcastReceiver dozeReceiver;
	private IntentFilter screenFilter;
	private IntentFilter dozeFilter;
	public PreferenceChangeRelay listenerAdapter;
	private NetworkRedirectListener networkTrafficRedirectingStateChangeListener;
	private IpFamilyState supportedAddressFamilies;

	/**
	 * Last data-activity direction reported by the phone listener; -1 until the first callback
	 * arrives.
	 */
	public int dataDirection = -1;

	/**
	 * Last data-connection state seen by onPSLDataConnectionStateChanged; 5 marks that no state
	 * has been recorded yet.
	 */
	public volatile int connectionState = 5;
	public ConnectionType currentConnectionType = null;
	public boolean wifiPrivacyNotificationShown = false;

	private final Object packetManagerLock = new Object();
	/**
	 * SSL sessions parked by recycle, keyed by their socket channel. getSession looks them up and
	 * close(Channel) drops the entry.
	 */
	private final ConcurrentHashMap<SocketChannel, SslClient> dcpSessions = new ConcurrentHashMap<SocketChannel, SslClient>();
	/**
	 * Time the tunnel was last closed by stopVpn. establish uses it to hold off a quick resume on
	 * flagged models and resets it to 0 after each Builder.establish call.
	 */
	private volatile long vpnInterfaceClosedTime;
	/**
	 * The reader loop in run continues while this is true. startThread sets it, stopVpn clears it,
	 * and write and teardown check it before doing any work.
	 */
	private volatile boolean isRunning = false;
	private volatile boolean isShutdownSleep = false;
	private FileChannel channelIn;
	private FileChannel channelOut;
	/**
	 * Reused two-element array for gathered header-plus-payload writes. outBuffersLock guards it
	 * because several threads call write.
	 */
	private ByteBuffer[] outBuffers = new ByteBuffer[2];
	private final Object outBuffersLock = new Object();
	private FileDescriptor fd;
	private int fdInt;
	private static ExecutorService taskExecutor;
	private Thread vpnThread;
	private Messenger proxyManagerService = null;
	private boolean bound = false;
	/**
	 * teardown clears this when a resume is requested, and the queued resume task sets it again
	 * once connectivity returns or the restart delay has passed. Until then establish returns at
	 * once, so the new tunnel is not built while the old one is still closing.
	 */
	private final AtomicBoolean resumeAllowed = new AtomicBoolean(true);
	/**
	 * Set by a pause command with arg 511. The next establish leaves out the IPv6 address and
	 * routes and then clears it, so it affects one tunnel build only.
	 */
	private boolean overrideIpv6Disabled = false;
	private boolean tracePackets = false;
	private final PcapSink pcapFileManager = new PcapWriter();
	/**
	 * On disconnect it clears bound and calls startAndBindService again, so the proxy manager
	 * service is started and bound anew.
	 */
	private ServiceConnection proxymanagerServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			LOGGER.warn("onServiceConnected");
			proxyServiceManager.startHeartbeat();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			LOGGER.warn("onServiceDisconnected");
			bound = false;
			startAndBindService();
		}
	};
	/**
	 * Three-state safe DNS flag. null means not checked yet, and isSafeDnsReady then throws
	 * "Initializing". false means the last check failed or a pause with arg 514 requested a
	 * recheck. true means makeSafeDnsReadyFn succeeded.
	 */
	private Boolean safeDnsReady = null;
	/**
	 * Consecutive failed safe DNS initialisations. A success resets it, and once it reaches
	 * MAX_MAKESAFE_ATTEMPTS no further retry is queued.
	 */
	private int makeSafeAttempts = 0;
	private final int MAX_MAKESAFE_ATTEMPTS = 60;
	private Transform<Void, Boolean> makeSafeDnsReadyFn;
	/**
	 * Starts at the configured MTU. initBuffers replaces it with the stored preference value,
	 * capped at ClientConnection.getMaxBufferSize().
	 */
	private int _mtu = MoboConfigInstance.get().getGlobal().getVpn().getMtu();
	/**
	 * Largest gathered write seen so far, the value last logged, and the time of that log; write
	 * logs a new maximum at most once every 5000 ms.
	 */
	private long g_maxMtuDown = 0L;
	private long g_newMtuDown = 0L;
	private long g_lastMtuLog = 0L;
	/**
	 * Set by stopOnly and onRevokeImpl. On API 26 and later, onDestroyImpl treats a false value as
	 * the system stopping the service and calls the background-limit handler.
	 */
	public boolean selfStopped = false;
	/**
	 * Passed to clientController.setEnabled by stop. restart and stopMe set it from their force or
	 * cleanStop argument.
	 */
	public boolean cleanStop = true;
	/**
	 * Holds the network test state and the notification flags. onConnectivity and onNoConnectivity
	 * lock on it when they flip permissionGranted and pending.
	 */
	private final SvcState svcState = new SvcState();

	/**
	 * Marks the service STOPPING right away, but runs stopVpn, with its thread join and descriptor
	 * close, on the executor, so the caller does not block.
	 */
	private void asyncStopThread() {
		serviceManagerState.merge(ServiceState2.STOPPING);
		submitExecutable(new Runnable() {
			@Override
			public void run() {
				stopVpn();
			}
		});
	}

	private VpnService.Builder addDnsServer(VpnService.Builder builder, String dns) {
		if (TextUtils2.isNotEmptyString(dns)) {
			builder.addDnsServer(dns);
			LOGGER.warn("DNS: added {}", dns);
		}
		return builder;
	}

	/**
	 * Each stored route has the form "address/prefix". For example, "64:ff9b::/96" becomes
	 * addRoute("64:ff9b::", 96). A prefix that is not a number is reported through Diagnostics
	 * instead of being added.
	 */
	private void addIpv6Routes(VpnService.Builder builder) {
		Set<String> routes = moboSharedPrefs.getStringSet(PrefKey.IPV6_TUNNEL_ROUTES);
		Diagnostics.assertWithMessage(!routes.isEmpty(), "Missing IPv6 routes");
		for (String route : routes) {
			String[] split = route.split("/");
			Diagnostics.assertWithMessage(split.length == 2, "Invalid route specified " + route);
			try {
				builder.addRoute(split[0], Integer.parseInt(split[1]));
				LOGGER.warn("Added route {}", route);
			} catch (NumberFormatException e) {
				Diagnostics.assertWithMessage(false, "Unable to add route " + route);
			}
		}
	}

	public final void broadcast(Intent println) {
		f.e.a.d.d.o.r.b.v0(this.getApplicationContext(), println);
	}

	/**
	 * On API 29 and later it records the metered flag in isVpnMetered, which
	 * shouldRestartForMeteredChange compares later. It can pin the tunnel to the Wi-Fi network,
	 * and when load balancing updates the underlying networks it installs a listener on the
	 * PathManager that stopVpn removes again.
	 */
	private void configureUnderlyingNetworks(VpnService.Builder builder, boolean isMetered) {
		PathManager manager = (PathManager) pathManager;
		if (Build.VERSION.SDK_INT >= 29) {
			isVpnMetered = isMetered;
			builder.setMetered(isVpnMetered);
			LOGGER.warn("VPN: Setting metered {}", isVpnMetered);
		}

		if (isSetUnderlyingWifiNetwork()) {
			Network wifiNetwork = manager.getNetwork(ConnectionType.WIFI);
			if (wifiNetwork != null) {
				LOGGER.warn("Setting underlying network to WIFI {}", wifiNetwork);
				builder.setUnderlyingNetworks(new Network[] { wifiNetwork });
			}
		}

		if (isUpdatingUnderlyingNetworks()) {
			if (networkInfoListener == null) {
				networkInfoListener = new PathManager.Listener() {
				};
			}
			manager.listener = networkInfoListener;
		}
	}

	/**
	 * Levels 0 and 1 mean the engine was never started, so it goes through init. Otherwise the
	 * current level is applied again, and the tunnel is resumed only if HASVPN records that a
	 * tunnel was built before.
	 */
	private void doVpnEnable() {
		if (state != 0 && state != 1) {
			serviceManagerState.adjustLevel(state);
			boolean doResume = moboSharedPrefs.getBoolean(PrefKey.HASVPN);
			if (doResume) {
				resume();
			}
		} else {
			init();
		}
	}

	/**
	 * Diagnostic only: it logs every installed package name when the diagnostics config asks for
	 * it.
	 */
	private void dumpInstalledPackages() {
		if (MoboConfigInstance.get().getGlobal().getDiagnosticsConfig().isLogInstalledPackages()) {
			List<PackageInfo> installed = getPackageManager().getInstalledPackages(0);
			if (installed != null) {
				for (PackageInfo packageInfo : installed) {
					LOGGER.warn("Installed package: {}", packageInfo.packageName);
				}
			}
		}
	}

	/**
	 * Diagnostic only: it logs the link properties of every network known to ConnectivityManager
	 * under the given title.
	 */
	@SuppressLint("MissingPermission")
	private void dumpNetworkProperties(String title) {
		if (MoboConfigInstance.get().getGlobal().getDiagnosticsConfig().isLogNetworkProperties()) {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			LOGGER.warn(title);
			Network[] allNetworks = connectivityManager.getAllNetworks();
			if (allNetworks != null) {
				for (Network network : allNetworks) {
					LOGGER.warn("Network: {}: {}", network, connectivityManager.getLinkProperties(network));
				}
			}
		}
	}

	/**
	 * Runs on its own thread. It sleeps for the configured delay, then fetches the proxy test URL
	 * through the tunnel. It counts as passed only on HTTP 200 together with
	 * JsonUtils.isValidResponse. The result is logged, and shown as a toast in debug mode; nothing
	 * else acts on it.
	 */
	private void enqueueVpnTest() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final GlobalConfig config = MoboConfigInstance.get().getGlobal();
				try {
					Thread.sleep(config.getVpn().getVpnTestDelayMS());
				} catch (InterruptedException e) {
					LOGGER.warn("Sleep interrupted", e);
				}

				boolean isDebugToast = moboSharedPrefs.isDebugMode();
				HttpURLConnection conn = null;
				try {
					conn = JsonUtils.openConnection(new URL(config.getVpn().getProxyTestUrl()),
							config.getHealthCheckTimeoutMs(),
							config.getHealthCheckTimeoutMs());
					JsonUtils.markProxyTest(conn);
					conn.getInputStream();
					int resp = conn.getResponseCode();
					if (resp == 200 && JsonUtils.isValidResponse(conn)) {
						LOGGER.debug("VPN test: ok");
						if (isDebugToast) {
							uiHelper.showToast("VPN test: OK", Toast.LENGTH_LONG);
						}
					} else {
						LOGGER.error("VPN test FAILED " + resp);
						if (isDebugToast) {
							uiHelper.showToast("VPN test: FAILED!!!", Toast.LENGTH_LONG);
						}
					}
				} catch (IOException e) {
					LOGGER.warn("Error testing vpn", e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * Throws when the proxy manager is disabled in the config. startAndBindService and
	 * onDestroyImpl catch this and only log it.
	 */
	private Class<?> getProxyManagerClass() throws WrappedException {
		if (MoboConfigInstance.get().getGlobal().isEnableProxyManager()) {
			return VpnProxyManager.class;
		} else {
			throw new WrappedException("ProxyManager disabled");
		}
	}

	/**
	 * The subclass hook isStartActivity can veto initialisation. Otherwise initVpn queues the
	 * start on the executor.
	 */
	private void init() {
		if (isStartActivity()) {
			return;
		}
		LOGGER.warn("Initialize");
		initVpn();
	}

	/**
	 * Sizes buffers from device memory. For example, a 4 GB device with a stored MTU of "1500"
	 * gets the preference rewritten to "8192", and newMtu becomes min(8192, getMaxBufferSize()). A
	 * non-numeric MTU throws on large-memory devices but falls back to the configured MTU
	 * elsewhere. The BufferPool is only reconfigured when the MTU actually changes.
	 */
	private void initBuffers() {
		if (g_activityManager == null) {
			g_activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			g_memoryInfo = new ActivityManager.MemoryInfo();
		}
		g_activityManager.getMemoryInfo(g_memoryInfo);
		final long total = g_memoryInfo.totalMem;
		LOGGER.warn("mem: avail={} low={} thresh={} total={}", g_memoryInfo.availMem, g_memoryInfo.lowMemory,
				g_memoryInfo.threshold, total);

		if (total >= LARGEMEM_RAM_MIN) {
			// These static buffer sizes are only ever raised here, never lowered, so a larger
			// earlier value survives.
			if (LARGEMEM_PROXYBUFFER_SIZE > ClientConnection.HEADER_BUFFER_SIZE) {
				ClientConnection.HEADER_BUFFER_SIZE = LARGEMEM_PROXYBUFFER_SIZE;
			}
			if (LARGEMEM_PROXYBUFFER_SIZE > ClientConnection.BODY_BUFFER_SIZE) {
				ClientConnection.BODY_BUFFER_SIZE = LARGEMEM_PROXYBUFFER_SIZE;
			}

			final String mtuPref = moboSharedPrefs.getString(PrefKey.VPN_MTU);
			try {
				if (Integer.parseInt(mtuPref) < LARGEMEM_MTU_SIZE) {
					moboSharedPrefs.setString(PrefKey.VPN_MTU, Integer.toString(LARGEMEM_MTU_SIZE));
				}
			} catch (NumberFormatException e) {
				throw new IllegalStateException(
						"Unexpected MTU: cur=" + mtuPref + " new=" + LARGEMEM_MTU_SIZE);
			}
		}

		final ByteBufferPoolConfig config = MoboConfigInstance.get().getGlobal().getByteBufferPoolConfig();
		int newMtu;
		try {
			newMtu = Math.min(Integer.parseInt(moboSharedPrefs.getString(PrefKey.VPN_MTU)),
					ClientConnection.getMaxBufferSize());
		} catch (Exception e) {
			LOGGER.warn("Unexpected MTU value, ignoring: "
					+ moboSharedPrefs.getString(PrefKey.VPN_MTU));
			newMtu = MoboConfigInstance.get().getGlobal().getVpn().getMtu();
		}

		if (this._mtu != newMtu) {
			this._mtu = newMtu;
			config.setMinBufferSize(newMtu);
			BufferPool pool = BufferPool.INSTANCE;
			// If the pool times out waiting for a free buffer, the service logs memory and
			// restarts. An immediate-wait timeout only logs.
			ResultCallback<Void> allocTimeout = new ResultCallback<Void>() {
				@Override
				public void callback(Void value) {
					g_activityManager.getMemoryInfo(g_memoryInfo);
					LOGGER.warn("allocMaxTimeout: avail={} low={} thresh={} total={}", g_memoryInfo.availMem,
							g_memoryInfo.lowMemory, g_memoryInfo.threshold, total);
					restart("Timeout waiting for ByteBufferPool");
				}
			};
			ResultCallback<Void> immediateTimeout = new ResultCallback<Void>() {
				@Override
				public void callback(Void value) {
					g_activityManager.getMemoryInfo(g_memoryInfo);
					LOGGER.warn("immMaxTimeout: avail={} low={} thresh={} total={}", g_memoryInfo.availMem,
							g_memoryInfo.lowMemory, g_memoryInfo.threshold, total);
				}
			};
			pool.config = config;
			pool.allocationWaiter = allocTimeout;
			pool.immediateWaiter = immediateTimeout;
		}
	}

	/**
	 * Resets safeDnsReady to null on every start. The readiness function is built only when the
	 * web API is enabled, so with it disabled makeSafeDnsReadyFn is never set here and
	 * submitSafeDnsUpdate returns false.
	 */
	private void initSafeDns() {
		safeDnsReady = null;
		if (MoboConfigInstance.get().getGlobal().isUseAkamaiWebApi()) {
			makeSafeDnsReadyFn = new Transform<Void, Boolean>() {
				@Override
				public Boolean func(Void dummy) {
					LOGGER.warn("AKAM: Safe DNS: ready={}", safeDnsReady);

					final BlockedContentService akamaiWebApi = new BlockedContentService(
							MoboConfigInstance.get().getGlobal().getAkamaiWebApi());

					try {
						// Readiness needs a registered DoH host. If there is none, the function
						// returns false without counting an attempt or queueing a retry.
						if (DohServiceHolder.getInstance() != null) {
							final boolean ipv6Address = DohServiceHolder.getInstance().getValidAddress(true)
									.hasIpv6();

							akamaiWebApi.initialize(true, ipv6Address, moboSharedPrefs,
									provideNetwork());

							makeSafeAttempts = 0;

							LOGGER.warn("AKAM: Safe DNS is ready");
							return true;
						}
					} catch (Exception e) {
						// A failure tears the tunnel down at once without a resume and queues a
						// RetryResumeTask. Because of the pre-increment, retries are queued for
						// attempts 1 through 59, and the 60th failure only logs.
						safeDnsReady = false;
						LOGGER.error("Error initializing Akamai web API", e);
						pause(false, true);
						if (++makeSafeAttempts < MAX_MAKESAFE_ATTEMPTS) {
							submitExecutable(new RetryResumeTask(BaseVpnCacheService.this));
						} else {
							LOGGER.error("Unable to call IPtracker after {} attempts", makeSafeAttempts);
						}
					}
					return false;
				}
			};

		}
	}

	/**
	 * Runs on the executor: it moves to level 3, asks the subclass hook beforeInitCacheEngine,
	 * skips everything when MMC_CLIENT_DISABLED is set, and calls start only if
	 * clientController.initialize returns true. Any exception is logged and dropped.
	 */
	private void initVpn() {
		submitExecutable(new Runnable() {
			@Override
			public void run() {
				state = serviceManagerState.adjustLevel(3);
				try {
					if (beforeInitCacheEngine()) {
						if (!moboSharedPrefs.getBoolean(PrefKey.MMC_CLIENT_DISABLED)) {
							if (clientController.initialize(statHandler, getSimpleCallbackAPI(), null, null)) {
								start();
							}
						}
					}
				} catch (Exception e) {
					LOGGER.error("Error in initVpn thread", e);
				}
			}
		});
	}

	/**
	 * For example, API 28 without load balancing returns true. API 30 returns true only when
	 * SET_UNDERLYING_NETWORK is set. API 21 always returns false.
	 */
	private boolean isSetUnderlyingWifiNetwork() {
		return Build.VERSION.SDK_INT >= 22
				&& ((!featureManager.isLoadBalancingActive()
						&& Build.VERSION.SDK_INT < 29)
						|| moboSharedPrefs.getBoolean(PrefKey.SET_UNDERLYING_NETWORK));
	}

	/**
	 * True only when load balancing is active, the preference is set and the API level is at least
	 * 22.
	 */
	private boolean isUpdatingUnderlyingNetworks() {
		return featureManager.isLoadBalancingActive()
				&& moboSharedPrefs.getBoolean(PrefKey.SET_UNDERLYING_NETWORK)
				&& Build.VERSION.SDK_INT >= 22;
	}

	/**
	 * A tunnel counts as enabled only when a tunnel has been built before (HASVPN) and the user
	 * setting ENABLED is on.
	 */
	public static boolean isVpnEnabled(PreferencesApi prefs) {
		return prefs.getBoolean(PrefKey.HASVPN) && prefs.getBoolean(PrefKey.ENABLED);
	}

	/** Packages known not to work through the VPN; none are known to this build. */
	public static final Set<String> INCOMPATIBLE_APPS = Collections.synchronizedSet(new HashSet<String>());

	public static boolean isIncompatibleInstalledApp(String packageName) {
		return INCOMPATIBLE_APPS.contains(packageName);
	}

	private File makePcapFile() {
		return new File(AppPaths.USER_DIR + "logs", PCAP_FILENAME);
	}

	/**
	 * Delivers a blacklist denial. A request id routes it to the proxy workers holding that TCP
	 * connection. A null id routes it to the current DNS reader, under the PacketManager's
	 * monitor. When no manager exists, the denial is logged and dropped.
	 */
	private void onBlacklistCancel(String domainName, Integer tcpRequestId) {
		if (tcpRequestId != null) {
			int requestId = tcpRequestId;
			ChannelServerWorker[] workers = scheduler.workers;
			if (workers != null) {
				// Stop at the first worker that owns the request
				for (int i = 0; i < workers.length && !workers[i].completeDomainCheck(requestId, false, domainName); i++) {
				}
			}
		} else {
			PacketManager manager = this.pManager;
			if (manager == null) {
				PacketManager.LOG.error("PacketManager null, dropping packet");
				return;
			}
			synchronized (manager) {
				DnsManager dnsReader = manager.dnsReader;
				if (dnsReader == null) {
					PacketManager.LOG.error("DNS reader null, dropping packet");
				} else {
					dnsReader.blockDomain(domainName);
				}
			}
		}
	}

	/**
	 * Delivers a blacklist approval along the same two routes as onBlacklistCancel. On the DNS
	 * route the allowed answer is produced by an AllowedResponseTask on a new thread, so the
	 * command handler does not wait for it.
	 */
	private void onBlacklistProceed(String domainName, boolean isCacheable, Integer tcpRequestId) {
		if (tcpRequestId != null) {
			int requestId = tcpRequestId;
			ChannelServerWorker[] workers = scheduler.workers;
			if (workers != null) {
				// Stop at the first worker that owns the request
				for (int i = 0; i < workers.length && !workers[i].completeDomainCheck(requestId, true, domainName); i++) {
				}
			}
		} else {
			PacketManager manager = this.pManager;
			if (manager == null) {
				PacketManager.LOG.error("PacketManager null, dropping packet");
				return;
			}
			synchronized (manager) {
				DnsManager dnsReader = manager.dnsReader;
				if (dnsReader == null) {
					PacketManager.LOG.error("DNS reader null, dropping packet");
				} else {
					DnsManager.log.warn("Allowing domain " + domainName);
					new Thread(new AllowedResponseTask(dnsReader, domainName, isCacheable)).start();
				}
			}
		}
	}

	/**
	 * Tracks transitions into and out of dormancy. For example, IN followed by DORMANT clears
	 * reports and sets lastUpdate to null, and a later OUT sets lastUpdate to now. A repeated
	 * DORMANT clears reports again but logs no transition.
	 */
	private void onPSLDataActivity(int direction) {
		if (direction == TelephonyManager.DATA_ACTIVITY_DORMANT) {
			statHandler.clearReports();
			if (dataDirection != TelephonyManager.DATA_ACTIVITY_DORMANT) {
				statHandler.setLastUpdate(null);
				LOGGER.info("Phone State TO DORMANT!");
			}
		} else if (dataDirection == TelephonyManager.DATA_ACTIVITY_DORMANT) {
			statHandler.setLastUpdate(new Date());
			LOGGER.info("Phone State FROM DORMANT!");
		}
		dataDirection = direction;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(
					"PhoneStateListener CONNECTIVITY_CHANGE, Data Activity: " + f.e.a.d.d.o.r.b.x(direction));
		}
	}

	/**
	 * The parameter state shadows the service-level field, so the field is read here as
	 * this.state. Only DATA_CONNECTED is handled. Wi-Fi gets its security type and details from
	 * WifiUtils and NetworkUtils.
	 */
	private void onPSLDataConnectionStateChanged(int state, int networkType) {
		if (state != TelephonyManager.DATA_CONNECTED) {
			return;
		}
		ConnectionType connectionType = NetworkUtils.getActiveConnectionType(this);
		WifiSecurityType securityInfo = WifiSecurityType.NOT_APPLICABLE;
		String connInfo = f.e.a.d.d.o.r.b.l0(state, networkType);
		if (connectionType == ConnectionType.WIFI) {
			securityInfo = WifiUtils.getWifiSecurityType(this, connectionType, moboSharedPrefs,
					false);
			connInfo = NetworkUtils.getConnectionDetail(this, connectionType);
		}

		// The debug toast showing the proxy endpoint appears only when the stored connection info
		// actually changed and the service is past level 1.
		if (cacheEngineContext.setConnectionTypeInfo(connectionType, connInfo, securityInfo,
				moboSharedPrefs, effectiveOptimizationLevel)
				&& this.state != 1) {
			if (moboSharedPrefs.isDebugMode() && (LOGGER.isDebugEnabled() || !moboSharedPrefs.getString(
					PrefKey.DCP_SERVER_REGION).equals("AUTOSELECT"))) {
				try {
					final DataCompressionProxyForwardingConfig dcpConfig = dcpManager.getDcpConfig();
					uiHelper
							.showToast("DCP: " + dcpConfig.getProxyHostname() + ":" + dcpConfig.getProxyPort() + "\n" +
									cacheEngineContext.getCurrentConnectionInfo(),
									Toast.LENGTH_LONG);
				} catch (WrappedException e) {
					LOGGER.error(e.getMessage());
				}
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("PhoneStateListener ConnectionStateChange,"
					+ "State: " + this.state + " ConnectionSubType: "
					+ cacheEngineContext.getCurrentConnectionInfo().subType);
		}

		if (connectionState == 5) {
			connectionState = state;
		} else if (state != connectionState) {
			connectionState = state;
		}

	}

	/**
	 * Returns a resolver only while on Wi-Fi with the path manager connected. That resolver looks
	 * names up on the cellular network and binds its sockets there. Nameservers come from
	 * NetworkUtils.getDnsServers for the app context, and preferIpv6 answers from
	 * supportedAddressFamilies. In every other case it returns null.
	 */
	private DnsResolver provideNetwork() {
		if (connectionDetailsManager.connectionType == ConnectionType.WIFI && pathManager.isConnected()) {
			try {
				final Network cellular = NetworkUtils.findNetwork(this.getApplicationContext(), ConnectionType.CELLULAR, true);

				return new DnsResolver() {

					@Override
					public String[] getNameservers() {
						return NetworkUtils.getDnsServers(BaseVpnCacheService.this.getApplicationContext()).toArray(new String[0]);
					}

					@Override
					public SocketBinder getSocketBinder() {

						return new SocketBinder() {
							@Override
							public void bindDatagramSocket(DatagramSocket s, SocketAddress localAddr) {
								if (Build.VERSION.SDK_INT >= 22) {
									try {
										cellular.bindSocket(s);
									} catch (IOException e) {
										LOGGER.warn("Unable to bind to cellular");
									}
								} else {
									Diagnostics.assertWithMessage(false, "Bonding not supported");
								}
							}

							@Override
							public void bindSocket(Socket s, SocketAddress localAddr) {
								try {
									cellular.bindSocket(s);
								} catch (IOException e) {
									LOGGER.warn("Unable to bind to cellular", e);
								}

							}
						};
					}

					@Override
					public boolean preferIpv6(boolean preferIpv6) {
						return hasAddressFamily((preferIpv6));
					}

					@Override
					public InetAddress[] resolveAll(String hostname) throws IOException {
						return cellular.getAllByName(hostname);
					}
				};
			} catch (WrappedException e) {
				LOGGER.warn("Unable to get cellular network");
			}
		}

		return null;
	}

	/**
	 * Configuration errors are only logged, so the manager keeps whatever configuration it had
	 * before.
	 */
	private void refreshDomainBlacklistConfiguration(MoboConfig mcfg, BlacklistStore blsDB) {
		try {
			this.domainBlacklistManager.configure(this.moboSharedPrefs, mcfg, blsDB);
		} catch (UnknownHostException e) {
			LOGGER.error("Error configuring Domain Blacklisting", e);
		}
	}

	/**
	 * Registers one receiver for idle mode, power-save mode and the power-save whitelist change.
	 * startImpl calls it only on API 23 and later, and only if no receiver exists yet.
	 */
	@TargetApi(23)
	private void registerPowerManagerReceiver() {
		dozeFilter = new IntentFilter();
		dozeFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
		dozeFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
		dozeFilter.addAction("android.os.action.POWER_SAVE_WHITELIST_CHANGED");

		dozeReceiver = CacheUtilities.makePowerManagerReceiver(LOGGER);
		registerReceiver(dozeReceiver, dozeFilter);
	}

	/**
	 * Most status changes rebuild the foreground notification text. A captive-network change does
	 * so only while blocking is active. The redirect-state, retry-count, recheck and refresh
	 * callbacks do nothing. onDestroyImpl unregisters the listener.
	 */
	private void registerProtectionStatusListener() {
		protectionStatusChangeListener = new AgentSettingsListener() {

			@Override
			public void setProtected(boolean isProtected) {
				LOGGER.debug("FGNotification: reset text onProtectedChanged {}", isProtected);
				foregrounder.initNotification(getApplicationContext(), moboSharedPrefs, uiHelper);
			}

			@Override
			public void onNetworkTrafficRedirectingStateChange(ServiceState2 state) {
			}

			@Override
			public void setConnectionType(ConnectionType type) {
				LOGGER.debug("FGNotification: reset text onConnectionTypeChanged {}", type);
				foregrounder.initNotification(getApplicationContext(), moboSharedPrefs, uiHelper);
			}

			@Override
			public void setRetryCount(int retryCount) {
			}

			@Override
			public void recheckProtection() {
			}

			@Override
			public void refresh() {
			}

			@Override
			public void setProtectedNetworkId(String url) {
				foregrounder.initNotification(getApplicationContext(), moboSharedPrefs, uiHelper);
			}

			@Override
			public void setProviderGood(boolean betaProgramOn) {
				LOGGER.debug("FGNotification: reset text onProviderGoodChanged {}", betaProgramOn);
				foregrounder.initNotification(getApplicationContext(), moboSharedPrefs, uiHelper);

			}

			@Override
			public void setRegistered(boolean suspended) {
				LOGGER.debug("FGNotification: reset text onActivationChanged {}", suspended);
				foregrounder.initNotification(getApplicationContext(), moboSharedPrefs, uiHelper);

			}

			@Override
			public void setOtherVpnEnabled(boolean isOtherVpnEnabled) {
				LOGGER.debug("FGNotification: reset text onOtherVpnEnabledChanged {}", isOtherVpnEnabled);
				foregrounder.initNotification(getApplicationContext(), moboSharedPrefs, uiHelper);
			}

			@Override
			public void setOffNet(boolean isOffNet) {
				LOGGER.debug("FGNotification: reset text onOffNetChanged {}", isOffNet);
				foregrounder.initNotification(getApplicationContext(), moboSharedPrefs, uiHelper);
			}

			@Override
			public void setUserDisabled(boolean isUserDisabled) {
				LOGGER.debug("FGNotification: reset text onUserDisabledChanged {}", isUserDisabled);
				foregrounder.initNotification(getApplicationContext(), moboSharedPrefs, uiHelper);

			}

			@Override
			public void setCaptiveNetwork(boolean isCaptivePortal) {
				if (BaseVpnCacheService.this.featureManager.isBlockingActive()) {
					LOGGER.debug("FGNotification: reset text onCaptiveNetworkChanged {}", isCaptivePortal);
					foregrounder.initNotification(getApplicationContext(), moboSharedPrefs, uiHelper);

				}

			}

			@Override
			public void setHotspotActive(boolean isHotSpotEnabled) {
				LOGGER.debug("FGNotification: reset text onHotSpotEnabledChanged {}", isHotSpotEnabled);
				foregrounder.initNotification(getApplicationContext(), moboSharedPrefs, uiHelper);

			}

			@Override
			public void setSuspended(boolean isSuspended) {
				LOGGER.debug("FGNotification: reset text onSuspendedChanged {}", isSuspended);

				foregrounder.initNotification(getApplicationContext(), moboSharedPrefs, uiHelper);

			}

			@Override
			public void setOnNet(boolean isGoodWifi) {
				LOGGER.debug("FGNotification: reset text onOnNetChanged {}", isGoodWifi);

				foregrounder.initNotification(getApplicationContext(), moboSharedPrefs, uiHelper);

			}

			@Override
			public void setVpnRevoked(boolean isVpnProfileRevoked) {
				LOGGER.debug("FGNotification: reset text onVPNProfileRevokedChange {}", isVpnProfileRevoked);

				foregrounder.initNotification(getApplicationContext(), moboSharedPrefs, uiHelper);

			}
		};

		protectionStatus.registerProtectionStatusChangeListener(protectionStatusChangeListener);
	}

	/**
	 * Runs on its own thread. It parses the JSON report parameters and submits the report. Each
	 * socket the submitter opens is passed to protectSocket, so report traffic bypasses the
	 * tunnel. The result name is stored in LAST_PR_RESULT, and any exception is only logged.
	 */
	private void sendPrAsync(final String val, final boolean debug) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ProblemReportSender.ReportParams params = BaseVpnCacheService.this.jsonParser.parseObject(
							val, ProblemReportSender.ReportParams.class);
					final ReportResult result = ProblemReportSender
							.submitReport(params, null,
									BaseVpnCacheService.this.problemReporterSubmitter,
									BaseVpnCacheService.this.moboSharedPrefs,
									null,
									new ResultCallback<Socket>() {
										@Override
										public void callback(Socket value) {
											BaseVpnCacheService.this.protectSocket(value);
										}
									}, debug, null);
					BaseVpnCacheService.this.moboSharedPrefs.setString(PrefKey.LAST_PR_RESULT,
							result.name());
				} catch (Exception e) {
					BaseVpnCacheService.LOGGER
							.error("Unable to send PR: " + e.getMessage());
				}

			}
		}).start();
	}

	/**
	 * Only a change from metered to unmetered restarts the tunnel. For example, true to false
	 * restarts, while false to true keeps the current interface with its metered flag.
	 */
	private boolean shouldRestartForMeteredChange(boolean isMetered) {
		boolean restartVpn = isVpnMetered && !isMetered;
		if (restartVpn) {
			LOGGER.warn("Vpn metered: {} -> {}, restarting", isVpnMetered, isMetered);
		}
		return restartVpn;
	}

	/**
	 * Starts the proxy manager service on every call but binds only while bound is false, so
	 * repeated calls do not stack bindings.
	 */
	private void startAndBindService() {
		try {
			Intent intent = startProxyManagerService();
			if (!bound) {
				LOGGER.warn("binding to service");
				bound = bindService(intent, proxymanagerServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		} catch (WrappedException e) {
			LOGGER.debug("ProxyManager disabled");
		}
	}

	private Intent startProxyManagerService() throws WrappedException {
		Intent intent = new Intent(this, getProxyManagerClass());
		startService(intent);
		return intent;
	}

	/**
	 * Does nothing while already running. The packet manager is created on first use and reused
	 * after that. If a previous reader thread is still referenced because stopVpn's join timed
	 * out, the THROW_RUNTIME_EXCEPTION preference chooses between throwing and exiting the
	 * process.
	 */
	private synchronized void startThread() {
		if (!isRunning) {
			isRunning = true;
			procReader.start();
			if (pManager == null) {
				pManager = new PooledHandlerFactory(
						this, proxyPlatform, this, requestManager, scheduler, null,
						MoboConfigInstance.get().getGlobal(),
						pathManager, dnsManager, authenticationPreference,  uiHelper);
			}
			// The packet manager must be started before the reader thread, because run hands each
			// packet straight to pManager.
			pManager.start2();
			String threadName = "VpnServer-" + COUNT.getAndIncrement();
			if (vpnThread == null) {
				vpnThread = new Thread(this, threadName);
				vpnThread.setDaemon(true);
				vpnThread.setPriority(Thread.MAX_PRIORITY);
				vpnThread.start();
				LOGGER.warn("Started {}", threadName);
			} else {
				if (proxyPlatform.getSession().getBoolean(PrefKey.THROW_RUNTIME_EXCEPTION)) {
					throw new IllegalStateException("vpnThread already running!");
				} else {
					LOGGER.warn("vpnThread already running, restarting");
					System.exit(-1);
				}

			}
		}
	}

	private void stopProxyManagerService() throws WrappedException {
		Intent intent = new Intent(this, getProxyManagerClass());
		stopService(intent);
	}

	/**
	 * Every queued task runs on one shared single-thread executor, which is created again after
	 * onDestroyImpl shuts it down. Tasks therefore run in submission order, one at a time. A
	 * failed submit is logged and the task is dropped.
	 */
	private void submitExecutable(Runnable runnable) {
		LOGGER.warn("submitExecutable");
		synchronized (executorLock) {
			if (taskExecutor == null || taskExecutor.isShutdown() || taskExecutor.isTerminated()) {
				LOGGER.warn("taskExecutor reInstantiating");
				taskExecutor = Executors.newSingleThreadExecutor();
			}
		}

		try {
			taskExecutor.submit(runnable);
		} catch (Exception e) {
			LOGGER.error("taskExecutor submit: ", e);
		}
	}

	/**
	 * Order matters here. Clearing isRunning lets the reader loop end, and the join is bounded by
	 * getVpnThreadWaitMS. vpnThread stays set if the thread outlives the join, which startThread
	 * later detects. Only then is the descriptor closed and the packet manager stopped.
	 */
	public void stopVpn() {
		synchronized (this) {
			isRunning = false;
			pManager.resetHandlers(false);

			if (vpnThread != null) {
				LOGGER.debug("vpnThread Waiting");
				try {
					vpnThread.join(MoboConfigInstance.get().getGlobal().getVpnThreadWaitMS());
					if (vpnThread.isAlive()) {
						LOGGER.warn("vpnThread Timed out");
					} else {
						vpnThread = null;
						LOGGER.warn("vpnThread ended");
					}
				} catch (InterruptedException e) {
					LOGGER.warn("vpnThread join interrupted", e);
				}
			} else {
				LOGGER.warn("vpnThread already null");
			}

			if (mInterface != null) {
				if (networkInfoListener != null) {
					PathManager pm = (PathManager) pathManager;
					if (pm != null) {
						pm.listener = null;
					}
				}

				try {
					LOGGER.warn("Closing VPN fd instance={}, service={}", mInterface.hashCode(), hashCode());
					mInterface.close();
					this.mInterface = null;
					isVpnMetered = false;
					vpnInterfaceClosedTime = System.currentTimeMillis();
					LOGGER.debug("VPN interface closed: vpnInterfaceClosedTime={}", vpnInterfaceClosedTime);
					serviceManagerState.merge(ServiceState2.STOPPED);
					svcState.reset();
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}
			}

			try {
				// The reader delivers packets while holding packetManagerLock, so stopping and
				// nulling the manager under the same lock keeps a packet from reaching a stopped
				// manager.
				synchronized (packetManagerLock) {
					if (pManager != null) {
						pManager.stop();
					}
				}

				procReader.stop();
			} catch (Exception e) {
				LOGGER.warn("Unexpected error during asyncStop", e);
			} finally {
				synchronized (packetManagerLock) {
					pManager = null;
				}
			}

		}
	}

	/**
	 * Returns true as soon as any condition holds. For example, any device above API 28 always
	 * adds DNS servers.
	 */
	public boolean addDnsServers(GlobalConfig.VpnConfig vpn) {
		return domainBlacklistManager.isEnabled()
				|| moboSharedPrefs.getBoolean(PrefKey.DNS_EXPLICIT)
				|| Build.VERSION.SDK_INT > 28
				|| vpn.isAlwaysAddDns()
				|| pathManager.isConnected();
	}

	/**
	 * Records outbound packets only while packet tracing is on; write errors are logged.
	 */
	public void capture(IpPacketBuilder ipPacket, ByteBuffer tlsPayload) {
		if (!tracePackets) {
			return;
		} else {
			try {
				((PcapWriter) pcapFileManager).recordPacket(ipPacket, tlsPayload);
			} catch (IOException e) {
				LOGGER.warn("Error writing to pcap file", e);
			}

		}
	}

	/**
	 * Drops any parked SSL session first. socketsClosed counts only channels that were still open,
	 * so closing the same channel twice is not counted twice.
	 */
	@Override
	public void close(Channel channel) {
		if (channel != null) {
			if (channel instanceof SocketChannel && dcpSessions.remove(channel) != null) {
				LOGGER.debug("Removed dcpSession");
			}
			try {
				if (channel.isOpen()) {
					channel.close();
					socketsClosed.incrementAndGet();
					LOGGER.debug("Closed channel: {}", channel);
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(),
							socketsClosed.intValue(),
							socketsOpened.intValue() - socketsClosed.intValue()));
				}
			} catch (IOException e) {
				LOGGER.error("Could not close.", e);
			}
		}
	}

	/**
	 * Each proxy channel is protected, so its traffic leaves through the real network rather than
	 * looping back into the tunnel, and is set non-blocking. On a SocketException the service
	 * restarts and the caller receives whatever channel exists, which is null if open itself
	 * failed.
	 */
	@Override
	@SuppressLint("DefaultLocale")
	public SocketChannel createChannel() throws IOException {
		SocketChannel channel = null;
		try {
			channel = SocketChannel.open();
			socketsOpened.incrementAndGet();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(),
						socketsClosed.intValue(),
						socketsOpened.intValue() - socketsClosed.intValue()));
			}
			protect(channel.socket());
			channel.configureBlocking(false);
		} catch (SocketException e) {
			LOGGER.error(String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(),
					socketsClosed.intValue(),
					socketsOpened.intValue() - socketsClosed.intValue()));
			restart("Too many files open");
		}
		return channel;
	}

	/**
	 * Same protection and counting as createChannel, but the blocking mode is the caller's choice,
	 * and a SocketException is rethrown after the restart request.
	 */
	@Override
	@SuppressLint("DefaultLocale")
	public DatagramChannel createDatagramChannel(boolean isBlocking) throws IOException {
		try {
			DatagramChannel datagramChannel = DatagramChannel.open();
			datagramSocketsOpened.incrementAndGet();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Datagram Sockets open %d, closed %d, diff %d", datagramSocketsOpened.intValue(),
						datagramSocketsClosed.intValue(),
						datagramSocketsOpened.intValue() - datagramSocketsClosed.intValue()));
			}
			protect(datagramChannel.socket());
			datagramChannel.configureBlocking(isBlocking);
			return datagramChannel;
		} catch (SocketException e) {
			LOGGER.error(String.format("Datagram Sockets open %d, closed %d, diff %d", datagramSocketsOpened.intValue(),
					datagramSocketsClosed.intValue(),
					datagramSocketsOpened.intValue() - datagramSocketsClosed.intValue()), e);
			restart("Too many files open");
			throw e;
		}
	}

	/**
	 * Builds a DohConnection using this service as both socket manager and DNS host. The status
	 * reporter, marker, context and stat handler arguments are not passed on.
	 */
	@Override
	public DohHandler createDoHHandler(
			final ConnectionType connectionType,
			final InetSocketAddress dstAddr, final InetSocketAddress localAddr,
			final StatusReporter statusReporter, final ExchangeMarker marker,
			final ChannelContext context,
			final HandlerListener responder,
			final CacheService2 statHandler,
			final DnsProtocolConfig dnsConfig, final HttpConnection connHelper,
			final PreferencesApi moboSharedPrefs) {
		return new DohConnection(dstAddr, localAddr, connectionType, responder,
				this, pathManager, cacheEngineContext, dnsConfig, connHelper,
				moboSharedPrefs, proxyPlatform, this);
	}

	/**
	 * Builds an 8192-byte UDP reader on a freshly allocated port. Its throttle and DNS rate gate
	 * share bitrateManager with the reader itself.
	 */
	@Override
	public UdpReader createUDPReader(InetSocketAddress responseHost, InetSocketAddress insideLocal) {
		int port = UdpReader.allocatePort();
		UdpReader reader = new UdpReader(
				8192,
				responseHost,
				insideLocal,
				this,
				port,
				this,
				statHandler,
				cacheEngineContext,
				proxyPlatform, null);
		reader.socketHelper = bitrateManager;
		final ThrottleController trafficStats = new ThrottleController(proxyPlatform, bitrateManager, reader.tunnel);
		reader.trafficStats = trafficStats;
		reader.rateGate = new DnsRateGate(reader.log, reader.getCount(), reader.bufferSize, bitrateManager);
		return reader;
	}

	/**
	 * Builds or refreshes the tunnel. It returns early in several states: while a resume delay is
	 * pending, while resume is disallowed, while a network test is running or has failed, when not
	 * started, when paused, without a usable address, without VPN permission, or while safe DNS is
	 * pending. Several of these early returns pause the service rather than only returning. An
	 * interface that already exists is rebuilt only for a change of address family or a metered
	 * change.
	 */
	public synchronized void establish() {
		final Context context = this.getApplicationContext();
		final GlobalConfig.VpnConfig vpn = MoboConfigInstance.get().getGlobal()
				.getVpn();

		final boolean shouldUseResumeDelay = vpn.shouldUseResumeDelay(
				Build.MODEL);
		// For example, with a resume delay of 3000 ms and the interface closed 1200 ms ago, a new
		// thread sleeps 1800 ms and then sends command 114, which resumes. This call returns
		// without building anything.
		if (shouldUseResumeDelay && vpnInterfaceClosedTime > 0) {
			final long elapsed = System.currentTimeMillis() - vpnInterfaceClosedTime;
			if (elapsed < vpn.getResumeAfterExitDelayMS()) {
				new Thread(new Runnable() {
					@Override
					public void run() {

						final long delay = vpn.getResumeAfterExitDelayMS() - elapsed;
						try {

							LOGGER.warn("Wait to resume {}", delay);
							Thread.sleep(delay);
						} catch (InterruptedException e) {
							// Ignore
						}
						ServiceManager.sendCommand(context, 114);
					}
				}).start();
				return;
			}
		}

		// teardown clears this flag while the old tunnel closes; its resume task sets it again.
		if (!resumeAllowed.get()) {
			LOGGER.warn("Resume not yet allowed, returning");
			return;
		}

		// Network testing states: 0 = initial, 1 = ok, 2 = blocked, 3 = pending
		if (svcState.getNetworkTesting().compareAndSet(0, 3)) {
			// The first call after a reset starts the network test and returns. The callback later
			// either pauses or calls resume, and that second pass reaches the checks below.
			LOGGER.debug("resume: testing {} network", svcState.getConnectionType());
			serviceManagerState.addCallback(new ResultCallback<Boolean>() {
				@Override
				public void callback(Boolean networkBlocked) {
					if (networkBlocked != null && networkBlocked) {
						LOGGER.error("resume: Network blocked, disabling VPN");
						svcState.networkTesting.set(2);
						if (Diagnostics.debugEnabled && svcState.lastToastTime < System.currentTimeMillis() - 10000) {
							AlertManager
									.showToast(context, "Network blocked, disabling VPN", Toast.LENGTH_SHORT);
							svcState.lastToastTime = System.currentTimeMillis();
						}
						pause(false);
					} else {
						LOGGER.debug("resume: Network ok, resuming VPN");
						svcState.networkTesting.set(1);
						resume();
					}
				}
			});
			return;
		}
		if (svcState.getNetworkTesting().get() == 3) {
			LOGGER.warn("resume: Waiting for network test result, delaying resume");
			return;
		}
		if (svcState.getNetworkTesting().get() == 2) {
			LOGGER.error("resume: Network blocked, disabling VPN");
			LOGGER.warn("Must pause: step={}", 2);
			pause(false);
			return;
		}
		LOGGER.debug("resume: networkTesting {}", svcState.getNetworkTesting().get());

		// Levels 1 and 2 mean not started or stopping. Without a proxy server there is nothing to
		// forward packets to.
		if (state == 1 || state == 2 || scheduler == null) {
			LOGGER.warn("Not started, not resuming, state=" + state + ", scheduler=" + scheduler);
			return;
		}

		// An enabled ESTABLISHING_VPN event is treated as a paused state, so the service pauses
		// instead of resuming.
		if (serviceManagerState.isEventEnabled(BroadcastEvent.ESTABLISHING_VPN)) {
			LOGGER.warn("Paused, not resuming");
			LOGGER.warn("Must pause: step={}", 4);
			pause(false);
			return;
		}

		NetworkUtils.logNetworkProperties(this, "Resuming");

		// The addresses found are recorded on the client context before the check, so onConnected
		// can later compare against them.
		ConnectionAddresses connAddresses = getValidAddress(true);
		clientContext.setInterfaceAddresses(connAddresses);

		if (!connAddresses.hasAnyAddress()) {
			LOGGER.warn("No valid ip address, not resuming");
			LOGGER.warn("Must pause: step={}", 5);
			pause(false);
			return;
		}

		boolean isVpnPermission = f.e.a.d.d.o.r.b.g(context, LOGGER,
				serviceManagerState.getConnectionState());

		// When permission is refused, a true Flag is posted and the service pauses. On success a
		// false Flag is posted, so listeners can clear a previous warning.
		if (!isVpnPermission) {
			LOGGER.error("Cannot start VPN, not enabled, hasvpn={}, revoked={}",
					moboSharedPrefs.getBoolean(PrefKey.HASVPN),
					moboSharedPrefs.getBoolean(PrefKey.VPN_REVOKED)
					);
			eventBus.post(new Flag(true));
			LOGGER.warn("not taking over another vpn");
			pause(false);
			return;
		} else {
			eventBus.post(new Flag(false));
		}

		// The new state takes address presence from the current interfaces but keeps the route
		// flags ipv4Ok and ipv6Ok from the previous build. The builder steps below overwrite those
		// flags.
		IpFamilyState oldAddressFamilies = supportedAddressFamilies;
		supportedAddressFamilies = new IpFamilyState(connAddresses.hasIpv4(),
				connAddresses.hasIpv6(),
				supportedAddressFamilies == null ? false
						: supportedAddressFamilies.getIpv4Ok(),
				supportedAddressFamilies == null ? false
						: supportedAddressFamilies.getIpv6Ok());

		boolean isMetered = NetworkUtils.isMetered(getApplicationContext(),
				connectionDetailsManager.getConnectionType());

		// An interface already exists. It is torn down and rebuilt only when the old address
		// families are preferred over the new ones or the network changed from metered to
		// unmetered. Otherwise it stays, and only the notification text and level 4 are refreshed.
		if (this.mInterface != null) {
			boolean restartVpn = shouldRestartForMeteredChange(isMetered);

			boolean addressFamiliesChanged = false;
			if (oldAddressFamilies != null) {
				if (oldAddressFamilies.isPreferredOver(supportedAddressFamilies)) {
					addressFamiliesChanged = true;
					LOGGER.warn(
							"IPv6 address, was={} (ipv4route={}, ipv6route={}), now={} pause/resuming",
							oldAddressFamilies, oldAddressFamilies.getIpv4Ok(),
							oldAddressFamilies.getIpv6Ok(),
							supportedAddressFamilies);
				} else {
					LOGGER.warn(
							"IPv6 address, was={} (ipv4route={}, ipv6route={}), now={}, skipping pause/resume",
							oldAddressFamilies,
							oldAddressFamilies.getIpv4Ok(),
							oldAddressFamilies.getIpv6Ok(),
							supportedAddressFamilies);
				}
			}

			// When blacklisting or explicit DNS is active, the explicit-DNS flag is dropped on any
			// change to or from Wi-Fi, so DNS servers are chosen again for the new network type.
			if (domainBlacklistManager.isEnabled()
					|| moboSharedPrefs.getBoolean(PrefKey.DNS_EXPLICIT)) {
				ConnectionType connType = connectionDetailsManager.getConnectionType();
				if (connType != currentConnectionType) {
					if (connType == ConnectionType.WIFI
							|| currentConnectionType == ConnectionType.WIFI) {
						if (moboSharedPrefs.getBoolean(PrefKey.DNS_EXPLICIT)) {
							LOGGER.warn("removing Explicit dns");
							moboSharedPrefs.setBoolean(PrefKey.DNS_EXPLICIT, false);
						}
					}
				}
				currentConnectionType = connType;
			}

			if (addressFamiliesChanged || restartVpn) {
				pause(true, true);
			} else {
				LOGGER.warn("Already resumed");
				LOGGER.debug("FGNotification: reset text addressFamiliesUnchanged");
				foregrounder.initNotification(context, moboSharedPrefs, uiHelper);
				state = serviceManagerState.adjustLevel(4);
			}
			return;
		}

		// Blocks the build while safe DNS is enabled and not ready, but only when
		// submitSafeDnsUpdate actually queued a check. With no readiness function, the build
		// continues.
		if (moboSharedPrefs.getBoolean(PrefKey.DNS_USE_SAFE_DNS) && (safeDnsReady == null || !safeDnsReady) && submitSafeDnsUpdate()) {
			LOGGER.warn("Safe DNS enabled but not ready, not resuming");
			return;
		}

		boolean bVpnRevoked = false;
		initBuffers();

		dumpNetworkProperties("VPN: establish");

		LOGGER.warn("Resume: {} mtu={}", "10.8.0.1", _mtu);
		VpnService.Builder builder = new VpnService.Builder();
		builder.setMtu(_mtu);

		if (connAddresses.hasIpv4() || vpn.isAlwaysAddIpv4Route()) {
			LOGGER.warn("Enabling IPv4: {}", "10.8.0.1");
			builder.addAddress("10.8.0.1", 32);
			builder.addRoute("0.0.0.0", 0);
			supportedAddressFamilies.setIpv4Ok(true);
		}
		else {
			supportedAddressFamilies.setIpv4Ok(false);
		}

		configureUnderlyingNetworks(builder, isMetered);

		// A configured session name wins. Otherwise, on Wi-Fi with neither blocking nor domain
		// access active, the stored Wi-Fi token is used, or "Unsecured Wi-Fi" when that is empty.
		String sessionName = vpn.getSessionName();
		if (sessionName == null
				&& !featureManager.isBlockingActive()
				&& !featureManager.isDomainAccessAllowed(
						cacheEngineContext.getCurrentConnectionInfo())
				&& NetworkUtils.isConnectedToType(getApplicationContext(),
				ConnectionType.WIFI)) {
			sessionName = ssidPrefs.getToken();
			if (sessionName == null || sessionName.length() == 0) {
				sessionName = "Unsecured Wi-Fi";
			}
		}
		if (sessionName != null) {
			builder.setSession(sessionName);
		}

		// IPv6 uses fd12:3456:789a:1::1/64 plus the stored IPv6 routes, and is skipped once when
		// overrideIpv6Disabled was set.
		if (connAddresses.hasIpv6() && !overrideIpv6Disabled) {
			LOGGER.warn("Enabling IPv6: {}", "fd12:3456:789a:1::1");
			builder.addAddress("fd12:3456:789a:1::1", 64);
			addIpv6Routes(builder);
			supportedAddressFamilies.setIpv6Ok(true);
		} else {
			supportedAddressFamilies.setIpv6Ok(false);
			LOGGER.warn(
					"Excluding IPv6 address and routes, hasIp6Address={}, overrideIpv6Disabled={}",
					connAddresses.hasIpv6(), overrideIpv6Disabled);
		}
		overrideIpv6Disabled = false;

		// Package names that are not installed throw NameNotFoundException and are only logged, so
		// stale entries in the list do no harm.
		if (isExcludedAppsVpnEnforced()) {
			List<String> excludedApps = getExcludedAppsVpn();

			if (!excludedApps.isEmpty()) {
				for (String excludedApp : excludedApps) {
					try {
						builder.addDisallowedApplication(excludedApp);
						LOGGER.warn("Excluded: " + excludedApp);
					} catch (PackageManager.NameNotFoundException e) {
						LOGGER.warn("Not excluded: " + excludedApp);
					}
				}
			}
			if (MoboConfigInstance.get().getGlobal().isExcludeSelfVpn()) {
				String packageName = getApplicationContext().getPackageName();
				LOGGER.warn("Excluded self: " + packageName);
				try {
					builder.addDisallowedApplication(packageName);
				} catch (PackageManager.NameNotFoundException e) {
					LOGGER.error("Unable to add vpn exclusion", e);
				}
			}
		}

		// Temporary blacklist allowances are cleared, and a new DnsManager is built on every
		// tunnel build. Its static primary server lists supply the tunnel DNS servers for each
		// address family present.
		domainBlacklistManager.clearTemporaryAllowed();

		dnsManager = DnsManager.create(
				moboSharedPrefs, this, this, proxyPlatform,
				scheduler, requestManager, statHandler, pathManager,
				domainBlacklistManager, bitrateManager, uiHelper,
				authManager, clientController, featureManager,
				dns64Manager, connectionDetailsManager, protectionStatus);

		if (connAddresses.hasIpv4()) {
			for (int i = 0; i < DnsManager.primaryIpv4Servers.size(); ++i) {
				LOGGER.info("Adding DNS: {}", DnsManager.primaryIpv4Servers.get(i));
				builder.addDnsServer(DnsManager.primaryIpv4Servers.get(i));
			}
		}

		if (connAddresses.hasIpv6()) {
			for (int i = 0; i < DnsManager.primaryIpv6Servers.size(); ++i) {
				LOGGER.info("Adding DNS: {}", DnsManager.primaryIpv6Servers.get(i));
				builder.addDnsServer(DnsManager.primaryIpv6Servers.get(i));
			}
		}

		// If establish returns null while the service reports connected, the secured state is
		// cleared and one more attempt is made, but only when checkVpnPermission returned no
		// intent. Any exception drops the level to -1.
		Intent intent = VpnPermissions.checkVpnPermission(
				this, moboSharedPrefs, false);
		boolean isVpnRevoked = moboSharedPrefs.getBoolean(
				PrefKey.VPN_REVOKED);
		LOGGER.warn("is vpn revoked={}, mInterface is null={}", isVpnRevoked, this.mInterface == null);
		try {
			if (!isVpnRevoked) {
				mInterface = builder.establish();
				if (mInterface == null && serviceManagerState.isConnected()) {
					serviceManagerState.setSecured(false);
					if (intent == null) {
						mInterface = builder.establish();
					}
				}
				if (mInterface != null) {
					moboSharedPrefs.setBoolean(PrefKey.HASVPN, true);
				}
				LOGGER.warn("VPN fd instance={} service={}",
						mInterface == null ? -1 : mInterface.hashCode(),
						hashCode());
				vpnInterfaceClosedTime = 0;
				LOGGER.debug("cleared vpnInterfaceClosedTime");
			}
		} catch (Exception e) {
			LOGGER.error("Vpn not prepared" + e);
			serviceManagerState.adjustLevel(-1);
		}

		// The socket protector is installed and the descriptor captured before startThread,
		// because the reader thread reads fd and fdInt as soon as it starts.
		if (mInterface != null && !isVpnRevoked) {
			SocketProtectorHolder.setProtector(this);

			pathManager.reset();
			fd = mInterface.getFileDescriptor();
			fdInt = mInterface.getFd();

			startThread();


			LOGGER.warn("Vpn established");

			state = serviceManagerState.adjustLevel(4);

			LOGGER.debug("Start ProxyManager service");
			startAndBindService();

			manageOverlays(true);

			currentConnectionType = connectionDetailsManager.getConnectionType();

			try {
				foregrounder.updateNotificationText(
						getApplicationContext(), clientContext.getUserToken());
			} catch (WrappedException ex) {
			}
			NetworkUtils.logNetworkProperties(this, "After vpn established");

			List<String> neededPermissions = CacheUtilities.getNeededPermissions(
					telephonyManager, gpsLocation, featureManager, prHelper);
			CacheUtilities.promptPermissions(getApplicationContext(),
					neededPermissions, moboSharedPrefs);

			serviceManagerState.merge(ServiceState2.STARTED);
			LOGGER.debug("FGNotification: reset text Vpn established");
			foregrounder.initNotification(context, moboSharedPrefs, uiHelper);

			if (shouldUseResumeDelay) {
				enqueueVpnTest();
			}
		} else {
			LOGGER.error("Vpn not prepared, vpn revoked={}, mInterface is null={}", isVpnRevoked, this.mInterface == null);
			moboSharedPrefs.setBoolean(this.getPrefHasVpn(), false);
			bVpnRevoked = moboSharedPrefs.getBoolean(
					PrefKey.VPN_REVOKED);
		}

		if (bVpnRevoked) {
			LOGGER.warn("Must pause: step={}", 9);
			pause(false);
		}
	}

	/**
	 * Foreground-capable handler used when the service is not allowed to run in the foreground but
	 * its license state is known.
	 */
	public VpnServiceHandler getBackgroundServiceType() {
		return new VpnForegroundService(
				foregrounder, this, getApplicationContext(),
				serviceManagerState);
	}

	/**
	 * Wi-Fi reports the stored token, and any other connection type reports the literal
	 * "cellular".
	 */
	public String getCurrentConnectionName() {
		return connectionDetailsManager.connectionType == ConnectionType.WIFI
				? ssidPrefs.getToken()
				: "cellular";
	}

	/**
	 * Config exclusions apply only when the managed-configuration key allows them, and that key
	 * defaults to true. In test builds in debug mode, packages whose names contain "speedtest"
	 * stay inside the tunnel. User auto-exclusions are appended when they are not already in the
	 * list.
	 */
	public List<String> getExcludedAppsVpn() {
		List<String> VPN_EXCLUDED_APPS = new ArrayList<String>();

		GlobalConfig global = MoboConfigInstance.get().getGlobal();

		boolean excludedAppsVpnEnabled = managedConfiguration.getBoolean(
				global.getManagedConfiguration().getExcludedVpnAppsEnabledKey(), true);
		LOGGER.warn("Excluded apps: isExcludedAppsVpnEnabled={}",
				excludedAppsVpnEnabled);
		String[] excludedVpnApps = null;
		if (excludedAppsVpnEnabled && global.getExcludedAppsVpn() != null) {
			excludedVpnApps = global.getExcludedAppsVpn().values().toArray(new String[0]);
		}

		if (excludedVpnApps != null && excludedVpnApps.length > 0) {
			boolean isDebugBuild = JsonUtils.isTestBuild(moboSharedPrefs);
			if (!isDebugBuild) {
				VPN_EXCLUDED_APPS.addAll(Arrays.asList(excludedVpnApps));
			} else {
				for (String app : excludedVpnApps) {
					if (moboSharedPrefs.isDebugMode() && isDebugBuild
							&& app.contains("speedtest")) {
						LOGGER.debug("Not excluding for test: {}", app);
					} else {
						VPN_EXCLUDED_APPS.add(app);
					}
				}
			}
		}

		Set<String> userExcludedApps = moboSharedPrefs.getStringSet(PrefKey.AUTO_EXCLUDED_APPS);
		if (userExcludedApps != null) {
			for (String app : userExcludedApps) {
				if (!VPN_EXCLUDED_APPS.contains(app)) {
					VPN_EXCLUDED_APPS.add(app);
				}
			}
		}

		return VPN_EXCLUDED_APPS;
	}

	/**
	 * Reads the packet manager's last TCP write time, which write updates for TCP packets. It
	 * requires a live packet manager.
	 */
	@Override
	public long getLastTcpActivityTimestamp() {
		return pManager.lastTcpActivity.get();
	}

	public VpnServiceHandler getMoboForegroundServiceType() {
		return new ForegroundServiceType(this);
	}

	/**
	 * Foreground permission wins. Otherwise a license state that has been verified selects the
	 * background handler, and a license never verified selects the uninitialized one.
	 */
	public VpnServiceHandler getMyServiceType() {
		if (isAllowedToRunForeground()) {
			LOGGER.warn("Service type: licensed");
			return getMoboForegroundServiceType();
		} else {
			if (isLicenseStatusInitialized()) {
				LOGGER.warn("Service type: unlicensed");
				return getBackgroundServiceType();
			} else {
				LOGGER.warn("Service type: unlicensed, uninitialized");
				return getUninitializedServiceType();
			}
		}
	}

	@Override
	public int getOpenSockets() {
		return socketsOpened.get() - socketsClosed.get();
	}

	@Override
	public SslClient getSession(SocketChannel channel) {
		return channel != null ? dcpSessions.get(channel) : null;
	}

	public VpnServiceHandler getUninitializedServiceType() {
		getApplicationContext();
		return new VpnBaseService(this, serviceManagerState);
	}

	@Override
	public ConnectionAddresses getValidAddress(boolean ip4first) {
		return getValidAddress(ip4first, null);
	}

	/**
	 * Pauses with resume for each excluded package whose name matches, ignoring case, so the
	 * rebuilt tunnel applies the new exclusion.
	 */
	public void handleExcludedAppInstalled(String packageName) {
		List<String> vpnExcludedApps = getExcludedAppsVpn();
		if (vpnExcludedApps != null) {
			for (String app : vpnExcludedApps) {
				if (app.equalsIgnoreCase(packageName)) {
					LOGGER.debug("VPN excluded app installed, restarting VPN: " + packageName);
					pause(true);
				}
			}
		}

	}

	/**
	 * true asks about IPv6 and false about IPv4. The answer comes from the address presence
	 * recorded at the last establish, and is false before the first one.
	 */
	@Override
	public boolean hasAddressFamily(boolean b) {
		IpFamilyState families = supportedAddressFamilies;
		if (families == null) {
			return false;
		} else {
			return b ? families.ipv6 : families.ipv4;
		}
	}

	public boolean hasValidAddress() {
		return getValidAddress(true).hasAnyAddress();
	}

	@Override
	public void incrementOpenSocket() {
		socketsOpened.incrementAndGet();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(),
					socketsClosed.intValue(), socketsOpened.intValue() - socketsClosed.intValue()));
		}

	}

	/**
	 * Foreground is allowed when platform restrictions are off or the license check passes.
	 */
	public boolean isAllowedToRunForeground() {
		return !platformRestrictions.isEnabled() || JsonUtils.isLicensed(
				moboSharedPrefs, null);
	}

	/**
	 * The license state counts as known once a verify date other than 0 has been stored.
	 */
	public boolean isLicenseStatusInitialized() {
		return moboSharedPrefs.getLong(PrefKey.SERVICE_PLAN_VERIFY_DATE) != 0L;
	}

	/**
	 * The reader loop treats a result greater than 0 as data waiting on the descriptor.
	 */
	public int isReadable(int fd) {
		return VPNHelper.isReadable(fd);
	}

	@Override
	public boolean isSafeDnsReady() throws WrappedException {
		if (safeDnsReady == null) {
			throw new WrappedException("Initializing");
		} else {
			return safeDnsReady;
		}
	}

	/**
	 * Any failure to measure idle time counts as idle.
	 */
	public boolean isVpnIdle(long minIdleMS) {
		boolean isIdle = true;
		try {
			isIdle = this.pManager.getNetworkIdleMs() > minIdleMS;
		} catch (WrappedException e) {
		}

		return isIdle;
	}

	@Override
	public synchronized boolean isVpnInterfaceEstablished() {
		return this.mInterface != null;
	}

	public void manageOverlays(boolean enabled) {
		if (enabled) {
			this.uiHelper.showPrimaryOverlay();
			this.uiHelper.showSecondaryOverlay();
		} else {
			this.uiHelper.hidePrimaryOverlay();
			this.uiHelper.hideSecondaryOverlay();
		}
	}

	/**
	 * Dispatches numbered commands. 111 enables. 112 disables, 113 pauses, 114 resumes, 124 resets
	 * handlers and 115 restarts, all on the executor. 200 and 201 resolve blacklist checks. 512
	 * sends a problem report. 255 toggles the shutdown pause flag and 254 stops the service. 300
	 * and 301 change Wi-Fi privacy, and 400 and 401 report proxy reachability only while the
	 * privacy notice is shown. 515 resets the network test.
	 */
	@Override
	public void onCommand(Context context, final int command, final int arg, final String text) {
		LOGGER.warn("onCommand: {}", command);
		switch (command) {
		case 111:
			LOGGER.debug("VPN_ENABLE, state=" + state);
			doVpnEnable();
			break;

		case 112:
			LOGGER.debug("VPN_DISABLE");
			submitExecutable(new Runnable() {
				@Override
				public void run() {
					LOGGER.warn("VPN_DISABLE run");
					stopMe();
				}
			}
					);
			break;

		case 113:
			LOGGER.warn("onCommand VPN_PAUSE");
			submitExecutable(new Runnable() {
				@Override
				public void run() {
					// The arg refines the pause. 114 resumes afterwards. 511 resumes without IPv6.
					// 514 resumes and forces a new safe DNS check. 127 tears down immediately and
					// resumes. Anything else pauses without resume and lets the subclass react
					// through handleState.
					if (arg == 114) {
						LOGGER.warn("VPN_PAUSE with resume");
						pause(true, text);
					} else if (arg == 511) {
						LOGGER.warn("VPN_PAUSE with resume and disable IPv6");
						overrideIpv6Disabled = true;
						pause(true, text);
					} else if (arg == 514) {
						LOGGER.warn("VPN_PAUSE, safe DNS not ready");
						safeDnsReady = false;
						pause(true, text);
					} else if (arg == 127) {
						LOGGER.warn("VPN_PAUSE_AND_RESUME_IMMEDIATE");
						pause(true, true);
					} else {
						LOGGER.warn("VPN_PAUSE");
						pause(false, text);
						handleState();
					}
				}
			});
			break;

		case 114:
			LOGGER.debug("VPN_RESUME");
			submitExecutable(new Runnable() {
				@Override
				public void run() {
					LOGGER.debug("VPN_RESUME run");
					BaseVpnCacheService.this.resume();
				}
			}
					);
			break;

		case 200:
			LOGGER.debug("BLACKLIST_PROCEED: domain=" + text);
			// The text is parsed as a RequestTag. A missing request id sends the decision to the
			// DNS reader instead of the proxy workers.
			RequestTag tag = RequestTag.parse(text);
			onBlacklistProceed(tag.url, tag.cacheable, tag.requestId);
			break;

		case 201:
			LOGGER.debug("BLACKLIST_CANCEL: domain=" + text);
			RequestTag tag2 = RequestTag.parse(text);
			onBlacklistCancel(tag2.url, tag2.requestId);
			break;

		case 512:
			sendPrAsync(text, arg == 1);
			break;

		case 255:
			isShutdownSleep = !isShutdownSleep;
			LOGGER.warn("setting VPN shutdown pause to: {}", isShutdownSleep);
			break;

		case 254:
			LOGGER.error("Stopping self");
			stopSelf();
			break;

		case 301:
			LOGGER.warn("Wifi privacy disabled.");
			doOnWifiPrivacychanged(false);
			wifiPrivacyNotificationShown = false;
			break;

		case 300:
			LOGGER.warn("Wifi privacy enabled: wifi security=" + text);
			doOnWifiPrivacychanged(true);
			wifiPrivacyNotificationShown = true;
			break;

		case 400:
			if (wifiPrivacyNotificationShown) {
				LOGGER.warn("Wifi privacy enabled: dcp is accessible");
				doDcpAccessibleNotification(true);
			}
			break;

		case 401:
			if (wifiPrivacyNotificationShown) {
				LOGGER.warn("Wifi privacy enabled: dcp is not accessible");
				doDcpAccessibleNotification(false);
			}
			break;

		case 124:
			LOGGER.warn("VPN_RESET_HANDLERS");
			if (pManager != null) {
				LOGGER.warn("Start resetHandlers thread.");
				submitExecutable(new Runnable() {
					@Override
					public void run() {
						pManager.resetHandlers(true);
						LOGGER.warn("exited resetHandlers thread.");
					}
				}
						);

			}
			break;

		case 515:
			LOGGER.warn("VPN: RESTRICT_BACKGROUND_CHANGED");
			svcState.reset();
			break;

		case 115:
			submitExecutable(new Runnable() {
				@Override
				public void run() {
					LOGGER.debug("RESTART run");
					restart(text);
				}
			}
					);
			break;

		default:
			LOGGER.info("Ignoring command: {}", command);
		}

	}

	/**
	 * Acts only for the connection type currently in use. When the service is STARTED and that
	 * interface's addresses differ from those recorded at establish, the tunnel is paused and
	 * resumed so it rebinds. A failure to read the recorded addresses is ignored.
	 */
	@Override
	public void onConnected(ConnectionType type) {
		LOGGER.warn("onConnected: {}", type);
		if (type == connectionDetailsManager.connectionType) {
			ConnectionAddresses addresses = getValidAddress(true);
			try {
				ConnectionAddresses oldAddresses = clientContext.getInterfaceAddresses();
				if (serviceManagerState.getConnectionState() == ServiceState2.STARTED && oldAddresses
						.connectionType.equals(addresses.connectionType)
						&& !addresses.equals(oldAddresses)) {
					LOGGER.warn("Interface addrs changed for {}: {} -> {}, restarting VPN",
							addresses.connectionType, oldAddresses, addresses);
					pause(true);
				}
			} catch (WrappedException e) {
			}
		}
	}

	@Override
	public void onConnectionChange(ConnectionType connectionType, boolean connected) {
		if (connected) {
			// Moving to a connection type other than the one recorded at establish invalidates
			// safe DNS readiness, and a new check is queued when safe DNS and the web API are both
			// enabled.
			if (currentConnectionType != connectionDetailsManager.connectionType) {
				safeDnsReady = null;
			}

			if (moboSharedPrefs.getBoolean(PrefKey.DNS_USE_SAFE_DNS)
					&& safeDnsReady == null
					&& MoboConfigInstance.get().getGlobal().isUseAkamaiWebApi()
					&& connectionType != ConnectionType.NONE) {
				submitSafeDnsUpdate();
			}
		}

	}

	/**
	 * Clears notification 10 once, either after the all-connectivity-lost notice or after the
	 * cellular notice. permissionGranted and pending act as the "shown" flags that
	 * onNoConnectivity sets.
	 */
	@Override
	public void onConnectivity(ConnectionType connectionType) {
		boolean fireNotification;
		synchronized (svcState) {
			if (svcState.permissionGranted) {
				svcState.permissionGranted = false;
				fireNotification = true;
			} else if (connectionType == ConnectionType.CELLULAR && svcState.pending) {
				svcState.pending = false;
				fireNotification = true;
			} else {
				fireNotification = false;
			}
		}

		if (fireNotification) {
			uiHelper.clearNotification(10);
		}
	}

	/**
	 * The foreground notification is started before dependency injection, so the service is in the
	 * foreground from the very start. The service-type holder is then chosen, and onCreateImpl
	 * runs through it.
	 */
	@Override
	public final void onCreate() {
		super.onCreate();
		PlatformFlags.verbose = true;
		final ForegroundTextHelper helper = new ForegroundTextHelper(this.getApplicationContext());
		// Fills in missing notification text from service state: unprotected shows the connection
		// label, and a STARTED service picks protected, optimized, secured or boosted text by
		// connection type and active feature.
		ForegroundNotifications.textFormatter = new Transform<String, String>() {
			@Override
			public String func(String text) {
				if (text == null) {
					text = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationRunningBackground.name());
					if (!protectionStatus.isProtected()) {
						text = uiStatus.getConnectionLabel(connectionDetailsManager.connectionType, serviceManagerState.getConnectionState(), false);
					} else if (serviceManagerState.getConnectionState() == ServiceState2.STARTED) {
						if (connectionDetailsManager.connectionType == ConnectionType.CELLULAR) {
							if (featureManager.isBlockingActive()) {
								text = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationRunningCellProtected.name());
							} else if (featureManager.isOptimizationActive()) {
								text = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationRunningCellOptimized.name());
							}
						} else {
							if (featureManager.isBlockingActive()) {
								text = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationRunningWifiProtected.name());
							} else if (featureManager.isSecureWifiActive()) {
								text = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationRunningWifiSecured.name());
							} else if (featureManager.isLoadBalancingActive()) {
								text = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationRunningWifiBoosted.name());
							}
						}
					}
				}

				return uiHelper.formatNotificationText(text);
			}
		};

		this.foregrounder = new ForegroundServiceHelper(this);
		boolean foreground = foregrounder.startForegroundDefault();
		AppContextHolder.INSTANCE.getComponent(this.getApplicationContext()).inject(this);
		this.setForegrounded(foreground);

		this.myServiceType = this.getMyServiceType();
		BaseVpnCacheService service = ((ForegroundServiceType) this.myServiceType).serviceRef.get();
		if (service != null) {
			service.onCreateImpl();
		}
	}

	/**
	 * Wakes any thread waiting on startServiceWaitLock first, then registers the receivers and
	 * listeners. The tunnel is initialised automatically when both ENABLED and the subclass HASVPN
	 * key are set. Later setup comes after that call, as onCreateImpl's final steps: checksum
	 * implementation, packet tracing, the DoH host, the tunnel controller and the notification
	 * listeners.
	 */
	public void onCreateImpl() {
		synchronized (startServiceWaitLock.lock) {
			startServiceWaitLock.ready = true;
			startServiceWaitLock.lock.notify();
		}

		CacheUtilities.registerForServiceManagerActions(featureManager, this, this.broadcastReceiverFactory.getServiceManager(clientContext.getTunnelType()),
				LOGGER, "Registered ServiceManager for Connectivity and AP BroadCast");

		if (CacheUtilities.registerForConnectivityAction(this, this.broadcastReceiverFactory.getSoftwareUpdateManager())) {
			LOGGER.warn("Registered for connectivity changes");
		} else {
			LOGGER.error("Failed to register for connectivity changes");
		}

		listenerAdapter = new PreferenceChangeRelay(this);

		LOGGER.warn("Created (v" + this.clientContext.getAppVersion() + "), buildVer="
				+ Build.VERSION.SDK_INT);

		BufferPool pool = BufferPool.INSTANCE;
		final ByteBufferPoolConfig config = MoboConfigInstance.get().getGlobal().getByteBufferPoolConfig();
		// Default pool callbacks until initBuffers installs its own: an allocation timeout
		// restarts the service, and an immediate-wait timeout does nothing.
		ResultCallback<Void> allocTimeout = new ResultCallback<Void>() {
			@Override
			public void callback(Void value) {
				restart("Timeout waiting for ByteBufferPool");
			}
		};
		ResultCallback<Void> immediateTimeout = new ResultCallback<Void>() {
			@Override
			public void callback(Void value) {
			}
		};
		pool.config = config;
		pool.allocationWaiter = allocTimeout;
		pool.immediateWaiter = immediateTimeout;

		this.stateReceiver = new CacheStateReceiver(this);
		this.dcpStateReceiver = new CacheStateReceiver(
				(CommandListener) this.dcpNotificationState);

		PackageManager packageManager = this.getApplicationContext().getPackageManager();
		domainBlacklistManager = new BlacklistManager(new PackageUidResolver(packageManager));
		refreshDomainBlacklistConfiguration(MoboConfigInstance.get(), domainBlacklist);
		requestManager = new CacheRequestRouter(this, statHandler, proxyPlatform,
				ssidPrefs, effectiveOptimizationLevel,
				pathManager, responseEventHandlerFactory, clientContext,
				dcpLauncher, mITMState, uiHelper, authenticationPreference, featureManager);
		// startImpl registers this listener and stop unregisters it. Signal strength sets the path
		// manager delay, and failures are ignored.
		phoneListener = new PhoneStateListener() {
			@Override
			public void onDataActivity(int direction) {
				onPSLDataActivity(direction);
				super.onDataActivity(direction);
			}

			@Override
			public void onDataConnectionStateChanged(int state, int networkType) {
				onPSLDataConnectionStateChanged(state, networkType);
				super.onDataConnectionStateChanged(state, networkType);
			}

			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				try {
					pathManager.setDelay(NetworkUtils.getSignalLevel(signalStrength));
				} catch (WrappedException e) {
				}

			}
		};

		// Installs and removals refresh blacklist configuration. An install may restart the tunnel
		// for a new exclusion, and a removal passes the uid to the proc reader.
		this.installReceiver = new PackageStateListener(this.eventBus) {
			@Override
			public void onPackageAdded(String packageName, int uid) {
				refreshDomainBlacklistConfiguration(MoboConfigInstance.get(), domainBlacklist);
				handleExcludedAppInstalled(packageName);
			}

			@Override
			public void onPackageRemoved(String packageName, int uid) {
				refreshDomainBlacklistConfiguration(MoboConfigInstance.get(), domainBlacklist);
				procReader.setMode(uid);
			}
		};
		IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");

		this.mITMBroadcastReceiver = new VpnMITMBroadcastReceiver();
		IntentFilter mITMFilter = new IntentFilter("com.melvinor.mitm.MITM_Detected");
		registerReceiver(this.installReceiver, filter);
		registerReceiver(this.stateReceiver, this.stateReceiver.intentFilter);
		registerReceiver(this.dcpStateReceiver, this.dcpStateReceiver.intentFilter);
		registerReceiver(this.mITMBroadcastReceiver, mITMFilter);
		this.state = serviceManagerState.adjustLevel(1);
		this.eventBus.register(this.listenerAdapter);
		// A connection-type change resets the network test, so the next establish tests the new
		// network before resuming. The DNS64 manager is told about every event.
		this.connectionChangeListener = new AppEventListener() {
			@Override
			public void handleEvent(ConnectionTypeHolder event) {
				SvcState tracker = svcState;
				ConnectionType connectionType = event.connectionType;
				SvcState.LOG.error("SvcState: connectionType now " + connectionType);
				if (connectionType != tracker.connectionType) {
					SvcState.LOG.warn("SvcState: connectionType changed, resetting network testing state");
					tracker.reset();
				}
				tracker.connectionType = connectionType;

				dns64Manager.onConnectionChange(BaseVpnCacheService.this);
			}

		};

		this.eventBus.register(this.connectionChangeListener);

		try {
			this.setThreadStatsUid = TrafficStats.class.getDeclaredMethod("setThreadStatsUid",
					Integer.TYPE);
			this.setThreadStatsUid.setAccessible(true);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		boolean hasVpn = moboSharedPrefs.getBoolean(getPrefHasVpn());
		if (moboSharedPrefs.getBoolean(PrefKey.ENABLED) && hasVpn) {
			LOGGER.warn("Auto reinitialize");
			initVpn();
		}

		OnesComplementChecksum.INSTANCE = new ChecksumCalculator();

		dumpInstalledPackages();

		// With tracing on at creation the pcap file is opened now. Later toggles go through
		// onSharedPreferenceChanged.
		this.tracePackets = moboSharedPrefs.getBoolean(PrefKey.TRACE_PACKETS);
		if (this.tracePackets) {
			try {
				((PcapWriter) pcapFileManager).openPcapFile(makePcapFile());
			} catch (IOException e) {
				LOGGER.error("Error creating pcap file");
			}
		}

		DohServiceHolder.instance = this;

		tunnelStateController = new TunnelStateControllerImpl();
		eventBus.register(tunnelStateController);
		// A STOPPED state with no foreground requirement cancels notification 1 and marks the
		// helper as not in the foreground. Any other state rebuilds the notification text.
		networkTrafficRedirectingStateChangeListener = new NetworkRedirectListener(new RedirectStateListener() {

			@Override
			public void onNetworkTrafficRedirectingStateChange(ServiceState2 state) {
				if (state == ServiceState2.STOPPED && !BaseVpnCacheService.this.myServiceType
						.isRunning()) {
					LOGGER.warn("FGNotification: skip {}, not keeping svc f/g, clearing notification", state,
							BaseVpnCacheService.this.myServiceType
							.isRunning());
					ForegroundServiceHelper foregrounder = BaseVpnCacheService.this.foregrounder;
					Context context = BaseVpnCacheService.this.getApplicationContext();
					if (foregrounder.foreground) {
						ForegroundServiceHelper.logger.warn("clearNotification");
						NotificationManager notificationManager = (NotificationManager) context
								.getSystemService("notification");
						notificationManager.cancel(1);
						foregrounder.foreground = false;
					}
				} else {
					LOGGER.debug("FGNotification: reset text onNetworkTrafficRedirectingStateChange {}", state);
					ForegroundServiceHelper foregrounder = BaseVpnCacheService.this.foregrounder;
					Context context = BaseVpnCacheService.this.getApplicationContext();
					foregrounder.initNotification(context, BaseVpnCacheService.this.moboSharedPrefs,
							BaseVpnCacheService.this.uiHelper);
				}

			}
				});

				this.eventBus.register(this.networkTrafficRedirectingStateChangeListener);

				registerProtectionStatusListener();
			}

			/**
			 * If a restart was requested or the foreground is still required, an RTC alarm
			 * restarts the service class 1000 ms later. restartCalled is cleared so the request is
			 * used only once.
			 */
			@Override
			public final void onDestroy() {
				ForegroundServiceType type = ((ForegroundServiceType) this.myServiceType);
				BaseVpnCacheService myType = type.serviceRef.get();
				if (myType != null) {
					myType.onDestroyImpl();
					if (myType.restartCalled || type.isRunning()) {
						myType.restartCalled = false;
						LOGGER.warn("onDestroy: scheduling to restart service");
						AlarmManager alarmManager = (AlarmManager) myType.getSystemService(ALARM_SERVICE);
						Intent i = new Intent(myType.getApplicationContext(), myType.clientContext.getServiceClass());
						PendingIntent pi = f.e.a.d.d.o.r.b.j0(myType, RESTART_CODE, i.setClass(myType.getApplicationContext(), myType.clientContext.getServiceClass()), 0);
						alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000L, pi);
					}
				}
			}

			/**
			 * Stops the engine, then unregisters every receiver and event listener registered in
			 * onCreateImpl and startImpl, unbinds and stops the proxy manager, hides the overlays,
			 * shuts the executor down and clears the DoH host.
			 */
			public void onDestroyImpl() {
				LOGGER.warn("Destroy, self stopped: {}", selfStopped);
				stop();

				if (this.stateReceiver != null) {
					CacheUtilities.safeUnregisterReceiver(this, this.stateReceiver);
				}

				if (this.dcpStateReceiver != null) {
					CacheUtilities.safeUnregisterReceiver(this, this.dcpStateReceiver);
				}

				if (this.screenReceiver != null) {
					CacheUtilities.safeUnregisterReceiver(this, this.screenReceiver);
				}

				if (this.installReceiver != null) {
					CacheUtilities.safeUnregisterReceiver(this, this.installReceiver);
				}

				if (this.dozeReceiver != null) {
					CacheUtilities.safeUnregisterReceiver(this, this.dozeReceiver);
				}

				if (this.mITMBroadcastReceiver != null) {
					CacheUtilities.safeUnregisterReceiver(this, this.mITMBroadcastReceiver);
				}

				if (this.broadcastReceiverFactory
						.getServiceManager(this.clientContext.getTunnelType()) != null) {
					LOGGER.warn("Unregistered ServiceManager");
					CacheUtilities.safeUnregisterReceiver(this,
							broadcastReceiverFactory
							.getServiceManager(this.clientContext.getTunnelType()));
				}

				if (this.broadcastReceiverFactory.getSoftwareUpdateManager() != null) {
					LOGGER.warn("Unregistered SoftwareUpdateManager");
					CacheUtilities.safeUnregisterReceiver(this,
							this.broadcastReceiverFactory.getSoftwareUpdateManager());
				}

				eventBus.unregister(tunnelStateController);
				tunnelStateController = null;
				eventBus.unregister(networkTrafficRedirectingStateChangeListener);

				Objects.requireNonNull(foregrounder);

				super.onDestroy();
				if (bound) {
					unbindService(proxymanagerServiceConnection);
					bound = false;
				}
				try {
					stopProxyManagerService();
				} catch (WrappedException e) {
					LOGGER.debug("ProxyManager disabled");
				}

				manageOverlays(false);

				if (listenerAdapter != null) {
					this.eventBus.unregister(this.listenerAdapter);
					listenerAdapter = null;
				}

				eventBus.unregister(connectionChangeListener);

				protectionStatus.unregisterProtectionStatusChangeListener(protectionStatusChangeListener);

				// After shutdown, submitExecutable builds a new executor on its next call, so late
				// commands still run.
				synchronized (executorLock) {
					if (taskExecutor != null) {
						taskExecutor.shutdown();
						LOGGER.warn("executor shutdown");
					}
				}

				if (Build.VERSION.SDK_INT >= 26) {
					if (!selfStopped) {
						LOGGER.warn("Stopped externally, background execution limits detected");
						CacheUtilities.handleBackgroundExecutionLimits(
								platformRestrictions,
								this.getApplicationContext(),
								clientContext);
					}
				}

				DohServiceHolder.instance = null;
			}

			/**
			 * Adds a /96 route for each discovered prefix not already inside a stored route. For
			 * example, prefix 64:ff9b:: with no covering route stores "64:ff9b::/96". The routes
			 * are read again for each prefix, so earlier additions count, and a single immediate
			 * pause with resume applies all of them.
			 */
			@Override
			public synchronized void onDns64PrefixesDiscovered(Set<Inet6Address> prefixes) {
				boolean restart = false;
				for (Inet6Address prefix : prefixes) {
					{
						Set<String> routes = moboSharedPrefs.getStringSet(
								PrefKey.IPV6_TUNNEL_ROUTES);
						String addrRaw = prefix.getHostAddress();

						boolean encompassed = false;
						for (String route : routes) {
							try {
								if (!new CidrBlock(route).contains(addrRaw)) {
									continue;
								}
							} catch (UnknownHostException e) {
								LOGGER.error("Invalid route {}", route);
								Diagnostics.assertWithMessage(false, "Invalid route " + route);
								continue;
							}

							LOGGER.debug("DNS64: {} already included by {}", prefix, route);
							encompassed = true;
							break;
						}

						if (!encompassed) {
							String newRoute = prefix.getHostAddress() + "/96";
							LOGGER.warn("DNS64: adding VPN route {}", newRoute);
							routes = new HashSet<String>(routes);
							routes.add(newRoute);
							moboSharedPrefs.setStringSet(PrefKey.IPV6_TUNNEL_ROUTES, routes);
							restart = true;
						}
					}
				}

				if (restart) {
					LOGGER.warn("DNS64: restarting VPN for discovered network prefixes");
					pause(true, true);
				}

			}

			/**
			 * Losing all connectivity pauses without resume and shows notification 10 once. Losing
			 * cellular while the platform is on Wi-Fi only shows the cellular notice once.
			 */
			@Override
			public void onNoConnectivity(ConnectionType connectionType) {
				if (connectionType == ConnectionType.ALL) {
					pause(false);
					boolean fireNotification;
					synchronized (svcState) {
						if (!svcState.permissionGranted) {
							svcState.permissionGranted = true;
							fireNotification = true;
						} else {
							fireNotification = false;
						}
					}

					if (fireNotification) {
						uiHelper
								.showNotification(10, "No connectivity",
										"VPN disabled. Check if you have data enabled both for this app " +
												"and on this device, then reenable",
												true, true
												);
					}
				} else if (connectionType == ConnectionType.CELLULAR && proxyPlatform.getConnectionType() == ConnectionType.WIFI) {
					boolean fireNotification;
					synchronized (svcState) {
						if (!svcState.pending) {
							svcState.pending = true;
							fireNotification = true;
						} else {
							fireNotification = false;
						}
					}

					if (fireNotification) {
						uiHelper.showNotification(10, "No cellular connectivity",
								"Check if you have cellular data enabled for this app " +
										"and on this device",
										true, true);
					}
				}

			}

			/**
			 * Runs onRevokeImpl and then stops the service unless the foreground is still
			 * required.
			 */
			@Override
			public final void onRevoke() {
				this.myServiceType = this.getMyServiceType();
				ForegroundServiceType type = ((ForegroundServiceType) this.myServiceType);
				BaseVpnCacheService myType = type.serviceRef.get();
				if (myType != null) {
					myType.onRevokeImpl();
				}
				if (!type.isRunning()) {
					type.stopForegroundService();
				}
			}

			/**
			 * Clears the socket protector and sets VPN_REVOKED, which makes establish skip
			 * Builder.establish. selfStopped keeps onDestroyImpl from treating the stop as
			 * external. For a secure Wi-Fi network the SSID store is queried with the current
			 * retry count.
			 */
			public void onRevokeImpl() {
				LOGGER.warn("onRevoke");
				SocketProtectorHolder.protector = null;
				this.moboSharedPrefs.setBoolean(PrefKey.VPN_REVOKED, true);

				ConnectionTypeInfo info = this.cacheEngineContext.getCurrentConnectionInfo();
				if (info.connectionType.toString().equalsIgnoreCase(ConnectionType.WIFI.toString())) {
					String ssid = this.ssidPrefs.getToken();
					boolean suspendSSID = info.isSecure();
					if (suspendSSID) {
						this.ssidPrefs.getIntValue(ssid, info.subType, this.ssidPrefs.getRetryCount());
					}
				}


				this.selfStopped = true;
				super.onRevoke();
			}

			/**
			 * Blacklist keys refresh the blacklist configuration. Blacklist and safe DNS keys
			 * apply feature state. The load-balancing key applies feature state only in debug mode
			 * with exclusions enforced. trace_packets opens or closes the pcap file, and every key
			 * is passed on to the DNS64 manager.
			 */
			@Override
			public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
				boolean blacklistEnabledKey = key.equalsIgnoreCase("blacklist_enabled");
				if (blacklistEnabledKey || key.equalsIgnoreCase("blacklist_protection_level")) {
					refreshDomainBlacklistConfiguration(MoboConfigInstance.get(), domainBlacklist);
				}

				if (blacklistEnabledKey || key.equalsIgnoreCase("use_safe_dns")) {
					ServiceProxyController
							.applyFeatureState(LOGGER, this.serviceManagerState,
									sharedPreferences.getBoolean(key, false));
				}

				if (key.equalsIgnoreCase("wifi_loadbal_enabled")
						&& this.isExcludedAppsVpnEnforced()
						&& this.moboSharedPrefs.isDebugMode()) {
					ServiceProxyController
							.applyFeatureState(LOGGER, this.serviceManagerState,
									sharedPreferences.getBoolean(key, false));
				} else if (key.equalsIgnoreCase("trace_packets")) {
					this.tracePackets = sharedPreferences.getBoolean("trace_packets",
							tracePackets);
					LOGGER.warn("Trace packets: {}", tracePackets);

					if (this.tracePackets) {
						try {
							((PcapWriter) pcapFileManager).openPcapFile(makePcapFile());
						} catch (IOException e) {
							LOGGER.error("Error creating pcap file");
						}

					} else {
						((PcapWriter) pcapFileManager).closePcapFile();
					}
				}

				dns64Manager.onPreferenceChange(PrefKey.fromKey(key), this);
			}

			/**
			 * Delegates to the service-type holder, whose return value of 1 is START_STICKY.
			 */
			@Override
			public final int onStartCommand(Intent intent, int flags, int startId) {
				return this.myServiceType.onStartCommand2(intent, flags, startId);
			}

			/**
			 * Starts the foreground if the intent requires it. It returns false, so the holder may
			 * stop the foreground, when ENABLED is off; otherwise it applies the current level
			 * again and enables the tunnel.
			 */
			public boolean onStartCommandImpl(Intent intent, int flags, int startId) {
				LOGGER.warn("onStartCommand: flags={} id={}", flags, startId);
				ForegroundServiceHelper foregrounder = this.foregrounder;
				Objects.requireNonNull(foregrounder);
				ForegroundServiceHelper.logger.warn("onStartCommand intent={}", intent);
				boolean foreground = foregrounder.startForegroundIfNeeded(intent);
				this.setForegrounded(foreground);
				boolean myReturnVal;
				if (!this.moboSharedPrefs.getBoolean(PrefKey.ENABLED)) {
					LOGGER.error("onStartCommand, not enabled, not starting");
					myReturnVal = false;
				} else {
					this.serviceManagerState.adjustLevel(this.state);
					this.doVpnEnable();
					myReturnVal = true;
				}
				return myReturnVal;
			}

			@Override
			public void onStateChanged(Context context, int state) {
				LOGGER.warn("CacheService onStateChanged: {}", state);
				this.state = state;
				this.handleState();
			}

			@Override
			public void pause(boolean resume) {
				this.pause(resume, false);
			}

			/**
			 * A request that is not immediate, while deferTeardown says defer, starts at most one
			 * DelayedTeardownTask thread. Later requests find it pending and are not queued. An
			 * immediate request, or one not deferred, cancels and interrupts any pending thread
			 * and tears down at once.
			 */
			public void pauseImpl(boolean resume, String reason, boolean immediate) {
				TunnelStateController controller = this.tunnelStateController;
				PauseRequest request = new PauseRequest(resume, reason, immediate);
				Objects.requireNonNull(controller);
				if (!request.immediate && controller.deferTeardown.func(null)) {
					GlobalConfig.VpnConfig vpn = MoboConfigInstance.get().getGlobal().getVpn();
					synchronized (controller.lock) {
						Thread pending = controller.delayedTeardown;
						if (pending == null) {
							controller.log.warn("Teardown delayed, enqueuing");
							controller.cancelled = false;
							Thread thread = controller.delayedTeardown = new Thread(
									new DelayedTeardownTask(controller, vpn, request));
							controller.log.debug("Delayed, enqueued {}", thread);
							controller.delayedTeardown.start();
						} else {
							controller.log.debug("Delayed, already enqueued {}", pending);
						}
					}
				} else {
					synchronized (controller.lock) {
						Thread pending = controller.delayedTeardown;
						if (pending != null) {
							controller.cancelled = true;
							pending.interrupt();
						}
						controller.log.debug("Delayed, clearing {}", controller.delayedTeardown);
						controller.delayedTeardown = null;
					}
					controller.teardownCallback.teardown(request);
				}
			}

			/**
			 * Reading SO_REUSEADDR only probes the socket, and an error is logged. The return
			 * value comes from VpnService.protect.
			 */
			@Override
			public boolean protectSocket(Socket socket) {
				try {
					socket.getReuseAddress();
				} catch (SocketException e) {
					LOGGER.warn("protectSocket: error querying socket", e);
				}
				return this.protect(socket);
			}

			/**
			 * Clearing interest ops stops the selector from reporting the channel while its
			 * session is parked. A cancelled key discards the session, and a session without a key
			 * is not parked.
			 */
			@Override
			public void recycle(SslClient session) {
				if (session != null) {
					if (session.key != null) {
						try {
							session.key.interestOps(0);
						} catch (CancelledKeyException e) {
							LOGGER.warn("Cancelled key, discarding secureio session");
							return;
						}
					}

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Recycling ssl: " + session.hostname);
					}
					if (session.key != null) {
						this.dcpSessions.put((SocketChannel)session.key.channel(), session);
					}
				}

			}

			/**
			 * Only reason and the second flag are used; the second flag becomes the force or
			 * cleanStop value.
			 */
			@Override
			public void restart(String reason, long sleepToRestore, boolean purplePacket,
					boolean purplePacket2) {
				this.restart(reason, purplePacket2);
			}

	/**
	 * Queued on the executor, so it runs after any teardown submitted earlier, and it reaches
	 * establish through the tunnel controller.
	 */
	@SuppressLint("NewApi")
	public void resume() {
		submitExecutable(new Runnable() {
			@Override
			public void run() {
				TunnelStateController controller = BaseVpnCacheService.this.tunnelStateController;
				controller.log.warn("Establishing tunnel");
				controller.tunnelCallback.establish();
			}
		});
	}

	/**
	 * Reader thread body. Each readable packet gets a pooled buffer. When the packet manager marks
	 * the buffer flushed it keeps it, and otherwise the buffer returns to the pool and waiters are
	 * woken. A 0-byte read or an IllegalArgumentException also returns the buffer. An IOException
	 * returns it and ends the loop.
	 */
	@Override
	public void run() {
		LOGGER.warn("vpnThread started");

		LOGGER.debug("Start heartbeat");
		proxyServiceManager.startHeartbeat();
		FileInputStream in = new FileInputStream(fd);
		FileOutputStream out = new FileOutputStream(fd);
		channelIn = in.getChannel();
		channelOut = out.getChannel();

		long lastMaxStamp = 0;
		try {
			int maxRead = 0;
			int lastMaxRead = 0;
			while (isRunning) {
				if (isReadable(fdInt) > 0) {
					ChunkBuffer pair = BufferPool.INSTANCE.acquire();
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("bufferId=" + pair.channelId);
					}
					int read = 0;
					try {
						read = channelIn.read(pair.buffer);
					} catch (IllegalArgumentException e) {
						LOGGER.warn(e.getLocalizedMessage(), e);
					} catch (IOException e) {
						BufferPool.INSTANCE.returnBuffer(pair);
						BufferPool.INSTANCE.notifyWaiters();
						throw e;
					}
					// A read of 0 bytes, or an IllegalArgumentException, returns the buffer
					// to the pool below.
					if (read > 0) {
						pair.buffer.flip();
						synchronized (packetManagerLock) {

							// The largest upstream packet is logged at most every 5000 ms. For
							// example, reads of 1400 then 1500 bytes within a few seconds log only
							// the first.
							if (read > maxRead) {
								maxRead = read;
							}
							long now = System.currentTimeMillis();
							if (maxRead > lastMaxRead && now - lastMaxStamp > 5000) {
								LOGGER.warn("MTU: up prev={} new={}", lastMaxRead, maxRead);
								lastMaxRead = maxRead;
								lastMaxStamp = now;
							}
							if (pManager != null) {
								try {
									pManager.onPacketReceived(pair);
								} finally {
									if (!pair.flushed) {
										BufferPool.INSTANCE.returnBuffer(pair);
										BufferPool.INSTANCE.notifyWaiters();
									}
								}
							} else {
								BufferPool.INSTANCE.returnBuffer(pair);
								BufferPool.INSTANCE.notifyWaiters();
							}

						}
					} else {
						BufferPool.INSTANCE.returnBuffer(pair);
						BufferPool.INSTANCE.notifyWaiters();
					}
				}
			}
			LOGGER.warn("VPN thread stopped running");
		} catch (AsynchronousCloseException e) {
			LOGGER.warn("Async close: " + e.getMessage());
		} catch (Exception e) {
			LOGGER.error("Error reading vpn", e);
		} finally {
			LOGGER.warn("Exiting VPN thread");
		}

	}

	public void setFallbackDnsDetected() {
		this.moboSharedPrefs.setBoolean(PrefKey.DNS_EXPLICIT, true);
	}

	public void setForegrounded(boolean foreground) {
		this.serviceManagerState.setEnabled(foreground);
	}

	/**
	 * Goes through the service-type holder, which calls startImpl only while the service is still
	 * reachable through its weak reference.
	 */
	public final void start() {
		this.myServiceType.start();
	}

	@TargetApi(17)
	public void startImpl() {
		LOGGER.warn("Start");
		requestManager.getCacheEngine();
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			telephonyManager.listen(phoneListener,
					PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			cacheEngineContext.setConnectionTypeInfo(
					NetworkUtils.getActiveConnectionType(this),
					NetworkUtils.getConnectionDetail(getApplicationContext(), proxyPlatform.getConnectionType()),
					null, moboSharedPrefs, this.effectiveOptimizationLevel);
		}

		initSafeDns();

		ServerConfig serverConfig = new ServerConfig("127.0.0.1",
				MoboConfigInstance.get().getGlobal().getProxyPort(),
				requestManager, Math.min(Runtime.getRuntime().availableProcessors(),
						MoboConfigInstance.get().getGlobal().getChannelWorkers()));
		scheduler = new TcpServer(serverConfig);
		scheduler.start(domainBlacklistManager, proxyPlatform, this);
		// The listening socket goes to a worker once the server has started.
		scheduler.setAcceptor(new TcpAcceptor(serverConfig, scheduler, this));
		// resume only queues establish, so the screen and power receivers below are registered
		// before the tunnel exists.
		this.resume();

		this.screenFilter = new IntentFilter("android.intent.action.SCREEN_ON");
		this.screenFilter.addAction("android.intent.action.SCREEN_OFF");
		this.screenReceiver = new ScreenReceiver(this.getApplicationContext(),
				((PowerManager) this.getSystemService(POWER_SERVICE))
				.isScreenOn());
		this.registerReceiver(this.screenReceiver, this.screenFilter);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.dozeReceiver == null) {
			registerPowerManagerReceiver();
		}

	}

	/**
	 * Returns at once when the optimization level is 1. Otherwise it sets level 2 and queues the
	 * rest: a pause without resume, stopping the proxy server and, if the tunnel had been
	 * established, statistics, listener and whitelist cleanup and a return to level 1.
	 */
	public void stop() {
		LOGGER.warn("Stop");
		boolean vpnEnabled = cleanStop;
		clientController.setEnabled(vpnEnabled);
		if (serviceManagerState.getOptimizationLevel() == 1) {
			return;
		}
		final int previousState = state;
		state = serviceManagerState.adjustLevel(2);

		submitExecutable(new Runnable() {
			@Override
			public void run() {
				LOGGER.warn("Async stop");
				pause(false);

				if (scheduler != null) {
					scheduler.stop();
				}
				if (previousState == 4) {
					LOGGER.warn("Service stopped after started.");
					clientController.update(statHandler);
					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

					if (telephonyManager != null) {
						telephonyManager.listen(phoneListener, 0);
					}

					moboSharedPrefs.setBoolean(PrefKey.WHITELIST_SHOWN, false);
					state = serviceManagerState.adjustLevel(1);
				}
				MoboConfigInstance.unregister(getSimpleCallbackAPI());
			}
		});
	}

	public void stopMe() {
		this.stopMe(true);
	}

	/**
	 * Marks the stop as self-requested before stopSelf, so onDestroyImpl does not treat it as
	 * external.
	 */
	public void stopOnly() {
		selfStopped = true;
		stopSelf();
	}

	/**
	 * Returns true only when it queued a check: safe DNS is enabled, a readiness function exists
	 * and readiness is still unknown. On success the flag is set and command 121 is broadcast.
	 */
	public boolean submitSafeDnsUpdate() {
		if (moboSharedPrefs.getBoolean(PrefKey.DNS_USE_SAFE_DNS) && makeSafeDnsReadyFn != null && safeDnsReady == null) {
			submitExecutable(new Runnable() {
				@Override
				public void run() {
					if (makeSafeDnsReadyFn.func(null)) {
						safeDnsReady = true;
						broadcast(new Intent(
								"com.velledex.cacheengine.ACTION_COMMAND").putExtra("command",
								121));
					}
				}
			});
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Tears down only when started and running; without a reason the heartbeat is stopped too. The
	 * finally block queues the resume even when there was nothing to tear down, so a resume
	 * request is never lost.
	 */
	public void teardown(boolean resume, String reason) {
		try {
			if (state == 1 || !isRunning) {
				LOGGER.warn("Not started, not pausing state=" + state + " isRunning=" + isRunning);
			} else {
				LOGGER.warn("Pause: resume=" + resume);
				if (reason == null) {
					LOGGER.debug("Stop heartbeat");
					proxyServiceManager.stopHeartbeat();
				}

				if (resume) {
					LOGGER.debug("Disallowing resume until after VPN is gone");
					resumeAllowed.set(false);
				}

				asyncStopThread();
			}
		} finally {

			if (resume) {
				LOGGER.warn("resume: ready to spawn");
				Context context = getApplicationContext();
				submitExecutable(new Runnable() {
							@Override
							public void run() {
								ConnectivityManager connectivityManager = (ConnectivityManager) BaseVpnCacheService.this.getSystemService(CONNECTIVITY_SERVICE);

								// Polls once per second up to getVpnRestartDelay and stops early
								// when the helper returns true. For example, a delay of 5000 ms
								// allows at most five sleeps before resume is allowed again and
								// command 121 is broadcast.
								for (int vpnRestartDelay = MoboConfigInstance.get().getGlobal().getVpnRestartDelay(), i = 0;
										i < vpnRestartDelay && !f.e.a.d.d.o.r.b.E0(connectivityManager, LOGGER); i = (int) (i + 1000L)) {
									try {
										Thread.sleep(1000L);
									} catch (InterruptedException e) {
										LOGGER.warn("Interrupted", e);
									}
								}

								resumeAllowed.set(true);
								broadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 121));
							}
						}
						);
			}
		}
	}

	/**
	 * Writes only while running with an open output channel. A lone header goes out as one write,
	 * while header and payload go out as one gathered write under outBuffersLock. Runtime errors
	 * are thrown again only when THROW_RUNTIME_EXCEPTION is set. Anything not written returns 0.
	 */
	@Override
	public long write(IpPacketBuilder ipHeaderParser, ByteBuffer tlsPayload) throws IOException {
		if (isRunning && channelOut != null && channelOut.isOpen()) {
			if (ipHeaderParser != null && ipHeaderParser.buffer != null) {
				if (ipHeaderParser instanceof TcpPacketBuilder) {
					pManager.lastTcpActivity.set(System.currentTimeMillis());
				}
				ByteBuffer headerBuffer = ipHeaderParser.buffer;
				try {
					capture(ipHeaderParser, tlsPayload);
					if (tlsPayload == null) {
						return channelOut.write(headerBuffer);
					} else {
						long count;
						synchronized (outBuffersLock) {
							outBuffers[0] = headerBuffer;
							outBuffers[1] = tlsPayload;
							count = channelOut.write(outBuffers);
							writeErrors.set(0);
							if (count > g_newMtuDown) {
								g_newMtuDown = count;
							}
							long now = System.currentTimeMillis();
							if (g_newMtuDown > g_maxMtuDown && now - g_lastMtuLog > 5000) {
								LOGGER.warn("MTU: down prev={} new={}", g_maxMtuDown, g_newMtuDown);
								g_maxMtuDown = g_newMtuDown;
								g_lastMtuLog = now;
							}
						}
						return count;
					}
				} catch (IOException e) {
					String excMessage = e.getMessage();
					if (excMessage != null && excMessage.endsWith("Invalid argument")) {
						if (moboSharedPrefs.isDebugMode()) {
							try {
								LOGGER.error("header={}", HexDump.toHex(headerBuffer.array()));
								LOGGER.error("payload={}", tlsPayload == null ? ""
										: HexDump.toHex(tlsPayload.array()));
							} catch (Error e1) {
								LOGGER.error("Error dumping header/payload: " + e1.getMessage());
							}
						}
						// More than 20 "Invalid argument" failures without a successful gathered
						// write in between restart the service; the exception is still thrown to
						// the caller.
						if (writeErrors.incrementAndGet() > 20) {
							restart("VPN channel unable to write");
						}
					}
					throw e;
				} catch (RuntimeException e) {
					if (moboSharedPrefs.getBoolean(PrefKey.THROW_RUNTIME_EXCEPTION)) {
						LOGGER.error("Unhandled exception while writing", e);
						throw e;
					} else if (!isRunning) {
						LOGGER.debug("VPN shutting down");
					} else {
						LOGGER.error("Unexpected error during write", e);
					}
				}
			}
		}

		return 0L;
	}

	/**
	 * Called with new configuration: it refreshes blacklisting, handles data whitelist changes and
	 * updates the cellular-only agent list on the path manager.
	 */
	@Override
	public void callback(MoboConfig value) {
		refreshDomainBlacklistConfiguration(value, domainBlacklist);
		CacheUtilities.handleDataWhitelistConfigChange(value, moboSharedPrefs, getApplicationContext(),
				DataWhitelistUpdateActivity.class, LOGGER);

		pathManager.setHosts(value.getGlobal().getWifiBonding().getCellularOnlyAgents());
	}

	/**
	 * With ipv4Only false it returns at the first routable IPv4 address. With true it keeps
	 * scanning so IPv6 can be filled too, and the last match of each family wins. IPv6 is rejected
	 * on flagged models, on metered non-Wi-Fi networks and when the config disallows it. Interface
	 * errors leave both addresses empty.
	 */
	@Override
	public ConnectionAddresses getValidAddress(boolean ipv4Only, ConnectionType type) {
		GlobalConfig.VpnConfig vpn = MoboConfigInstance.get().getGlobal()
				.getVpn();
		boolean allowIpV6 = vpn.allowIpV6();
		if (!allowIpV6) {
			LOGGER.warn("Disallowing IPv6");
		}
		if (type == null) {
			type = connectionDetailsManager.connectionType;
		}
		ConnectionAddresses addresses = new ConnectionAddresses(type);

		try {
			Context context = this.getApplicationContext();
			List interfaces;
			try {
				interfaces = NetworkUtils.getNetworkInterfaces(context,
						NetworkUtils.toNetworkType(type));
			} catch (WrappedException e) {
				interfaces = Collections.emptyList();
			}

			Iterator it = interfaces.iterator();
			while (it.hasNext()) {
				NetworkInterface intf = (NetworkInterface) it.next();
				Enumeration addrs = intf.getInetAddresses();

				while (addrs.hasMoreElements()) {
					InetAddress inetAddress = (InetAddress) addrs.nextElement();
					if (InetUtils.isRoutable(inetAddress, new String[] {
							"10.8.0.1", "fd12:3456:789a:1::1"
					}, new String[] {
							VPN_6TO4_ADDRESS, "fd12:3456:789a:1::1"
					})) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Valid: " + inetAddress + " interface: " + intf);
						}

						if (inetAddress instanceof Inet4Address) {
							addresses.ipv4Addr = inetAddress;
							if (!ipv4Only) {
								return addresses;
							}
						} else if (inetAddress instanceof Inet6Address) {
							boolean inIgnore = MoboConfigInstance.get().getGlobal().isIpv6BlacklistedModel(
									Build.MODEL);
							if (inIgnore) {
								LOGGER.warn("IPv6 not allowed for " + Build.MODEL);
							} else if (effectiveOptimizationLevel.isMetered()
									&& connectionDetailsManager.connectionType != ConnectionType.WIFI) {
								LOGGER.warn("IPv6 not allowed due to cellular traffic forwarding");
							} else if (!allowIpV6) {
								LOGGER.warn(
										"IPv6 not allowed, VpnConfig.allowIpV6={}, safe DNS={}",
										vpn.allowIpV6(),
										moboSharedPrefs.getBoolean(
												PrefKey.DNS_USE_SAFE_DNS));
							} else {
								addresses.ipv6Addr = (Inet6Address) inetAddress;
							}
						}
					} else if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("invalid: " + inetAddress + " interface: " + intf);
					}
				}
			}
		} catch (SocketException e) {
			LOGGER.warn("BaseVpnCacheService.getValidAddress", e);
		}
		return addresses;
	}

	public void pause(boolean resume, boolean force) {
		this.pause(resume, (String) null, force);
	}

	/**
	 * Records the reason and marks restartCalled, so onDestroy schedules a restart after stopMe
	 * stops the service.
	 */
	@Override
	public void restart(String reason, boolean force) {
		LOGGER.warn("Restarting: " + reason + "\ntcphandlers active " + (pManager == null
				? -1
						: pManager.ipv4Handlers.size() + pManager.ipv6Handlers
						.size()) + " recycled " + (pManager == null
								? -1
										: pManager.getMaxHandlers()) + " securepipes " + PassThroughHandler.INSTANCE_COUNTER
								.get());
		moboSharedPrefs.setString(PrefKey.UNEXPECTED_SHUTDOWN_REASON, reason);
		restartCalled = true;
		stopMe(force);
	}

	/**
	 * stop queues the asynchronous teardown before stopOnly calls stopSelf.
	 */
	public void stopMe(boolean cleanStop) {
		this.cleanStop = cleanStop;
		this.stop();
		this.stopOnly();
	}

	public void pause(boolean resume, String reason) {
		this.pause(resume, reason, false);
	}

	/**
	 * Records TCP packets only while packet tracing is on; write errors are logged.
	 */
	@Override
	public void capture(IpHeaderParser ipHeader, TcpHeaderParser tcpHeader) {
		if (!tracePackets) {
			return;
		} else {
			try {
				((PcapWriter) pcapFileManager).recordTcpPacket(ipHeader, tcpHeader);
			} catch (IOException e) {
				LOGGER.error("Error writing to pcap file", e);
			}

		}

	}

	/**
	 * Recomputes the service type on every call. After the teardown request, the foreground
	 * service is stopped only when no resume follows and the foreground is no longer required.
	 */
	public final void pause(final boolean resume, final String reason, final boolean force) {
		this.myServiceType = this.getMyServiceType();
		ForegroundServiceType myServiceType = (ForegroundServiceType) this.myServiceType;
		BaseVpnCacheService service = myServiceType.serviceRef.get();
		if (service != null) {
			service.pauseImpl(resume, reason, force);
		}
		boolean stayForeground = myServiceType.isRunning();
		if (!resume && !stayForeground) {
			myServiceType.stopForegroundService();
		} else {
			LOGGER.warn("SVC: pause, not stopping f/g svc: resume: {} keepSvcFg: {}", resume,
					stayForeground);
		}
	}

	@Override
	public boolean protectSocket(DatagramSocket datagramSocket) {
		try {
			datagramSocket.getReuseAddress();
		} catch (SocketException e) {
			LOGGER.warn("protectSocket: error querying socket", e);
		}

		return this.protect(datagramSocket);
	}

	/**
	 * Records UDP packets only while packet tracing is on; write errors are logged.
	 */
	@Override
	public void capture(IpHeaderParser ipHeader, ByteBuffer tlsPayload) {
		if (!tracePackets) {
			return;
		} else {
			try {
				((PcapWriter) pcapFileManager).recordUdpPacket(ipHeader, tlsPayload);
			} catch (IOException e) {
				LOGGER.error("Error writing to pcap file", e);
			}

		}
	}

	/**
	 * Unlike the two-argument variant, this reader gets its tunnel, connection type, label and
	 * responder from the caller; the tracker and type must not be null.
	 */
	@Override
	public UdpReader createUDPReader(InetSocketAddress serverAddress,
			InetSocketAddress localEndpoint,
			ConnectionController tracker,
			ConnectionType connectionType,
			HandlerListener responder,
			HttpConnection connHelper) {
		UdpReader reader = new UdpReader(
				8192,
				serverAddress,
				localEndpoint,
				this,
				UdpReader.allocatePort(),
				this,
				statHandler,
				cacheEngineContext,
				proxyPlatform, connHelper);
		Diagnostics.assertTrue(tracker != null && connectionType != null);

		reader.tunnel = tracker;
		reader.connectionType = connectionType;
		reader.label = cacheEngineContext.getConnectionInfo(connectionType).subType;
		reader.responder = responder;

		reader.log.warn("New UDP reader: type={}/{} insideLocal={} outsideLocal={} server={}",
				reader.connectionType, reader.label, reader.localAddress, reader.bindAddress,
				reader.serverAddress);

		return reader;
	}

	/**
	 * Unlike close(Channel), this counts every close call on a non-null channel, even one that was
	 * already closed.
	 */
	@Override
	public void close(DatagramChannel channel) {
		if (channel != null) {
			try {
				channel.close();
				datagramSocketsClosed.incrementAndGet();
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Datagram Sockets open %d, closed %d, diff %d",
							datagramSocketsOpened.intValue(), datagramSocketsClosed.intValue(),
							datagramSocketsOpened.intValue() - datagramSocketsClosed.intValue()));
				}

			} catch (IOException e) {
				LOGGER.error("Could not close.", e);
			}
		}
	}

	@Override
	public void restart(String reason) {
		this.restart(reason, true);
	}

	/**
	 * This overload is not used on Android and only reports through Diagnostics.
	 */
	@Override
	public long write(IpPacketBuilder ipHeaderParser, ByteBuffer tlsPayload, long unused) {
		Diagnostics.assertWithMessage(false, "Not needed/supported on Android");
		return 0L;
	}

	/**
	 * Hook for subclasses; returning false makes initVpn skip client initialisation and start.
	 */
	public boolean beforeInitCacheEngine() {
		return true;
	}

	public abstract void doDcpAccessibleNotification(boolean accessible);

	public abstract void doOnWifiPrivacychanged(boolean enabled);

	public abstract PrefKey getPrefHasVpn();

	public abstract ResultCallback<MoboConfig> getSimpleCallbackAPI();

	@Override
	public void handleIncompatibleForegroundApps(ProxySession platform) {
	}

	public abstract void handleState();

	public boolean isExcludedAppsVpnEnforced() {
		return true;
	}

	public abstract boolean isStartActivity();

	public void onUpdatedExcludedIPs() {
	}

	@Override
	public void tagSocket(SocketChannel socketChannel, int dcpUid) {
	}

	/**
	 * Carries a pause through the tunnel controller to teardown: resume says whether to rebuild
	 * afterwards, and reason suppresses the heartbeat stop when not null.
	 */
	public static class PauseRequest extends TunnelStateController.Teardown.Request {

		public final boolean resume;

		public final String reason;

		public PauseRequest(boolean resume, String reason, boolean immediate) {
			super(immediate);
			this.resume = resume;
			this.reason = reason;
		}
	}

	/**
	 * Wires the controller to this service: establish builds the tunnel, teardown unpacks a
	 * PauseRequest, and the transform decides deferral.
	 */
	public class TunnelStateControllerImpl extends TunnelStateController {

		public TunnelStateControllerImpl() {
			super(LOGGER,
					new TunnelStateController.Callback() {
						@Override
						public void establish() {
							BaseVpnCacheService.this.establish();
						}
					},
					new TunnelStateController.Teardown() {
						@Override
						public void teardown(TunnelStateController.Teardown.Request request) {
							Diagnostics.assertTrue(request instanceof PauseRequest);
							PauseRequest pauseRequest = (PauseRequest) request;
							BaseVpnCacheService.this.teardown(pauseRequest.resume, pauseRequest.reason);
						}
					},
					new Transform<Void, Boolean>() {
						// The VPN config is captured once when the controller is built, so later
						// config updates do not change the idle threshold.
						public GlobalConfig.VpnConfig vpnConfig = MoboConfigInstance.get().getGlobal()
								.getVpn();

						// Delays teardown while bonding is active and the network is busy
						@Override
						public Boolean func(Void v) {
							// Defers only at level 4 with the path manager connected and recent
							// traffic. For example, a threshold of 2000 ms and 500 ms idle defers,
							// 3000 ms idle tears down at once, and a missing manager or a failed
							// measurement tears down at once.
							boolean defer = false;
							if (BaseVpnCacheService.this.state == 4
									&& BaseVpnCacheService.this.pathManager.isConnected()) {
								boolean safeToPause;
								try {
									PacketManager pm = BaseVpnCacheService.this.pManager;
									safeToPause = pm != null
											&& pm.getNetworkIdleMs() < vpnConfig.getBondingPauseNetworkIdleMS();
								} catch (WrappedException e) {
									safeToPause = false;
								}

								if (safeToPause) {
									defer = true;
								}
							}
							return defer;
						}
					}
			);
		}

	}

	/**
	 * Holds the service weakly, so a destroyed service makes start, onStartCommand2 and
	 * stopForegroundService do nothing.
	 */
	public static class ForegroundServiceType implements VpnServiceHandler {

		public final WeakReference<BaseVpnCacheService> serviceRef;

		public ForegroundServiceType(BaseVpnCacheService service) {
			this.serviceRef = new WeakReference<BaseVpnCacheService>(service);
		}

		@Override
		public boolean isRunning() {
			BaseVpnCacheService service = serviceRef.get();
			Boolean registered = ConnectivityPoller.registered;
			if (registered == null) {
				throw new IllegalStateException("Not initialized");
			}

			boolean myReturnVal = !registered || service.protectionStatus
					.isForegroundRequired();

			LOGGER.info("Need f/g for ConnJob: {}", myReturnVal);
			return myReturnVal;
		}

		@Override
		public int onStartCommand2(Intent intent, int flags, int startId) {
			BaseVpnCacheService service = serviceRef.get();
			if (service != null) {
				if (!service.onStartCommandImpl(intent, flags, startId) && !isRunning()) {
					stopForegroundService();
				}
			}
			return 1;
		}

		@Override
		public void start() {
			BaseVpnCacheService service = serviceRef.get();
			if (service != null) {
				service.startImpl();
			}
		}

		public void stopForegroundService() {
			LOGGER.warn("Stopping f/g service...");
			BaseVpnCacheService service = serviceRef.get();
			if (service != null) {
				service.stopOnly();
			}
		}
	}

	public class ForegroundTextHelper {

		public ForegroundTextHelper(Context context) {
		}
	}
}
