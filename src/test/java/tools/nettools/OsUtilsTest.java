/*
 * Compares OsUtils.getOsMemoryType with the word size that getconf reports for this machine. It
 * checks three cases: the local host name, a loopback address that is queried remotely, and a host
 * that cannot be reached.
 */
package tools.nettools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import tools.nettools.OsUtils.HostDescriptor;
import tools.nettools.OsUtils.OsMemoryType;

class OsUtilsTest {

    @Test
    void tellsWhetherAHostIs64Or32Bit() throws Exception {
        Process getconf = new ProcessBuilder("getconf", "LONG_BIT").start();
        String width = new String(getconf.getInputStream().readAllBytes()).trim();
        // getconf LONG_BIT prints the word size in bits; any answer other than 64 is expected to
        // map to X32BIT.
        OsMemoryType expected = width.equals("64") ? OsMemoryType.X64BIT : OsMemoryType.X32BIT;

        String hostName = InetAddress.getLocalHost().getHostName();
        assertEquals(expected, OsUtils.getOsMemoryType(new HostDescriptor(hostName), "user", "secret"));
        // not taken for this machine by its canonical name, so asked through the remote query
        assertEquals(expected, OsUtils.getOsMemoryType(new HostDescriptor("127.0.0.2"), "user", "secret"));
        // An unreachable host is expected to give UNRECOGNIZED rather than throw.
        assertEquals(OsMemoryType.UNRECOGNIZED, OsUtils.getOsMemoryType(new HostDescriptor("other-host.invalid"), "user", "secret"));
    }
}
