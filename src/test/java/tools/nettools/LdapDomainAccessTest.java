/*
 * Runs an in-memory LDAP directory on a loopback port and checks LdapDomainAccess against it. The
 * checks cover trying servers in order, reading trusted domains, ordering computers by
 * distinguished name, and naming every server when none answers. A second address points at a port
 * that was bound and then released, so connections to it are refused.
 */
package tools.nettools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.nettools.activedirectory.ComputerDirectoryEntry;

class LdapDomainAccessTest {

    private static InMemoryDirectoryServer server;
    private static String answering;
    private static String closed;

    @BeforeAll
    static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=corp,DC=example");
        config.addAdditionalBindCredentials("CN=admin", "secret");
        // With no schema the server accepts the trustedDomain entries without needing definitions
        // for that object class.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        server = new InMemoryDirectoryServer(config);
        server.add("dn: DC=corp,DC=example", "objectClass: domain", "dc: corp");
        server.add("dn: CN=east.example,DC=corp,DC=example", "objectClass: trustedDomain", "cn: east.example");
        server.add("dn: CN=west.example,DC=corp,DC=example", "objectClass: trustedDomain", "cn: west.example");
        server.startListening();
        // Port 0 in the listener config lets the system choose; the actual port is read back once
        // listening has started.
        answering = "127.0.0.1:" + server.getListenPort();
        // Binding port 0 and then closing the socket leaves a port with nothing listening on it,
        // which serves as the unreachable server.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = "127.0.0.1:" + socket.getLocalPort();
        }
    }

    @AfterAll
    static void stopDirectory() {
        server.shutDown(true);
    }

    @Test
    void connectsToTheFirstAnsweringServerAndReadsTheDomain() throws Exception {
        // The closed address comes first, so success shows that the next server is tried after a
        // refusal.
        LdapDomainAccess access = new LdapDomainAccess(List.of(closed, answering), "corp.example", "CN=admin", "secret");

        assertEquals(List.of("east.example", "west.example"), access.getTrustedDomains().stream().sorted().collect(Collectors.toList()));

        StubData.layDomain("corp.example", "WS2;CN=WS2,OU=Sales,DC=corp,DC=example;second", "not a computer",
                "DC1;CN=DC1,DC=corp,DC=example;controller", "WS1;CN=WS1,OU=Sales,DC=corp,DC=example;first");
        // the helper is looked for in the working directory, where a Windows host has it
        Files.copy(Paths.get("../stubs/bin/listpcfromdomain.exe"), Paths.get("listpcfromdomain.exe"), StandardCopyOption.REPLACE_EXISTING);
        List<ComputerDirectoryEntry> computers = access.getComputerListFromDomain();
        // The line without semicolons yields no entry. At the third RDN, OU sorts before CN, which
        // puts the two Sales machines ahead of DC1; WS1 then precedes WS2 by value.
        assertEquals(List.of("WS1", "WS2", "DC1"), computers.stream().map(c -> c.name).collect(Collectors.toList()));
        assertEquals("CN=WS1,OU=Sales,DC=corp,DC=example", computers.get(0).dn.toString());
    }

    @Test
    void failsNamingTheServersWhenNoneAnswers() {
        IOException e = assertThrows(IOException.class,
                () -> new LdapDomainAccess(List.of(closed, closed), "corp.example", "CN=admin", "secret"));
        // The message lists the tried servers joined by commas, here the same closed address
        // twice.
        assertTrue(e.getMessage().contains(closed + "," + closed), e.getMessage());
    }

    @Test
    void convertsTheEpochBothWays() {
        // The two conversions are inverses over the offset between the clocks' epochs: this tick
        // count becomes Unix time 0, and 0 converts back to it.
        assertEquals(0, LdapDomainAccess.converWindowsTimeToUnixTime(116444736000000000L));
        assertEquals(116444736000000000L, LdapDomainAccess.convertUnixTimeToWindowsTime(0));
    }
}
