/*
 * Partial ClientInfo that keeps the interface addresses passed to setInterfaceAddresses and
 * returns an empty extra-info string.
 */
package f.g.q.client;

import app.prefs.ConnectionAddresses;
import app.cache.error.WrappedException;

public abstract class BaseClientInfo implements ClientInfo {
    public ConnectionAddresses interfaceAddresses;
    @Override
    public ConnectionAddresses getInterfaceAddresses() throws WrappedException {
        // Setting must come first: with nothing stored, or after storing null, this getter throws
        // WrappedException.
        if (interfaceAddresses != null) {
            return interfaceAddresses;
        } else {
            throw new WrappedException("No interfaces addresses stashed");
        }
    }
    @Override
    public void setInterfaceAddresses(ConnectionAddresses interfaceAddresses) {
        this.interfaceAddresses = interfaceAddresses;
    }
    @Override
    public String getExtraInfo() {
        return "";
    }
}
