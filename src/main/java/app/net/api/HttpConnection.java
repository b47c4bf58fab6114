/*
 * Declares the contract for a client connection. It covers lifecycle calls such as connect, open,
 * pause, disconnect, release and reset. It also covers byte-buffer reads and writes, response
 * reading, and DNS queries whose result comes back through a ResultCallback of Token. TLS host
 * checks, redirect handling, address filtering and encryption are part of it too. Callers learn of
 * connect and close events by registering a Listener.
 */
package app.net.api;

import app.cache.error.WrappedException;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import app.prefs.ResultCallback;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import javax.net.ssl.HostnameVerifier;

import org.xbill.DNS.Message;

public interface HttpConnection {

    /**
     * Marker and Token have no members; they only type the writer argument of writeTo and the
     * result delivered by queryDns.
     */
    interface Marker {
    }

    class Token {
    }
    
    void pause();
    
    boolean isConnected();

    void reset();
    
    boolean queryDns(Message req, ResultCallback<Token> cb);
    
    String getUserAgent();
    
    String getId();
    
    void setHeader(String key, String value);

    void disconnect();
    
    void connect();
    
    void release();

    boolean readResponse(HttpResponse response) throws IOException;
    
    boolean readInto(ByteBuffer buffer);

    void open();

    boolean verify(String targetHost);
    
    HostnameVerifier getHostnameVerifier(String targetHost) throws WrappedException;
    
    void addListener(Listener conn);

    void removeListener(Listener conn);

    boolean writeTo(Marker writer, ByteBuffer buffer) ;

    boolean isClosed();

    HttpRequest prepareRequest(HttpRequest request, boolean flag, String value) throws WrappedException;

    boolean handleRedirect(String target, HttpRequest httpRequest, HttpResponse httpResponse);

    boolean isReusable();

    boolean isAllowed(InetSocketAddress inetSocketAddress);

    InetSocketAddress resolveAddress(InetSocketAddress remoteAddress);

    byte[] encrypt(byte[] val);

    String getProtocol() throws WrappedException;

    void setTimeout(int timeout);

    interface Listener {
        void onClosed();

        void onConnected();
    }


}
