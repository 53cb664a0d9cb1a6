/*
 * Compares NslookupUtil's two lookups with the JDK's canonical name for this host, and runs its
 * parser on captured Windows nslookup answers.
 */
package tools.nettools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.jupiter.api.Test;

class NslookupUtilTest {

    @Test
    void givesTheCanonicalNameOfAHost() throws Exception {
        String hostName = InetAddress.getLocalHost().getHostName();
        String canonicalName = InetAddress.getByName(hostName).getCanonicalHostName();

        assertEquals(canonicalName, NslookupUtil.getCanonicalName(hostName));
        assertEquals(canonicalName, NslookupUtil.getCanonicalNameOrException(hostName));
        // For a name that does not resolve, the OrException variant throws UnknownHostException
        // instead of returning a value.
        assertThrows(UnknownHostException.class, () -> NslookupUtil.getCanonicalNameOrException("no-such-host.invalid"));
    }

    @Test
    void parsesAWindowsNslookupAnswer() throws Exception {
        String answer = "Server:  ns1.corp.example\r\n"
                + "Address:  192.0.2.1\r\n"
                + "\r\n"
                + "Name:    pc1.corp.example\r\n"
                + "Address:  192.0.2.15\r\n";
        // The expected result is the Name line after the blank line, not the server name on the
        // Server line above it.
        assertEquals("pc1.corp.example", NslookupUtil.parseOutput(answer));

        String notFound = "Server:  ns1.corp.example\r\n"
                + "Address:  192.0.2.1\r\n"
                + "\r\n"
                + "*** ns1.corp.example can't find pc9.corp.example: Non-existent domain\r\n";
        // An answer with no Name line, only the can't-find message, throws instead of returning
        // the server's name.
        assertThrows(UnknownHostException.class, () -> NslookupUtil.parseOutput(notFound));
    }
}
