package app.bandwidth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CacheConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import account.store.Account2;
import account.store.AccountHelper;
import app.cache.CacheFilePair;
import app.cache.CacheFileResolver;
import app.cache.CacheKeyIndex;
import app.cache.CompressionProxyState;
import app.cache.key.AgentPreferences;
import app.cache2.CacheConstants;
import app.cache2.CacheKey;
import app.prefs.paths.AppPaths;
import f.g.k.opencache.OpenCacheRequest;

/**
 * The cache engine's plain lookup (AppSession with its CacheRequestHandler) over the cache files of
 * an account: a miss asks for the response to be written, a fresh stored response is served from
 * the cache (headers and body read back through the engine by the request's handle), a stale one is
 * sent for revalidation. An internal handler url is dispatched by HandlerType to its handler over the
 * same engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CacheEngineTest {

    private static final String URL = "http://origin.test/page.html";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppSession engine;
    private Account2 account;
    private final AgentPreferences prefs = new AgentPreferences();

    @Before
    public void build() throws Exception {
        AppPaths.CACHE_DIR.setPath(tmp.getRoot().getAbsolutePath());
        AppPaths.CACHE_DIR.setDirectoryPath(tmp.getRoot().getAbsolutePath() + File.separator);
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        AppConfig app = new AppConfig();
        app.setCache(new CacheConfig());
        config.setApps(new AppConfig[] {app});
        MoboConfigInstance.setMoboConfig(config);

        engine = new AppSession(new CompressionProxyState(null), null, null, null, null, null,
                new CacheFileResolver(), null, new CacheKeyIndex(), null, new Random(1), null, null, null, null,
                null, null);
        account = new Account2(5);
        account.setEnabled(true);
        account.url = "http://origin.test/";
    }

    @After
    public void reset() {
        MoboConfigInstance.reset();
    }

    private OpenCacheRequest request(long handle) throws Exception {
        return new OpenCacheRequest(handle, 1L, URL, null, null,
                "GET " + URL + " HTTP/1.1\r\nHost: origin.test\r\n\r\n", null, 0);
    }

    private Response2 lookup(long handle) throws Exception {
        return new CacheRequestHandler(engine, request(handle), null).handle(engine.stats, account, prefs);
    }

    private CacheFilePair store(String cacheControl, String body) throws Exception {
        OpenCacheRequest req = request(99L);
        CacheKey key = new CacheKey(account, URL, req.header, account.getLabel(), AccountHelper.resolveAppConfig(account));
        CacheFilePair files = AppSession.lookupCacheFiles(engine.getLookupStore(), account, key.key, URL);
        Files.write(files.headersFile.toPath(), ("HTTP/1.1 200 OK\r\nCache-Control: " + cacheControl
                + "\r\nContent-Type: text/html\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        Files.write(files.bodyFile.toPath(), body.getBytes(StandardCharsets.US_ASCII));
        return files;
    }

    @Test
    public void missAsksForTheResponseToBeWritten() throws Exception {
        Response2 miss = lookup(7L);
        assertTrue(miss.allowed);
        assertTrue(miss.notFound);
        assertTrue("to be written to the cache", miss.cached);
        assertFalse(miss.modified);
        assertNull(miss.body);
        assertEquals(1, engine.stats.cachableMisses.get());
    }

    @Test
    public void freshEntryIsServedFromTheCacheByItsHandle() throws Exception {
        store("max-age=600", "hello from cache");
        Response2 hit = lookup(8L);
        assertTrue(hit.modified);
        assertTrue(hit.notFound);
        assertFalse("fresh: served as it is", hit.cached);
        assertEquals("text/html", hit.contentType);
        assertEquals(16L, hit.size);
        assertNotNull(hit.body.name);

        ByteBuffer headers = ByteBuffer.allocate(512);
        BufferOffset read = engine.createStream(hit.expires, "All_raw_CRLF", headers, 0);
        String headerText = new String(headers.array(), 0, (int) read.offset, StandardCharsets.US_ASCII);
        assertTrue(headerText, headerText.startsWith("HTTP/1.1 200 OK"));
        assertTrue(headerText, headerText.contains("max-age=600"));

        ByteBuffer body = ByteBuffer.allocate(64);
        BufferOffset bodyRead = engine.writeChunk(hit.expires, 0, body);
        assertEquals("hello from cache", new String(body.array(), 0, (int) bodyRead.offset, StandardCharsets.US_ASCII));

        engine.release(hit.expires);
        assertTrue(engine.getIndex().handles.isEmpty());
    }

    @Test
    public void staleEntryGoesBackForRevalidation() throws Exception {
        CacheFilePair files = store("max-age=60\r\nETag: \"v1\"", "old body");
        assertTrue(files.headersFile.setLastModified(System.currentTimeMillis() - 3_600_000L));
        Response2 stale = lookup(9L);
        assertTrue(stale.modified);
        assertTrue(stale.notFound);
        assertTrue("stale: revalidate", stale.cached);
        assertEquals("validator", "\"v1\"", stale.body.name);

        prefs.disabled = true;
        assertFalse("caching switched off", lookup(10L).allowed);
    }

    @Test
    public void internalHandlerUrlIsBuiltAndServed() throws Exception {
        String url = "http://" + CacheConstants.internalHost + "/lookupkey/page";
        OpenCacheRequest req = new OpenCacheRequest(11L, 1L, url, null, null,
                "GET " + url + " HTTP/1.1\r\nHost: " + CacheConstants.internalHost + "\r\n\r\n", null, 0);
        RequestHandler handler = HandlerType.createHandler(req, null, engine);
        assertTrue(handler instanceof LookupKeyHandler);
        assertEquals(url, handler.getRequest().url);
        Response2 echoed = handler.handle(engine.stats, account, prefs);
        ByteBuffer body = ByteBuffer.allocate(256);
        BufferOffset bodyRead = engine.writeChunk(echoed.expires, 0, body);
        assertEquals("no query: the request line is echoed", req.header.requestLine.toString(),
                new String(body.array(), 0, (int) bodyRead.offset, StandardCharsets.UTF_8));

        String policy = "http://" + CacheConstants.internalHost + "/crossdomain.xml";
        OpenCacheRequest policyReq = new OpenCacheRequest(12L, 1L, policy, null, null,
                "GET " + policy + " HTTP/1.1\r\nHost: " + CacheConstants.internalHost + "\r\n\r\n", null, 0);
        assertTrue(HandlerType.createHandler(policyReq, null, engine) instanceof CrossDomainHandler);
    }
}
