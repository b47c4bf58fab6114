/*
 * A packet transport contract: start, stop, send IP packets, and report last activity and a count.
 */
package app.dns2;

import net.ixvevel.codec.IpHeaderParser;

import java.io.IOException;

public interface Transport {
    boolean start();
    void stop();
    void send(IpHeaderParser ipHeaderParser) throws IOException;
    long getLastActivity();
    int getCount();
}
