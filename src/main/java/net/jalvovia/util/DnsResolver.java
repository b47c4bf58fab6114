/*
 * Resolver contract: nameservers, socket binder, every address of a host, and an IPv6 preference.
 */
package net.jalvovia.util;

import java.io.IOException;
import java.net.InetAddress;

import org.xbill.DNS.SocketBinder;

public interface DnsResolver {

	String[] getNameservers();

	SocketBinder getSocketBinder();

	InetAddress[] resolveAll(String host) throws IOException;

	boolean preferIpv6(boolean eagerIpv6);
}
