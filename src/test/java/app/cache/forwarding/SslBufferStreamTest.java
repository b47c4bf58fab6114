package app.cache.forwarding;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;

import com.velledex.common.config.ByteBufferPoolConfig;
import net.jalvovia.util.SslClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.WritableByteChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.AbstractSelectionKey;
import java.nio.channels.spi.SelectorProvider;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** TLS records written through a channel that takes only a few bytes at a time. */
public class SslBufferStreamTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Nonblocking channel stand-in that takes at most 5 bytes per write. */
    static class SlowChannel extends AbstractSelectableChannel implements WritableByteChannel {
        final ByteArrayOutputStream taken = new ByteArrayOutputStream();
        SlowChannel() { super(SelectorProvider.provider()); }
        @Override public int write(ByteBuffer src) {
            int n = Math.min(5, src.remaining());
            taken.write(src.array(), src.arrayOffset() + src.position(), n);
            src.position(src.position() + n);
            return n;
        }
        @Override public int validOps() { return SelectionKey.OP_WRITE; }
        @Override protected void implCloseSelectableChannel() { }
        @Override protected void implConfigureBlocking(boolean block) { }
    }

    static class Key extends AbstractSelectionKey {
        final SlowChannel channel = new SlowChannel();
        int ops;
        @Override public SelectableChannel channel() { return channel; }
        @Override public Selector selector() { return null; }
        @Override public int interestOps() { return ops; }
        @Override public SelectionKey interestOps(int ops) { this.ops = ops; return this; }
        @Override public int readyOps() { return OP_WRITE; }
    }

    @Test
    public void partiallyWrittenRecordIsSentWhole() throws Exception {
        File ks = new File(tmp.getRoot(), "k.p12");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
                "-alias", "k", "-dname", "CN=k", "-storepass", "secret", "-keystore", ks.getPath()).start().waitFor();
        KeyStore store = KeyStore.getInstance(ks, "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(store);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLEngine client = ctx.createSSLEngine();
        client.setUseClientMode(true);
        SSLEngine server = ctx.createSSLEngine();
        server.setUseClientMode(false);
        ByteBuffer toServer = ByteBuffer.allocate(1 << 16);
        ByteBuffer toClient = ByteBuffer.allocate(1 << 16);
        ByteBuffer plain = ByteBuffer.allocate(1 << 16);
        client.beginHandshake();
        while (client.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING
                || server.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
            step(client, toClient, toServer, plain);
            step(server, toServer, toClient, plain);
        }
        if (BufferPool.INSTANCE.config == null) {
            BufferPool.INSTANCE.config = new ByteBufferPoolConfig();
        }
        SslClient sslClient = new SslClient(null, false);
        sslClient.engine = client;
        SslBufferStream stream = new SslBufferStream(0, 4096);
        byte[] request = "GET /some/path HTTP/1.1\r\nHost: example.com\r\nAccept: */*\r\n\r\n".getBytes(US_ASCII);
        stream.writeAll(request);
        Key key = new Key();
        for (int i = 0; i < 1000 && stream.remaining() > 0; i++) {
            stream.writeSslTo(key, sslClient, SslClient.LOG, 1, null);
        }

        toServer.put(key.channel.taken.toByteArray()).flip();
        plain.clear();
        while (server.unwrap(toServer, plain).bytesConsumed() > 0) { }
        assertEquals(new String(request, US_ASCII), new String(plain.array(), 0, plain.position(), US_ASCII));
    }

    static void step(SSLEngine engine, ByteBuffer in, ByteBuffer out, ByteBuffer plain) throws Exception {
        for (Runnable task; (task = engine.getDelegatedTask()) != null; ) {
            task.run();
        }
        engine.wrap(ByteBuffer.allocate(0), out);
        in.flip();
        engine.unwrap(in, plain);
        in.compact();
    }
}
