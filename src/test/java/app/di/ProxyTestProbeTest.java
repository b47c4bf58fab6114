package app.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.setup.auth.JsonUtils;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The proxy test of ProxyManager and the VPN service: the request carries X-mobo-proxy, and only an
 * answer with "X-mobo-proxy: POLO" (what the local proxy sends back) counts.
 */
public class ProxyTestProbeTest {

    private HttpServer server;
    private String url;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers as the local proxy does when the probe header is there, and as any other server
        // otherwise.
        server.createContext("/", exchange -> {
            // Any value of the probe header is enough to get the POLO answer.
            if (exchange.getRequestHeaders().getFirst("X-mobo-proxy") != null) {
                exchange.getResponseHeaders().add("X-mobo-proxy", "POLO");
            }
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The handler at "/" answers every path, so the path does not change the answer.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/generate_204";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void aMarkedRequestIsAnsweredByTheProxy() throws Exception {
        HttpURLConnection conn = JsonUtils.openConnection(new URL(url), 2000, 2000);
        // The probe header has to be set before getInputStream sends the request.
        JsonUtils.markProxyTest(conn);
        conn.getInputStream();
        assertEquals(200, conn.getResponseCode());
        // Status 200 together with the POLO header counts as the proxy.
        assertTrue(JsonUtils.isResponseValid(conn));
        assertTrue(JsonUtils.isValidResponse(conn));
        conn.disconnect();
    }

    @Test
    public void aPlain200IsNotTheProxy() throws Exception {
        HttpURLConnection conn = JsonUtils.openConnection(new URL(url), 2000, 2000);
        conn.getInputStream();
        assertEquals(200, conn.getResponseCode());
        // The same 200 without POLO does not count; the status alone proves nothing.
        assertFalse(JsonUtils.isResponseValid(conn));
        conn.disconnect();
    }
}
