package app.cache.forwarding;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;

import app.net.callbacks.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** A response's bytes reach the transfer observer read by read, as the proxy hands them on. */
public class TransferObserverTest {

    @Test
    public void chunkedResponseCompletesOnlyWithItsLastChunk() throws Exception {
        List<Integer> done = new ArrayList<>();
        RequestObservable exchange = new RequestObservable(new HttpRequest("GET /a HTTP/1.1\r\nHost: a\r\n\r\n"), null);
        exchange.addObserver(new TransferObserver(done::add));
        SslBufferStream buffer = new SslBufferStream(0, 4096);

        buffer.writeAll("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n".getBytes(US_ASCII));
        exchange.onData(7, buffer);
        buffer.setReadPosition(buffer.dataEnd);
        assertEquals(0, done.size());

        buffer.writeAll("0\r\n\r\n".getBytes(US_ASCII));
        exchange.onData(7, buffer);
        assertEquals(1, done.size());
    }
}
