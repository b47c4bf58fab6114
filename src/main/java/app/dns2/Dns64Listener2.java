/*
 * Hooks that a DNS forwarder calls to rewrite outgoing queries, filter or rewrite answers, report
 * discovery, and restart it on lifecycle, network or preference changes.
 */
package app.dns2;

import app.net.api.HttpConnection;
import net.ixvevel.codec.IpHeaderParser;
import app.prefs.PrefKey;

import java.nio.ByteBuffer;

public interface Dns64Listener2 {
	void onCreate(DnsHost monitor);

	ByteBuffer onBeforeHandleDns(
			int[] queryId, ByteBuffer response, HttpConnection connection);

	boolean isDiscovered();

	IpHeaderParser[] onBeforeSendDns(IpHeaderParser request);

	void onConnectionChange(DnsHost monitor);

	void onPreferenceChange(PrefKey key, DnsHost monitor);
}
