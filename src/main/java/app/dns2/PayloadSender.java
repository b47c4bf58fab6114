/*
 * A runnable that sends an IP payload from the reader's bind address to its server address.
 */
package app.dns2;

import net.ixvevel.codec.IpHeaderParser;

import java.io.IOException;

/** Sends a payload through a UDP reader. */
public class PayloadSender implements Runnable {
    public final UdpReader reader;
    public final IpHeaderParser payload;

    public PayloadSender(UdpReader reader, IpHeaderParser payload) {
        this.reader = reader;
        this.payload = payload;
    }

    @Override
    public void run() {
        try {
            reader.sendToServer(reader.bindAddress, reader.serverAddress, payload);
        } catch (IOException e) {
            reader.log.error("Error sending payload", e);
        }
    }
}
