/*
 * Sends DNS queries over HTTP. send strips the IP and UDP headers from a captured packet and posts
 * the DNS message as the body of an asynchronous HTTP call. The answer goes to the response
 * callback of the connection. The concrete instance must be a DohConnection, which supplies the
 * client, request builder and callback. No socket is kept, so connect, suspension and stop do
 * nothing.
 */
package app.dns2;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DnsProtocolConfig;

import app.cache.CompressionProxyState;
import app.di.component.DohConnection;
import app.cache.forwarding.ProxySession;
import app.net.api.HttpConnection;
import app.net.callbacks.Headers;
import net.ixvevel.codec.IpHeaderParser;
import app.prefs.PreferencesApi;

import java.io.IOException;
import java.net.InetSocketAddress;

import okhttp3.Request;
import okhttp3.RequestBody;

public abstract class HttpDnsConnection extends AbstractDohHandler {

	public HttpDnsConnection (
			InetSocketAddress remoteSocketIpAddressAndPort,
			InetSocketAddress mSourceAddress,
			ConnectionType uid, HandlerListener selector,
			DnsHost channelMonitor,
			CompressionProxyState proxyState,
			DnsProtocolConfig dnsProtocolConfig, HttpConnection connection,
			PreferencesApi PreferencesApi, ProxySession proxySession) {
		super(remoteSocketIpAddressAndPort, mSourceAddress, uid, selector, channelMonitor,
				proxyState, dnsProtocolConfig, connection, PreferencesApi, proxySession);
	}

	@Override
	public void setHost(String host) {
		dnsConfig.setServer(host);
	}

	@Override
	public void send(IpHeaderParser packet) throws IOException {
		int len = packet.payloadLength;
		// payloadLength includes the 8-byte UDP header, so 20 is the least that leaves a 12-byte
		// DNS header; a 40-byte payload posts a 32-byte body.
		if (len >= 20) {
			len -= 8;
			// Skipping the IP header and the UDP header puts the buffer at the start of the DNS
			// message.
			packet.buffer.position(packet.headerLength + 8);
			byte[] body = new byte[len];
			packet.buffer.get(body, 0, len);

			startTime = System.currentTimeMillis();
			// Post the DNS message as the body of an HTTP request
			DohConnection dohConnection = (DohConnection) this;
			if (dohConnection.httpClient != null) {
				Request.Builder builder = dohConnection.requestBuilder;
				Headers.HeaderName contentLength = Headers.HeaderName.CONTENT_LENGTH;
				// The builder is reused across sends, so the old Content-Length is removed before
				// the new one is added.
				builder.removeHeader(contentLength.headerName);
				dohConnection.requestBuilder.addHeader(contentLength.headerName, Integer.toString(len));
				dohConnection.requestBuilder.post(RequestBody.create(dohConnection.contentType, body));
				dohConnection.applyAuthHeader();
				dohConnection.httpClient.newCall(dohConnection.requestBuilder.build()).enqueue(dohConnection.responseCallback);
			}
		} else {
			logger.error("Invalid payload (len=" + packet.payloadLength
					+ ") dropping request");
		}
	}

	@Override
	public void connect() throws IOException {
		//nothing
	}

	@Override
	public void setSuspended(boolean b) throws IOException {
		//nothing
	}

	@Override
	public void stop () {
		//nothing
	}
}
