/*
 * Tests DomainUtilities against domain files laid by StubData: listing the domains, listing one
 * domain's computers within a timeout, listing the computers of every domain, and failing on an
 * unknown domain or on a listing that stalls past its timeout.
 */
package tools.nettools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

class DomainUtilitiesTest {

    @Test
    void listsDomainsAndTheirComputersThroughNet() throws Exception {
        // Each line is name;distinguished name;description, and only the name column is expected
        // back, in file order.
        StubData.layDomain("NTDOMAIN1", "NT-PC1;CN=NT-PC1,DC=nt1;first pc", "NT-PC2;CN=NT-PC2,DC=nt1;");
        StubData.layDomain("NTDOMAIN2", "NT-PC3;CN=NT-PC3,DC=nt2;third pc");
        DomainUtilities domainUtilities = new DomainUtilities();

        List<String> domains = domainUtilities.getDomains();
        assertTrue(domains.containsAll(List.of("NTDOMAIN1", "NTDOMAIN2")), domains.toString());
        assertEquals(List.of("NT-PC1", "NT-PC2"), domainUtilities.getComputerListFromDomain("NTDOMAIN1", 30000));

        // net runs in the system folder, laid in the working directory as a Windows host has it
        new File("c:\\windows\\system32").mkdirs();
        // The form without arguments covers every domain, so computers from both laid domains
        // appear.
        assertTrue(domainUtilities.getComputerListFromDomain().containsAll(List.of("NT-PC1", "NT-PC2", "NT-PC3")));

        assertThrows(IOException.class, () -> domainUtilities.getComputerListFromDomain("NO-SUCH-DOMAIN", 30000));
    }

    @Test
    void endsANetViewThatStallsAtItsTimeout() throws Exception {
        // a domain file that is a pipe with no writer: net prints its header, then waits
        Path pipe = Files.createDirectories(StubData.DIR.resolve("domains")).resolve("STALLED");
        Files.deleteIfExists(pipe);
        // waitFor ensures the pipe exists before the listing is requested.
        new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor();
        try {
            // The 20-second outer limit ends the test if the 500 ms timeout inside
            // getComputerListFromDomain never fires; the inner check expects an IOException.
            assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> assertThrows(IOException.class, () -> new DomainUtilities().getComputerListFromDomain("STALLED", 500)));
        } finally {
            // Deleted in finally so that a failed run does not leave the pipe in the shared
            // domains folder.
            Files.delete(pipe);
        }
    }
}
