package app.net.cidr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cache.error.SilentException;
import f.g.r.a.cidr.CidrBlock;

import org.junit.Test;

/**
 * CIDR matching as the DNS config (server CIDRs, proxy bypass subnets) and the VPN routes use it.
 */
public class CidrMatcherTest {

    @Test
    public void prefixMatchesOnlyAddressesInsideTheBlock() throws Exception {
        CidrMatcher m = new CidrMatcher("10.20.0.0/12");
        assertTrue(m.matches("10.20.0.1"));
        assertTrue(m.matches("10.31.255.255"));
        assertFalse(m.matches("10.32.0.0"));
        assertFalse(m.matches("10.15.255.255"));

        // A /48 compares the first three groups, so 4701 in the third falls outside.
        CidrMatcher v6 = new CidrMatcher("2606:4700:4700::/48");
        assertTrue(v6.matches("2606:4700:4700::1234"));
        assertFalse(v6.matches("2606:4700:4701::1"));
    }

    @Test
    public void exactAddressAndFamilies() throws Exception {
        // Without a prefix length, the block is the single address.
        CidrMatcher exact = new CidrMatcher("192.0.2.7");
        assertTrue(exact.matches("192.0.2.7"));
        assertFalse(exact.matches("192.0.2.8"));
        // an IPv4 block never matches an IPv6 address
        assertFalse(new CidrMatcher("0.0.0.0/0").matches("::1"));
    }

    @Test(expected = SilentException.class)
    public void hostNamesAreRejected() throws Exception {
        new CidrMatcher("example.com/24");
    }

    @Test
    public void routeBlockHasNetworkAndBroadcastEnds() throws Exception {
        CidrBlock block = new CidrBlock("172.16.5.9/20");
        assertEquals("172.16.0.0", block.networkAddress.getHostAddress());
        assertEquals("172.16.15.255", block.broadcastAddress.getHostAddress());
        assertTrue(block.contains("172.16.15.255"));
        assertFalse(block.contains("172.16.16.0"));
    }
}
