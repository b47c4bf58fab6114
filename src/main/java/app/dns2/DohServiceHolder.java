/*
 * Static holder for the shared DnsHost; getInstance throws WrappedException while instance is
 * still null.
 */
package app.dns2;

import app.cache.error.WrappedException;

public class DohServiceHolder {
	public static DnsHost instance;

	public static DnsHost getInstance() throws WrappedException {
		DnsHost current;
		if ((current = instance) == null) {
			throw new WrappedException("Not initialized");
		} else {
			return current;
		}
	}
}
