/*
 * Checks IPv4 text parsing into a packed int and the validity rules for octets, including a wrong
 * octet count, an octet above 255 and a leading zero.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class IpAddressUtilsTest {
    @Test
    public void octetRulesAndInvalidAddresses() {
        assertEquals(16909060, IpAddressUtils.toIpInt("1.2.3.4"));
        assertEquals(-1062731510, IpAddressUtils.toIpInt("192.168.1.10"));
        assertEquals(-1, IpAddressUtils.toIpInt("255.255.255.255"));
        assertEquals("Invalid addr", assertThrows(RuntimeException.class, () -> IpAddressUtils.toIpInt("1.2.3")).getMessage());
        assertFalse(IpAddressUtils.isValidIpv4("256.1.1.1"));
        assertFalse(IpAddressUtils.isValidIpv4("01.2.3.4"));
    }
}
