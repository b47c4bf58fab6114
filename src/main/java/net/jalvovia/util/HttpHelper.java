package net.jalvovia.util;

import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.net.callbacks.DefaultFactory;
import app.net.callbacks.Headers;
import app.net.callbacks.Headers.HeaderName;
import app.net.callbacks.HostVerifier;
import app.net.callbacks.HttpDate;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import app.prefs.Diagnostics;
import app.prefs.ResultCallback;
import app.prefs.TextUtils2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;

/**
 * Provide a single place for shared HTTP code.
 */
public final class HttpHelper {

	public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(HttpHelper.class.getSimpleName());

	/**
	 * Static helper class: constructing an instance always throws, so only the static methods are
	 * usable.
	 */
	public HttpHelper() {
		throw new AssertionError();
	}

	/**
	 * Get the content-length header value from an http header.
	 *
	 * @param headers http header
	 * @return content-length as an integer
	 * @throws WrappedException if content-length header is missing or invalid
	 */
	/**
	 * The host a request is for: its Host header, else the host of an absolute request URL; without
	 * any port. Null when the request names none.
	 */
	public static String getHostFromRequest(HttpRequest request) {
		String host = request.headers == null ? null : request.headers.getFirstValue(HeaderName.HOST);
		if (host == null && request.requestLine != null && request.requestLine.absolute) {
			try {
				host = new URL(request.requestLine.path).getHost();
			} catch (java.net.MalformedURLException e) {
				return null;
			}
		}
		if (host != null && host.indexOf(':') == host.lastIndexOf(':') && host.indexOf(':') > 0) {
			host = host.substring(0, host.indexOf(':'));
		}
		return host;
	}

	public static int getContentLength(Headers headers) throws WrappedException {
		final String strContentLength;
		// Only the first Content-Length value is read; repeated headers with different values are
		// not compared.
		if ((strContentLength = headers.getFirstValue(HeaderName.CONTENT_LENGTH)) == null) {
			throw new WrappedException("No content-length header");
		}

		try {
			// A negative value such as "-5" parses without error and is returned as is; values
			// above Integer.MAX_VALUE throw.
			return Integer.parseInt(strContentLength);
		} catch (NumberFormatException e) {
			throw new WrappedException("Invalid content-length value: " + strContentLength + " error: " + e.getMessage());
		}
	}

	/**
	 * Get the content-length header value from an http response.
	 *
	 * @param headers http response
	 * @return content-length as an integer
	 * @throws WrappedException if response is null or content-length header is missing or invalid
	 */
	public static int getResponseContentLength(HttpResponse headers) throws WrappedException {
		if (headers == null) {
			throw new WrappedException("No response headers");
		}
		final String strContentLength;
		// Reads the header collection of the response, unlike getContentLength, which takes the
		// headers directly.
		if ((strContentLength = headers.headers.getFirstValue(HeaderName.CONTENT_LENGTH)) == null) {
			throw new WrappedException("No content-length header");
		}

		try {
			return Integer.parseInt(strContentLength);
		} catch (NumberFormatException e) {
			throw new WrappedException("Invalid content-length value: " + strContentLength + " error: " + e.getMessage());
		}
	}

	/**
	 * Load local file in filesystem.
	 *
	 * @param filename path of the local file
	 * @return response with the file as body
	 * @throws WrappedException if the file is not found
	 * @throws IOException if the file cannot be read
	 */
	public static HttpResponse loadLocalResponse(String filename) throws WrappedException, IOException {
		HttpResponse httpResponse;
		try {
			// The status line and headers are fixed text, so the ParseException branch is not
			// expected to run.
			httpResponse = new HttpResponse("HTTP/1.1 200 OK\r\nServer: Netrelay\r\nAccess-Control-Allow-Origin: *\r\n");
		} catch (ParseException e) {
			throw new IllegalStateException("Bad headers");
		}

		// Set Content-Type header for script and style files.
		if (filename.endsWith("js")) {
			httpResponse.headers.addHeader(HeaderName.CONTENT_TYPE, "text/javascript");
		} else if (filename.endsWith("css")) {
			httpResponse.headers.addHeader(HeaderName.CONTENT_TYPE, "text/css");
		}

		final File file = new File(filename);

		// Read requested file into the response body
		FileInputStream inFile = null;
		BufferedInputStream inStream = null;
		try {
			inFile = new FileInputStream(file);
			inStream = new BufferedInputStream(inFile);
			// Last-Modified is added only after the file has been opened, so a missing file throws
			// before it is set.
			httpResponse.headers.addHeader(HeaderName.LAST_MODIFIED, HttpDate.formatHttpDate(file.lastModified()));
			httpResponse.readBody(inStream);
		} catch (FileNotFoundException e) {
			// Only the file name reaches the message, not the full path.
			throw new WrappedException("File not found: " + file.getName());
		} finally {
			if (inFile != null) {
				inFile.close();
			}
			if (inStream != null) {
				inStream.close();
			}
		}

		return httpResponse;
	}

