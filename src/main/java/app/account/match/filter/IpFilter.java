package app.account.match.filter;

import java.net.InetSocketAddress;

/**
 * Route filter of a proxy session: whether traffic to a destination address is held back from the
 * tunnel (TcpConnection asks it before opening a connection).
 */
public interface IpFilter {
    boolean isBlocked(InetSocketAddress address);
}
