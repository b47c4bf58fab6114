/*
 * Sends HTTP requests through java.net.HttpURLConnection for the Connector interface. connect and
 * connectWithSocket only build a UrlChannel holding scheme, host, port and an optional socket
 * factory. execute then opens a fresh connection for each attempt with openConnection, sends the
 * body and checks TLS in writeBody and verifyHostname, and turns the reply into an HttpResponse
 * with readBody and readHeaders. Each attempt disconnects its connection in a finally block, and
 * failures that are not fatal are retried up to three times.
 */
package app.net.callbacks;

import app.logging.LoggerProvider;
import app.prefs.Diagnostics;
import app.prefs.ResultCallback;

import app.util.FormatHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import net.jalvovia.util.HttpHelper;
import net.jalvovia.util.SocketConnector;
import net.jalvovia.util.SslClient;

import org.slf4j.Logger;

public class DefaultHttpConnection implements Connector {
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(DefaultHttpConnection.class.getName());

    public DefaultHttpConnection() {
        Proxy proxy = Proxy.NO_PROXY;
    }

    public static class UrlChannel implements HttpChannel {
        public final String host;
        public final ResultCallback<Socket> socketFactory;
        public final String scheme;

        public final int port;

        /**
         * hint and extra are accepted but not stored.
         */
        public UrlChannel(String scheme, String host, int port, String hint, String extra, ResultCallback<Socket> socketFactory) {
            this.scheme = scheme;
            this.host = host;
            this.port = port;
            this.socketFactory = socketFactory;
        }

        public String toString() {
            return this.scheme + "://" + this.host + ":" + this.port;
        }

