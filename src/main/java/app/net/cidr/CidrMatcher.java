/*
 * Parses an IP address, optionally followed by a slash and a prefix length, and tests other
 * addresses against it. Without a prefix it compares for equality; with one, it compares only the
 * first prefix-length bits through a byte mask.
 */
package app.net.cidr;

import app.cache.error.SilentException;
import net.jalvovia.util.InetUtils;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * CIDR notation matcher for IP addresses.
 */

public final class CidrMatcher {
    public final int prefixLength;
    public final InetAddress address;

    public CidrMatcher(final String value) throws SilentException {
        String addressValue = value;
        // Index greater than zero means a leading slash does not count as a prefix separator.
        if (value.indexOf('/') > 0) {
            // a run of slashes counts as one separator, empty parts are skipped
            final String[] split = value.split("/+");
            addressValue = split[0];
            // A non-numeric prefix makes parseInt throw NumberFormatException.
            this.prefixLength = Integer.parseInt(split[1]);
        } else {
            this.prefixLength = -1;
        }
        this.address = InetUtils.parseIpAddress(addressValue, InetUtils.IpVersion.UNKNOWN);
    }

    public boolean matches(final String otherAddressString) throws SilentException {
        final InetAddress otherAddress = InetUtils.parseIpAddress(otherAddressString, InetUtils.IpVersion.UNKNOWN);

        // IPv4 and IPv6 addresses parse to different classes, so mixed families never match.
        if (!this.address.getClass().equals(otherAddress.getClass())) {
            return false;
        }

        // straight compare if no prefix length
        if (prefixLength < 0) {
            return otherAddress.equals(this.address);
        }

        // bit compare
        final byte[] match = otherAddress.getAddress();
        final byte[] bytes = address.getAddress();

        // For prefix 20: remainingBits 4, bytesInPrefix 3, first two mask bytes 255, and the loop
        // builds 0x0F, shifted left 4 to 0xF0.
        final byte remainingBits = (byte) (prefixLength % 8);
        final int bytesInPrefix = prefixLength / 8 + (remainingBits == 0 ? 0 : 1);
        final byte[] mask = new byte[bytesInPrefix];

        Arrays.fill(mask, 0, (remainingBits == 0 ? mask.length : mask.length - 1), (byte) 255);
        if (remainingBits != 0) {
            byte lastByteMask = 0;
            for (int mi = 0; mi < remainingBits; mi++) {
                lastByteMask |= 1 << mi;
            }
            mask[mask.length - 1] = (byte) (lastByteMask << (8 - remainingBits));
        }

        // With prefix 0 no bytes are compared, so every address of the same family matches.
        for (int i = 0; i < bytesInPrefix; i++) {
            if ((match[i] & mask[i]) != (bytes[i] & mask[i])) {
                return false;
            }
        }

        return true;
    }
}
