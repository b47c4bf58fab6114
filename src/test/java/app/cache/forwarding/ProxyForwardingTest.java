package app.cache.forwarding;

import com.velledex.common.config.BundledConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.cache.manager.SessionComponents;
import app.di.ProxyController;
import app.prefs.ConnectionTypeInfo;
import app.prefs.OptimizationLevelValidator;
import app.prefs.PrefDefaults;
import app.prefs.PrefStore;
import app.di.PrefStoreFactory;
import app.prefs.SharedPreferencesStore;
import f.g.k.cacheentry.AbstractCacheListener;
import f.g.q.client.TunnelType;
import net.jalvovia.util.SslClient;
import net.rallaro.channel.ServerConfig;
import net.rallaro.channel.SocketManager;
import net.rallaro.channel.TcpAcceptor;
import net.rallaro.channel.TcpServer;

/**
 * The proxy job: a request from a client reaches the proxy's listening socket (TcpServer,
 * TcpAcceptor, the channel worker), CacheRequestRouter hands it a ClientConnection and, with no
 * cache engine, passes it through a PassThroughHandler to the origin server on loopback; the
 * origin's answer comes back to the client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProxyForwardingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TcpServer server;
    private ServerSocket origin;

    @Before
    public void setUp() throws Exception {
        BundledConfig.install(tmp);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
        if (origin != null) {
            origin.close();
        }
        MoboConfigInstance.reset();
    }

    /** Answers the interface's methods from the map by name; anything else gets its type's zero. */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (answers.containsKey(method.getName())) {
                return answers.get(method.getName());
            }
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == double.class) return 0d;
            if (method.getName().equals("toString")) return type.getSimpleName();
            return null;
        });
    }

    private static <T> T stub(Class<T> type) {
        return stub(type, new HashMap<>());
    }

    /** Plain sockets: the host's protected channels. */
    private static final SocketManager SOCKETS = new SocketManager() {
        public void close(DatagramChannel c) { closeQuietly(c); }
        public void close(Channel c) { closeQuietly(c); }
        public SocketChannel createChannel() throws java.io.IOException {
            SocketChannel c = SocketChannel.open();
            c.configureBlocking(false);
            return c;
        }
        public DatagramChannel createDatagramChannel(boolean blocking) throws java.io.IOException { return DatagramChannel.open(); }
        public int getOpenSockets() { return 0; }
        public SslClient getSession(SocketChannel socketChannel) { return null; }
        public void incrementOpenSocket() { }
        public boolean protectSocket(Socket socket) { return true; }
        public boolean protectSocket(DatagramSocket socket) { return true; }
        public void recycle(SslClient sslClient) { }
        public void tagSocket(SocketChannel socketChannel, int tag) { }
    };

    private static void closeQuietly(Channel c) {
        try {
            if (c != null) c.close();
        } catch (java.io.IOException ignored) {
        }
    }

    /** One origin answer on loopback; the request line it saw goes into seen. */
    private int startOrigin(AtomicReference<String> seen) throws Exception {
        origin = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        origin.setSoTimeout(10000);
        Thread t = new Thread(() -> {
            try (Socket s = origin.accept()) {
                s.setSoTimeout(10000);
                InputStream in = s.getInputStream();
                StringBuilder head = new StringBuilder();
                while (!head.toString().endsWith("\r\n\r\n")) {
                    int c = in.read();
                    if (c < 0) break;
                    head.append((char) c);
                }
                seen.set(head.toString().split("\r\n")[0]);
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n"
                        + "Connection: close\r\n\r\nhello").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (Exception ignored) {
            }
        }, "origin");
        t.setDaemon(true);
        t.start();
        return origin.getLocalPort();
    }

    private ProxySession proxySession;

    /** The proxy's router over stand-ins for the session, its network policy and its components. */
    private CacheRequestRouter newRouter() throws Exception {
        PrefStore raw = new PrefStoreFactory(RuntimeEnvironment.getApplication()).getPrefStore("proxy_test");
        PrefDefaults defaults = new PrefDefaults();
        SharedPreferencesStore prefs = new SharedPreferencesStore(raw, defaults, new OptimizationLevelValidator(defaults));

        ConnectionTypeInfo wifi = new ConnectionTypeInfo(ConnectionType.WIFI, null, "NONE", "test");
        Map<String, Object> policy = new HashMap<>();
        policy.put("getName", "0");
        app.prefs.NetworkPolicy networkPolicy = stub(app.prefs.NetworkPolicy.class, policy);

        Map<String, Object> session = new HashMap<>();
        session.put("getSession", prefs);
        session.put("getStreamFactory", networkPolicy);
        session.put("getConnectionType", ConnectionType.WIFI);
        session.put("createConnectionFor", wifi);
        session.put("getCurrentConnectionInfo", wifi);
        session.put("getTracker", stub(ProxyService.class));
        session.put("getProxyConfig", stub(app.cache.usage.ConnectionStats.class));
        session.put("getRequestContext", stub(app.cache.usage.CacheService2.class));
        session.put("getSocketSettings", stub(app.cache.usage.QuotaTracker.class));
        session.put("getRouteInfo", stub(app.account.match.ProxyService.class));
        session.put("getBlockedTrafficConfig",
                MoboConfigInstance.get().getGlobal().getBlockedTrafficDetectionConfig());
        session.put("matchesRule", true);
        session.put("getRequestBuilder", new net.rallaro.channel.RttEstimator());
        com.velledex.common.config.DataCompressionProxyManager dcp = new com.velledex.common.config.DataCompressionProxyManager();
        session.put("getCompressionProxyManager", dcp);
        // the cache engine that the session opens for the proxy
        session.put("openStream", new app.bandwidth.AppSession(new app.cache.CompressionProxyState(dcp), null, null, null,
                null, null, new app.cache.CacheFileResolver(), null, new app.cache.CacheKeyIndex(), null,
                new java.util.Random(1), null, null, null, null, null, null));
        proxySession = (ProxySession) Proxy.newProxyInstance(ProxySession.class.getClassLoader(),
                new Class<?>[] {ProxySession.class}, (p, m, a) -> {
                    if (m.getName().equals("resolveAddress")) return new InetSocketAddress((String) a[0], (Integer) a[1]);
                    if (m.getName().equals("describeAddress")) return ((InetSocketAddress) a[0]).getHostString();
                    if (session.containsKey(m.getName())) return session.get(m.getName());
                    Class<?> r = m.getReturnType();
                    return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
                });

        Map<String, Object> controller = new HashMap<>();
        controller.put("connect", ConnectionType.WIFI);
        controller.put("getConnectionType", ConnectionType.WIFI);
        Map<String, Object> client = new HashMap<>();
        client.put("getTunnelType", TunnelType.PROXY);
        f.g.q.client.ClientInfo clientInfo = stub(f.g.q.client.ClientInfo.class, client);
        Map<String, Object> uids = new HashMap<>();
        uids.put("isCandidate", true);
        SessionComponents components = new SessionComponents(stub(app.cache.manager.ExclusionList.class),
                stub(f.g.m.v4.blocked.PendingNotifications.class), stub(f.g.m.v4.blocked.NotificationPublisher.class),
                stub(f.g.m.v4.blocked.BlockedTrafficTester.class), stub(f.g.m.v4.blocked.UidFilterControl.class, uids),
                stub(app.cache.manager.NetworkController.class), clientInfo);
        AbstractCacheListener mitm = new AbstractCacheListener() {
            public void onEvent() { }
            public void onMitmDetected() { }
        };

        CacheRequestRouter router = new CacheRequestRouter(SOCKETS, stub(app.cache.manager.StatusReporter.class),
                proxySession, stub(app.cache.usage.AgentSettingsStore.class), networkPolicy,
                stub(ConnectionController.class, controller), components, clientInfo,
                stub(app.cache.manager.ConnectionStateListener.class), mitm, null,
                stub(auth.proxy.ClientAuthSource.class),
                new ProxyController(prefs, null, raw, defaults, null, networkPolicy));

        // The VPN service configures the buffer pool from the config when it is created.
        BufferPool.INSTANCE.config = MoboConfigInstance.get().getGlobal().getByteBufferPoolConfig();
        BufferPool.INSTANCE.allocationWaiter = v -> { };
        BufferPool.INSTANCE.immediateWaiter = v -> { };
        return router;
    }

    @Test
    public void requestIsPassedThroughToTheOriginAndAnswered() throws Exception {
        AtomicReference<String> seen = new AtomicReference<>();
        int originPort = startOrigin(seen);
        CacheRequestRouter router = newRouter();

        router.getCacheEngine();
        int proxyPort;
        try (ServerSocket probe = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            proxyPort = probe.getLocalPort();
        }
        ServerConfig serverConfig = new ServerConfig("127.0.0.1", proxyPort, router, 1);
        server = new TcpServer(serverConfig);
        server.start(null, proxySession, SOCKETS);
        server.setAcceptor(new TcpAcceptor(serverConfig, server, SOCKETS));

        String reply = null;
        for (int attempt = 0; attempt < 50 && reply == null; attempt++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", proxyPort), 1000);
                s.setSoTimeout(10000);
                String hostPort = "127.0.0.1:" + originPort;
                s.getOutputStream().write(("GET http://" + hostPort + "/hello HTTP/1.1\r\nHost: " + hostPort
                        + "\r\nUser-Agent: proxy-test\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                s.getOutputStream().flush();
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while (!got.toString("US-ASCII").endsWith("hello") && (n = s.getInputStream().read(buf)) > 0) {
                    got.write(buf, 0, n);
                }
                reply = got.toString("US-ASCII");
            } catch (java.net.ConnectException notYetListening) {
                Thread.sleep(100);
            }
        }

        assertTrue("origin saw: " + seen.get(), seen.get() != null && seen.get().startsWith("GET "));
        assertTrue(seen.get().contains("/hello"));
        assertTrue("client got: " + reply, reply.startsWith("HTTP/1.1 200"));
        assertTrue(reply.endsWith("hello"));
        assertEquals(1, router.handlerCounter.get());
    }

    /** The proxy refuses the connect at once, which closes the channel: the origin is connected on a new one. */
    @Test
    public void failedConnectToTheProxyFallsBackToTheOrigin() throws Exception {
        origin = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        origin.setSoTimeout(10000);
        CacheRequestRouter router = newRouter();
        PassThroughHandler handler = router.obtainRequestHandler("test");
        // what open() sets up for an exchange
        handler.logger = app.logging.LoggerProvider.INSTANCE.getLogger("PassThroughHandler1");
        handler.errorTracker.onConfigChanged(MoboConfigInstance.get().getGlobal().getBlockedTrafficDetectionConfig());
        handler.state = new ClientConnection(1, proxySession, router, SOCKETS, router,
                stub(app.cache.usage.CacheService2.class), stub(ConnectionController.class), null, null, null);
        handler.originalServerAddress = (InetSocketAddress) origin.getLocalSocketAddress();
        try (java.nio.channels.Selector selector = java.nio.channels.Selector.open()) {
            SocketChannel channel = SOCKETS.createChannel();
            handler.ourKey = channel.register(selector, 0, handler.state);
            // the broadcast address, which a connect refuses at once
            handler.connectWithFallback(new InetSocketAddress("255.255.255.255", 80), channel);
            origin.accept().close();
            handler.ourKey.channel().close();
        }
    }
}
