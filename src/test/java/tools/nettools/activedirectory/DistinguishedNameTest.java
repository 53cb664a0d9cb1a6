/*
 * Checks how DistinguishedName parses, prints and orders names, and the order that
 * ComputerDirectoryEntry takes from it when sorted.
 */
package tools.nettools.activedirectory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class DistinguishedNameTest {

    /**
     * The escaped comma inside the OU value must not split it into two RDNs.
     */
    private static final String DN = "CN=HOST-WS001,OU=100-101(10A\\,11A),DC=corp,DC=example";

    @Test
    void parsesPrintsAndOrdersDistinguishedNames() throws Exception {
        DistinguishedName dn = new DistinguishedName(DN);

        // RDNs are held root-first: index 0 is DC=example and index 3 is the CN.
        assertEquals(4, dn.RDNs.size());
        assertEquals(DistinguishedName.RdnType.DC, dn.RDNs.get(0).rdnType);
        assertEquals("example", dn.RDNs.get(0).value);
        // The value keeps its backslash escape, which lets toString rebuild the input exactly.
        assertEquals("100-101(10A\\,11A)", dn.RDNs.get(2).value);
        assertEquals("HOST-WS001", dn.RDNs.get(3).value);
        assertEquals(DN, dn.toString());

        // An unknown attribute type such as XX is rejected.
        assertThrows(Exception.class, () -> new DistinguishedName("XX=a,DC=corp"));

        DistinguishedName ancestor = new DistinguishedName("OU=100-101(10A\\,11A),DC=corp,DC=example");
        // An ancestor sorts before its descendant, and the comparison is antisymmetric.
        assertTrue(ancestor.compareTo(dn) < 0);
        assertTrue(dn.compareTo(ancestor) > 0);

        List<ComputerDirectoryEntry> entries = new ArrayList<>();
        for (String text : new String[] {DN, "CN=A,OU=Z,DC=corp,DC=example", "CN=B,DC=corp,DC=example"}) {
            ComputerDirectoryEntry entry = new ComputerDirectoryEntry();
            entry.name = text;
            entry.dn = new DistinguishedName(text);
            entries.add(entry);
        }
        Collections.sort(entries);
        // At the third RDN, OU sorts before CN, and among OUs 100-101 sorts before Z, which gives
        // this order.
        assertEquals(DN, entries.get(0).name);
        assertEquals("CN=A,OU=Z,DC=corp,DC=example", entries.get(1).name);
        assertEquals("CN=B,DC=corp,DC=example", entries.get(2).name);
    }
}
