/*
 * Base type for a connection's addresses: subclasses supply the local port and addresses, while
 * remote host, remote name and type are plain fields defaulting to null, null and 0.
 */
package net.rallaro.channel;

import java.net.InetSocketAddress;

public abstract class ConnectionInfo {
    public String remoteHost = null;
    public String remoteName = null;
    public int type = 0;

    public abstract int getLocalPort();

    public abstract InetSocketAddress getLocalAddress2();

    public abstract InetSocketAddress getRemoteAddress();

    public String getRemoteHost() {
        return this.remoteHost;
    }

    public String getRemoteName() {
        return this.remoteName;
    }

    public int getType() {
        return this.type;
    }
}
