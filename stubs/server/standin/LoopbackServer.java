/*
 * Stand-in support for the outside servers the app talks to (activation/authorization, management
 * console, licence, safe-web lookup): a small HTTP server bound to 127.0.0.1 on a free port, that
 * stops by itself after its time limit. Used by the tests and by the README's start.
 */
package server.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LoopbackServer implements AutoCloseable {
    public final HttpServer http;
    public final int port;
    private final ExecutorService workers;
    private final ScheduledExecutorService stopper;

    /** On a free port; starts at once and stops by itself after lifetimeMillis (or on close()). */
    public LoopbackServer(long lifetimeMillis) throws IOException {
        this(0, lifetimeMillis);
    }

    /** On the given port (the one the app's config names), otherwise as above. */
    public LoopbackServer(int port, long lifetimeMillis) throws IOException {
        http = bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        workers = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(workers);
        http.start();
        this.port = http.getAddress().getPort();
        stopper = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-stop");
            t.setDaemon(true);
            return t;
        });
        stopper.schedule(this::close, lifetimeMillis, TimeUnit.MILLISECONDS);
    }

    /** Another test's stand-in, in a JVM beside this one, may hold the config's port a while: waits up to a minute. */
    private static HttpServer bind(InetSocketAddress address) throws IOException {
        for (int tries = 0; ; tries++) {
            try {
                return HttpServer.create(address, 16);
            } catch (java.net.BindException busy) {
                if (address.getPort() == 0 || tries == 120) {
                    throw busy;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw busy;
                }
            }
        }
    }

    public void handle(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    public String host() {
        return "127.0.0.1";
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    @Override
    public void close() {
        http.stop(0);
        workers.shutdownNow();
        stopper.shutdownNow();
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    public static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
