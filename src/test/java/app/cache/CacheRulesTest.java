package app.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.net.callbacks.Headers;
import app.net.callbacks.HttpDate;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;

/**
 * The cache's freshness and revalidation rules: max-age, s-maxage, Expires minus Date, no-cache
 * and must-revalidate, the request's max-stale and min-fresh, the forward/back flag, the 304 made
 * from a cached 200, and the no-cache field list of Cache-Control.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CacheRulesTest {

    @Before
    public void config() {
        // A new config before each test, so no setting carries over from another test.
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        MoboConfigInstance.setMoboConfig(config);
    }

    private static HttpRequest request(String cacheControl) throws Exception {
        // A null directive string sends no Cache-Control header at all.
        return new HttpRequest("GET http://origin.test/a HTTP/1.1\r\nHost: origin.test\r\n"
                + (cacheControl == null ? "" : "Cache-Control: " + cacheControl + "\r\n") + "\r\n");
    }

    private static HttpResponse response(String headers) throws Exception {
        return new HttpResponse("HTTP/1.1 200 OK\r\n" + headers + "\r\n");
    }

    /**
     * flags are the request's flag bits; storedAt is when the entry was stored, so its age is now
     * minus storedAt.
     */
    private static ResponseFreshness freshness(HttpRequest req, HttpResponse resp, int flags, long storedAt) {
        return new ResponseFreshness(req, resp, new CacheControlFlags(flags), storedAt, null,
                "http://origin.test/a", null, null, false, null);
    }

    @Test
    public void maxAgeDecidesFreshnessFromTheStoredTime() throws Exception {
        HttpResponse resp = response("Cache-Control: max-age=60\r\n");
        long now = System.currentTimeMillis();
        // max-age=60: stored now (age 0) is fresh; stored 120 s ago (age 120 > 60) is stale.
        assertTrue(freshness(request(null), resp, 0, now).isFresh());
        assertFalse(freshness(request(null), resp, 0, now - 120_000L).isFresh());
        // s-maxage replaces max-age
        HttpResponse shared = response("Cache-Control: max-age=600, s-maxage=10\r\n");
        // s-maxage=10 wins: age 30 is stale, though max-age=600 alone would keep it fresh.
        assertFalse(freshness(request(null), shared, 0, now - 30_000L).isFresh());
    }

    @Test
    public void expiresMinusDateIsTheLifetimeWithoutMaxAge() throws Exception {
        long now = System.currentTimeMillis();
        String date = HttpDate.formatHttpDate(now);
        String expires = HttpDate.formatHttpDate(now + 3_600_000L);
        HttpResponse resp = response("Date: " + date + "\r\nExpires: " + expires + "\r\n");
        // The lifetime is Expires minus Date, 3600 s. Age 60 is fresh and age 7200 stale.
        ResponseFreshness f = freshness(request(null), resp, 0, now - 60_000L);
        assertTrue(f.isFresh());
        // Date and Expires alone, with no ETag or Last-Modified, count as validators.
        assertTrue(f.hasValidators());
        assertFalse(freshness(request(null), resp, 0, now - 7_200_000L).isFresh());
    }

    @Test
    public void revalidationDirectivesAndRequestLimits() throws Exception {
        long now = System.currentTimeMillis();
        // no-cache and must-revalidate each make even an age-0 entry with max-age=600 not fresh.
        assertFalse(freshness(request(null), response("Cache-Control: max-age=600, no-cache\r\n"), 0, now).isFresh());
        assertFalse(freshness(request(null), response("Cache-Control: max-age=600, must-revalidate\r\n"), 0, now).isFresh());
        // no-store in the request flags (bit 0x4)
        assertFalse(freshness(request(null), response("Cache-Control: max-age=600\r\n"), 4, now).isFresh());
        // the forward/back flag (0x10) serves what is stored
        assertTrue(freshness(request(null), response("Cache-Control: no-cache\r\n"), 0x10, now).isFresh());
        // an unrestricted max-stale accepts a stale entry, max-stale=N extends the lifetime by N
        HttpResponse resp = response("Cache-Control: max-age=10\r\n");
        // Age 60 against max-age=10 is 50 s stale. A bare max-stale takes any staleness;
        // max-stale=100 allows up to 10 + 100 = 110 s.
        assertTrue(freshness(request("max-stale"), resp, 0, now - 60_000L).isFresh());
        assertTrue(freshness(request("max-stale=100"), resp, 0, now - 60_000L).isFresh());
        // a smaller request max-age wins over the response's
        assertFalse(freshness(request("max-age=5"), response("Cache-Control: max-age=600\r\n"), 0, now - 30_000L).isFresh());
    }

    @Test
    public void cached200BecomesA304WithItsHeadersAndBody() throws Exception {
        HttpResponse cached = new HttpResponse(200, "OK", "ETag: \"v1\"\r\nContent-Type: text/plain\r\n",
                "body".getBytes(StandardCharsets.UTF_8));
        NotModifiedResponse notModified = new NotModifiedResponse(cached);
        // The 304 keeps the cached ETag and the body bytes that getBytes2 returns.
        assertEquals(304, notModified.statusLine.statusCode);
        assertEquals("\"v1\"", notModified.headers.getFirstValue(Headers.HeaderName.ETAG));
        assertArrayEquals("body".getBytes(StandardCharsets.UTF_8), notModified.getBytes2());

        HttpResponse notFound = new HttpResponse(404, "Not Found", "", new byte[0]);
        // Only a 200 becomes a 304; a 404 keeps its status.
        assertEquals(404, new NotModifiedResponse(notFound).statusLine.statusCode);
    }

    @Test
    public void noCacheFieldNamesAreCollected() throws Exception {
        CacheControlParser plain = new CacheControlParser(response("Cache-Control: max-age=5\r\n"));
        assertFalse(plain.noCache);
        // With no no-cache directive the field list is null, not empty, so users must check for
        // null.
        assertNull(plain.noCacheFields);

        CacheControlParser fields = new CacheControlParser(
                response("Cache-Control: private, no-cache=\"Set-Cookie,X-Token\"\r\n"));
        // The quoted list is split at commas, and the names keep their case and order.
        assertEquals(2, fields.noCacheFields.size());
        assertEquals("Set-Cookie", fields.noCacheFields.get(0));
        assertEquals("X-Token", fields.noCacheFields.get(1));

        // Directive names match regardless of case.
        assertTrue(new CacheControlParser(response("Cache-Control: No-Cache\r\n")).noCache);
    }
}
