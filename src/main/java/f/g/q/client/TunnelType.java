/*
 * The two tunnel kinds a ClientInfo can report through getTunnelType.
 */
package f.g.q.client;

public enum TunnelType {
    VPN, PROXY;
}
