/*
 * Checks HostIPTools on recognising the local host, resolving names and validating dotted-quad
 * addresses.
 */
package tools.nettools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class HostIPToolsTest {

    private final HostIPTools tools = new HostIPTools();

    @Test
    void tellsLocalHostsAndResolvesAddresses() throws Exception {
        assertTrue(tools.isLocalHost("127.0.0.1"));
        assertTrue(tools.isLocalHost(InetAddress.getLocalHost().getHostName()));
        assertEquals("127.0.0.1", tools.getHostIP("localhost"));
        // A name that does not resolve comes back unchanged rather than raising an error.
        assertEquals("no-such-host.invalid", tools.getHostIP("no-such-host.invalid"));
    }

    @Test
    void acceptsOnlyDottedQuads() {
        assertTrue(tools.isValidIP("192.0.2.10"));
        assertFalse(tools.isValidIP("1.2.3."));
        // Four dot-separated parts are not enough on their own: each must be a number from 0 to
        // 255, so 256 is refused.
        assertFalse(tools.isValidIP("256.1.1.1"));
        assertFalse(tools.isValidIP("a.b.c.d"));
    }
}
