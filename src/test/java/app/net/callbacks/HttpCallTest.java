package app.net.callbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The app's HTTP client (HttpCall over DefaultHttpConnection) against a server on loopback: status
 * line, headers and body come back parsed, a POST body reaches the server, and an error status is
 * returned with its error body rather than thrown.
 */
public class HttpCallTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/hello", exchange -> {
            byte[] body = "hello from loopback".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Test", "yes");
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/echo", exchange -> {
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(received);
            }
            byte[] body = (exchange.getRequestMethod() + ":" + exchange.getRequestHeaders().getFirst("Content-Type")
                    + ":" + received.toString("UTF-8"))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/created", exchange -> {
            byte[] body = "{\"id\":7}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/missing", exchange -> {
            byte[] body = "nothing here".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getReturnsStatusHeadersAndBody() throws Exception {
        HttpCall call = new HttpCall("GET", base + "/hello", null, null);
        HttpResponse response = call.execute(5000);
        assertEquals(200, response.statusLine.statusCode);
        assertEquals("yes", response.headers.getFirstValueByName("x-test"));
        assertEquals("hello from loopback", new String(response.getBytes2(), StandardCharsets.UTF_8));
    }

    @Test
    public void postSendsBody() throws Exception {
        byte[] payload = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
        HttpCall call = new HttpCall("POST", base + "/echo", "Content-Type: application/json\r\n", payload);
        HttpResponse response = call.execute(5000);
        assertEquals(200, response.statusLine.statusCode);
        assertEquals("POST:application/json:{\"a\":1}", new String(response.getBytes2(), StandardCharsets.UTF_8));
    }

    @Test
    public void errorStatusComesBackWithErrorBody() throws Exception {
        HttpCall call = new HttpCall("GET", base + "/missing", null, null);
        HttpResponse response = call.execute(5000);
        assertEquals(404, response.statusLine.statusCode);
        assertEquals("Not Found", response.statusLine.reasonPhrase);
        assertEquals("nothing here", new String(response.getBytes2(), StandardCharsets.UTF_8));
        assertNull(response.headers.getFirstValueByName("x-test"));
    }

    @Test
    public void createdStatusComesBackWithItsBody() throws Exception {
        HttpCall call = new HttpCall("POST", base + "/created", "Content-Type: application/json\r\n",
                "{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        HttpResponse response = call.execute(5000);
        assertEquals(201, response.statusLine.statusCode);
        assertEquals("{\"id\":7}", new String(response.getBytes2(), StandardCharsets.UTF_8));
    }

    @Test
    public void postIsNotSentAgainWhenTheAnswerTimesOut() throws Exception {
        List<Socket> accepted = new ArrayList<>();
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        Socket s = silent.accept();
                        synchronized (accepted) {
                            accepted.add(s);
                        }
                    }
                } catch (Exception closed) {
                    // the server socket was closed
                }
            });
            acceptor.start();
            HttpCall call = new HttpCall("POST", "http://127.0.0.1:" + silent.getLocalPort() + "/order", null,
                    "{\"a\":1}".getBytes(StandardCharsets.UTF_8));
            try {
                call.execute(300);
                fail("a server that never answers gave a response");
            } catch (SocketTimeoutException expected) {
                // the read times out after the body was sent
            }
            Thread.sleep(300);
            synchronized (accepted) {
                assertEquals(1, accepted.size());
                for (Socket s : accepted) {
                    s.close();
                }
            }
        }
    }

    @Test
    public void dateHeaderParsesOnAGermanDevice() throws Exception {
        HttpResponse response = new HttpCall("GET", base + "/hello", null, null).execute(5000);
        String date = response.headers.getFirstValue(Headers.HeaderName.DATE);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // a new thread, so the date format is made under the German locale
            FutureTask<Long> parse = new FutureTask<>(() -> HttpDate.parseHttpDate(date));
            new Thread(parse).start();
            assertTrue(date, Math.abs(System.currentTimeMillis() - parse.get()) < 60_000);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void changingACopyOfHeadersLeavesTheOriginal() throws Exception {
        Headers original = new Headers("Accept: */*\r\nX-Trace: 1\r\n\r\n");
        Headers copy = original.copy();
        copy.removeByPrefix("accept", false);
        copy.addRawHeader("X-Trace", "2");
        assertEquals("*/*", original.getFirstValue(Headers.HeaderName.ACCEPT));
        assertEquals(1, original.getValuesByName("X-Trace").size());
    }
}
