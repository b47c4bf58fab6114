package app.dns2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Receives the DNS answers that a handler reads; setErrorState casts it to DnsResponseHandler.
 */
public interface HandlerListener {
    void handleResponse(DohHandler reader, InetSocketAddress localAddress, InetSocketAddress remoteAddress,
                        ByteBuffer payload, boolean isFallback) throws IOException;
}