	/**
	 * Return true if response cannot be stored to disk by caching system.
	 *
	 * @param headers cache header values
	 * @return true if any value contains no-store
	 */
	public static boolean hasNoStore(final List<String> headers) {
		if (headers != null) {
			for (String header : headers) {
				// The match ignores case, so "No-Store" also counts; any value containing the
				// substring matches.
				header = header.toLowerCase();
				if (header.contains("no-store")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Open HTTP or HTTPS connection. Headers must be set separately.
	 * Content-length is not set. For non HTTPS connections, socketFactory may be
	 * null.
	 *
	 * @param url request url
	 * @param method GET or POST
	 * @param timeout connect / read timeout, left unchanged if negative
	 * @return opened HttpURLConnection
	 * @throws IOException if the connection cannot be opened
	 */
	public static HttpURLConnection openConnection(URL url, String method, int timeout, ResultCallback<Socket> socketFactory) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		// Only "POST" enables output; makeRequest sends a body only when output is enabled.
		if (method.equals("POST")) {
			connection.setDoOutput(true);
		}

		// A timeout of 0 is passed through and means no timeout; negative values keep the
		// connection defaults.
		if (timeout >= 0) {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
		}
		// The socketFactory is used only for HTTPS, which is why it may be null for plain HTTP.
		if (connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setSSLSocketFactory(new SslClient.SslSocketFactory(socketFactory));
		}
		return connection;
	}

	/**
	 * Send a raw HTTP request over a connected socket and read the response.
	 *
	 * @param rawHttpRequest raw HTTP request without body
	 * @param postBody body to send, may be null
	 * @param connSocket connected socket
	 * @return parsed response
	 * @throws IOException if the response is invalid
	 */
	public static HttpResponse sendRawRequest(String rawHttpRequest, byte[] postBody, Socket connSocket) throws IOException {
		// The socket stream is not closed here, because closing it would close the socket before
		// the response is read.
		final OutputStream outStream = new BufferedOutputStream(connSocket.getOutputStream());
		outStream.write(rawHttpRequest.getBytes(TextUtils2.UTF8));
		// A null or empty body writes nothing, so the raw request must carry the full headers on
		// its own.
		if (postBody != null && postBody.length > 0) {
			outStream.write(postBody);
		}
		outStream.flush();
		final HttpResponse response = new HttpResponse();
		try {
			// Reading stops when addIncrementalData returns; false means the data could not form a
			// complete response.
			if (!response.addIncrementalData(connSocket.getInputStream(), logger, DefaultFactory.INSTANCE, null)) {
				throw new IOException("Invalid response: " + response.headers);
			}
		} catch (ParseException e) {
			throw new IOException("Bad response", e);
		}
		return response;
	}

	/**
	 * Send the request headers and, if output is enabled on the connection, the
	 * request body, then read the response. Caller must decompress response if
	 * necessary.
	 *
	 * @param connection opened HTTP POST or GET connection
	 * @param httpRequest request whose headers and body are sent
	 * @return response to host - caller must decompress if necessary
	 */
	public static HttpResponse makeRequest(HttpURLConnection connection, HttpRequest httpRequest, HostVerifier hostVerifier) throws IOException, ParseException {
		// Headers must be set before connect or getOutputStream, because the connection rejects
		// changes after it is connected.
		for (Map.Entry<String, String> header : httpRequest.headers.asMap().entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}

		if (connection instanceof HttpsURLConnection) {
			final HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
			// With a CertVerifier, the connection is made early so the certificate is checked
			// before any body is sent.
			if (httpsConn.getHostnameVerifier() instanceof SocketConnector.CertVerifier) {
				final SocketConnector.CertVerifier p = (SocketConnector.CertVerifier) httpsConn.getHostnameVerifier();
				connection.connect();
				if (!p.verifyConnection(httpsConn)) {
					throw new IOException("Certificate verification failed" + connection);
				}
			}
		}

		if (connection.getDoOutput()) {
			logger.debug("HttpHelper: makeRequest: sending POST body");
			try (final OutputStream out = connection.getOutputStream()) {
				if (httpRequest.parts != null) {
					logger.debug("HttpHelper: makeRequest: writeMultiPartBody");
					httpRequest.writeParts(out);
				} else {
					out.write(httpRequest.getBytes2());
				}
				out.flush();
			}
		}

		// The response keeps a link to its request, and its headers are filled from the connection
		// below.
		final HttpResponse response = new HttpResponse(httpRequest);
		logger.debug("HttpHelper: makeRequest: retrieving headers");
		for (final Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			// HttpURLConnection uses the null key for the status line, and it is expected only
			// once.
			if (header.getKey() == null) {
				Diagnostics.assertTrue(response.statusLine == null);
				response.parseStatusLine(header.getValue().get(0));
				continue;
			}
			for (String headerValue : header.getValue()) {
				logger.debug("HttpHelper: retrieved header {}", headerValue);
				response.headers.addRawHeader(header.getKey(), headerValue);
			}
		}

		InputStream inStream = null;
		// For error status codes the error stream holds the body; getInputStream would throw on
		// such a response.
		if ((inStream = connection.getErrorStream()) == null) {
			inStream = connection.getInputStream();
		}

		if (inStream == null) {
			throw new IOException("No response inputstream");
		}

		try (final BufferedInputStream bufInStream = new BufferedInputStream(inStream)) {
			logger.debug("HttpHelper: makeRequest: reading body");
			// HTTP headers already retrieved - body must still be empty now.
			Diagnostics.assertTrue(response.body == null);
			// Any parts left on the response are cleared so that readBody fills only the body.
			response.parts = null;
			response.readBody(bufInStream);
		} catch (IOException e) {
			// A read failure is tolerated only for a 200 response, which keeps any body already
			// read.
			if (response.statusLine.statusCode != 200) {
				throw e;
			}
			logger.warn("Ignoring IOException for good response");
		}

		logger.debug("HttpHelper: makeRequest: response\n{}", response);

		return response;
	}
}