		/**
		 * Copies every header from request.headers with addRequestProperty, which adds a value
		 * rather than replacing it, so a key already present keeps both values. Request properties
		 * can only be set before the connection connects, which is why openConnection calls this
		 * first.
		 */
		public final void applyHeaders(HttpURLConnection httpURLConnection, HttpRequest request) {
			Diagnostics.assertTrue (request.headers != null);
			Iterator i = request.headers.asMap().entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry) i.next();
				httpURLConnection.addRequestProperty((String) entry.getKey(), (String) entry.getValue());
			}
		}
    }


	/**
	 * Tries up to three times. SSLHandshakeException, MalformedURLException, any
	 * RuntimeException and any failure after a body was sent are rethrown at once. Other failures are logged and retried, and the last
	 * one is rethrown.
	 */
	public HttpResponse execute(HttpChannel channel, HttpRequest request, long timeoutInt, int flags, NullCallback nullCallback,
			int bodyLength, HostVerifier hostVerifierKey, Set<String> spkiPins)
			throws IOException, TimeoutException, ParseException {
		int retries = 3;
		// transient failures are retried; fatal ones are rethrown at once
		for (int i = 0; i < retries; i++) {
			// The cast means the channel must come from connect or connectWithSocket of this
			// class; each loop pass uses a new HttpURLConnection.
			UrlChannel urlChannel = (UrlChannel) channel;
			HttpURLConnection httpURLConnection = null;
			boolean bodySent = false;
			try {
				httpURLConnection = openConnection(urlChannel, request, timeoutInt, flags);
				writeBody(urlChannel, httpURLConnection, request, bodyLength, hostVerifierKey,
						spkiPins);
				// Set only after writeBody returns, so a failure while writing is still retried,
				// but a failure in readBody after a body went out is rethrown, so the body is not
				// sent a second time.
				bodySent = bodyLength > 0;
				return readBody(httpURLConnection, request);
			} catch (Exception e) {
				// SSLHandshakeException also covers hostname and pinning failures from
				// verifyHostname, which a retry would not change.
				if (bodySent || (e instanceof SSLHandshakeException)||(e instanceof MalformedURLException)||(e instanceof RuntimeException)){
					logger.error("Request failed: {} for {}/{}", e.getMessage(), urlChannel, request);
					throw e;
				}

				// Example: IOExceptions on attempts one and two are logged as 1 of 3 and 2 of 3
				// and retried; a third IOException is rethrown by the check below.
				logger.warn("Request error ({} of {}): {} for {}/{}", (i + 1), retries, e.getMessage(), urlChannel, request);
				if (i + 1 >= retries) {
					throw e;
				}
			} finally {
				// Runs after every attempt, including a successful return, so the caller only gets
				// an HttpResponse that has already been read.
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			}
		}
		Diagnostics.assertTrue(false);
		throw new TimeoutException("No response for: " + channel + "/" + request);

	}

    /**
     * A 2xx status reads the body from the input stream, any other status from the error stream. A null
     * error stream leaves the response without a body.
     */
    public final HttpResponse readBody(HttpURLConnection httpURLConnection, HttpRequest request) throws IOException, ParseException {
        InputStream header = null;
        try {
            // getResponseCode sends the request and reads the status; for error statuses
            // getInputStream throws, so the error stream is used instead.
            int code = httpURLConnection.getResponseCode();
            if (code >= 200 && code < 300) {
                header = httpURLConnection.getInputStream();
            } else {
                header = httpURLConnection.getErrorStream();
            }
            // Headers are parsed before the body; if this throws ParseException, the stream is
            // still closed in finally.
            HttpResponse response = readHeaders(request, httpURLConnection);
            if (header != null) {
                response.readBody(header);
            }
            return response;
        } finally {
            if (header != null) {
                // Close failures are only logged, so they never replace the response or the
                // exception already in flight.
                try {
                    header.close();
                } catch (Exception e) {
                    logger.error("Closing Input Stream - IOException {}", e.getMessage());
                }
            }
        }
    }

    /**
     * Order matters here. Output mode and the fixed length must be set before any connect, and
     * verifyHostname connects, so both come first. Verification then finishes before any body byte
     * is written. Example: bodyLength 5 with a 5-byte body streams exactly 5 bytes. With no body
     * over HTTPS, verification still runs; with no body over plain HTTP, nothing happens.
     */
    public final void writeBody(UrlChannel urlChannel, HttpURLConnection httpURLConnection, HttpRequest request, int bodyLength, HostVerifier hostVerifierKey, Set<String> spkiPins) throws IOException {
        OutputStream out = null;
        try {
            if (bodyLength > 0) {
                Diagnostics.assertTrue(request.getBody() != null && request.getBody().length == bodyLength);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setFixedLengthStreamingMode(bodyLength);
                
                if (httpURLConnection instanceof HttpsURLConnection) {
					verifyHostname((HttpsURLConnection) httpURLConnection, urlChannel.host, hostVerifierKey,
							spkiPins);
				}
                try {
                    out = httpURLConnection.getOutputStream();
                    out.write(request.getBody(), 0, bodyLength);
                    out.flush();
                } catch (IOException e2) {
                	logger.error("Request body cannot be written to the output stream {} {}", httpURLConnection.getURL(), e2.getMessage());
                    throw e2;
                }
            } else if (httpURLConnection instanceof HttpsURLConnection) {
            	 verifyHostname((HttpsURLConnection) httpURLConnection, urlChannel.host, hostVerifierKey,spkiPins);
            }
        } finally {
        	if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                	logger.error("Closing Output Stream - IOException {}", e.getMessage());
                }
            }
        }
    }


	/**
	 * Connects, which performs the TLS handshake so the server certificates are available, then
	 * checks them against pinned keys for the trimmed, lower-cased host via
	 * SslClient.matchesPinnedKey. A null result or an SSLException counts as failure and ends in
	 * SSLHandshakeException. Only after success is the optional HostVerifier asked to check
	 * spkiPins.
	 */
	public final void verifyHostname(HttpsURLConnection httpsURLConnection, String host, HostVerifier hostVerifierKey, Set<String> spkiPins) throws IOException {
		httpsURLConnection.connect();
		Diagnostics.assertWithMessage(true, "this cert fingerprint verification is not used on iOS (see #3227)");
		Boolean valid = null;
		// Example: " ABC " becomes "abc" before matching.
		String targetHost = host.trim().toLowerCase();
		try {
			valid = SslClient.matchesPinnedKey(targetHost, null, httpsURLConnection.getServerCertificates());
		} catch (SSLException e) {
			SocketConnector.LOG.error("Verification failed for hostname: " + targetHost, e);
			valid = Boolean.FALSE;
		} finally {
			// Logging in finally covers the null result as well; a plain false from
			// matchesPinnedKey is not logged, only rejected below.
			if (valid == null) {
				SocketConnector.LOG.error("Verification failed for hostname: {}", targetHost);
			} else if (valid) {
				SocketConnector.LOG.info("Verified hostname: {}", targetHost);
			}
		}
		
		if (valid == null || !valid.booleanValue()) {
			throw new SSLHandshakeException(FormatHelper.newBuilder("Hostname verification failed ").append(httpsURLConnection.getURL().getHost()).toString());
		} else if (hostVerifierKey != null) {
			
			if (!hostVerifierKey.verify(httpsURLConnection, spkiPins)) {
				throw new SSLHandshakeException(FormatHelper.newBuilder("Certificate pinning failed for ").append(httpsURLConnection.getURL().getHost()).toString());
			}
		}
	}


    /**
     * Builds the URL from the channel's scheme, host and port plus the request path, opens it
     * through HttpHelper with the channel's socket factory, and sets headers, method and timeouts
     * while holding the channel's lock, so concurrent calls on one channel set up one at a time.
     * The long timeout is cast to int for both the read and connect timeouts, e.g. 30000 gives 30
     * seconds each.
     */
    public final HttpURLConnection openConnection(UrlChannel urlChannel, HttpRequest request, long timeoutInt, int flags) throws IOException {
        HttpURLConnection con;
        
        synchronized (urlChannel) {
        	String path = request.requestLine.path;
            URL url = new URL(urlChannel.scheme,urlChannel.host,urlChannel.port,path);
            
            con = HttpHelper.openConnection(url, request.requestLine.method, (int) timeoutInt, urlChannel.socketFactory);
            urlChannel.applyHeaders(con, request);
            con.setRequestMethod(request.requestLine.method);
			con.setReadTimeout((int) timeoutInt);
			con.setConnectTimeout((int) timeoutInt);
        }

        // Redirects stay at the connection default unless the NO_AUTO_REDIRECT bit is present;
        // flags 0 leave them untouched.
        if ((Connector.RequestFlag.NO_AUTO_REDIRECT.flagBit & flags) != 0) {
            con.setInstanceFollowRedirects(false);
        }
        return con;
    }

    /**
     * HttpURLConnection keeps the status line under the null key; without it the reply is rejected
     * with a ParseException at offset 0. Values under every other key are added in list order as
     * raw headers, so repeated headers stay separate.
     */
    public final HttpResponse readHeaders(HttpRequest origin, HttpURLConnection connection) throws ParseException {
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers == null || headers.get(null) == null) {
            throw new ParseException("Missing Status Line", 0);
        }
        // Only the first value under the null key is used, and StatusLine splits it into code and
        // reason phrase.
        String statusLine = headers.get(null).get(0);
        HttpResponse.StatusLine status = new HttpResponse.StatusLine(statusLine);
        HttpResponse response = new HttpResponse(origin, status.statusCode, status.reasonPhrase, null, null);
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null) {
                for (String value : (List<String>) entry.getValue()) {
                    response.headers.addRawHeader((String) entry.getKey(), value);
                }
            }
        }
        return response;
    }

	/**
	 * Only scheme, domain and port are kept; hint, extra and useProxy are not passed on, and the
	 * socket factory is null.
	 */
	@Override
	public HttpChannel connect(String scheme, String domain, int port, 
			String hint, String extra,  boolean useProxy) {
		return new UrlChannel(scheme, domain, port, null, null, null);
	}

	@Override
	public HttpChannel connectWithSocket(String scheme, String domain, int port, String hint, String extra, boolean useProxy,
			ResultCallback<Socket> socketFactory) {
		return new UrlChannel(scheme, domain, port, null, null, socketFactory);
	}


	/**
	 * Derives the body length from the request body, 0 when it is null, and passes no
	 * NullCallback. Example: a 10-byte body streams 10 bytes, while a null body sends nothing.
	 */
	@Override
	public HttpResponse executeWithSocket(HttpChannel httpChannel, HttpRequest request, long longValue, 
			int intValue, HostVerifier hostVerifier, Set<String> spkiPins)
			throws IOException, TimeoutException, ParseException {
		return execute(httpChannel, request, longValue, intValue, null, request.getBody()==null?0:request.getBody().length, hostVerifier, spkiPins);
	}

}
