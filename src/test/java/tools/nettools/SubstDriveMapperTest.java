/*
 * Sets drive mappings with the subst command and checks that SubstDriveMapper turns drive letters
 * and drive-rooted paths into the mapped folders.
 */
package tools.nettools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SubstDriveMapperTest {

    private static void subst(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "subst";
        System.arraycopy(args, 0, command, 1, args.length);
        new ProcessBuilder(command).start().waitFor();
    }

    @Test
    void turnsSubstDrivesAndPathsIntoPhysicalPaths() throws Exception {
        // Any existing mappings for V: and C: are removed first so leftovers from earlier runs
        // cannot change the result.
        subst("V:", "/D");
        subst("C:", "/D");
        subst("V:", "c:\\ws\\v03");
        SubstDriveMapper mapper = new SubstDriveMapper();

        assertEquals("c:\\ws\\v03", mapper.virtualDriveToPath("v"));
        assertEquals("c:\\ws\\v03", mapper.virtualDriveToPath("V:"));
        assertEquals("c:\\ws\\v03\\docs\\file.doc", mapper.virtualPathToPath("v:/docs/file.doc"));
        // A drive with no mapping is expected back as itself with a colon added.
        assertEquals("c:", mapper.virtualDriveToPath("c"));
        assertThrows(IllegalArgumentException.class, () -> mapper.virtualDriveToPath(""));
        // An empty drive, or a path without a drive letter, is expected to throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> mapper.virtualPathToPath("docs/file.doc"));
    }
}
