/*
 * Orders InetAddress objects by their raw address bytes, compared as unsigned values from the
 * first byte onward.
 */
package net.jalvovia.util;

import java.net.InetAddress;
import java.util.Comparator;

public class AddressComparator implements Comparator {

	@Override
	public int compare(Object address1, Object address2) {

		// Both arguments must be InetAddress; anything else throws ClassCastException.
		final InetAddress addr1 = (InetAddress) address1;
		final InetAddress addr2 = (InetAddress) address2;

		final byte[] addr1Bytes = addr1.getAddress();
		final byte[] addr2Bytes = addr2.getAddress();
		for (int ii = 0, jj = 0; ii < addr1Bytes.length && jj < addr2Bytes.length; ii++, jj++) {
			// Masking makes bytes unsigned, so 0xC8 sorts as 200, after 100, instead of as -56.
			final int first = addr1Bytes[ii] & 0xff;
			final int second = addr2Bytes[jj] & 0xff;
			if (first != second) {
				return first - second;
			}
		}
		// Equal common bytes: the shorter address sorts first
		return addr1Bytes.length - addr2Bytes.length;
	}
}
