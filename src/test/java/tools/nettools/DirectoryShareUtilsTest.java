/*
 * Tests DirectoryShareUtils as the injector builds it, checking each share's name, directory and
 * description in the tab-separated shares file under StubData.DIR. One test takes a share through
 * creation, a refused duplicate, a forced move and removal. The other checks that a plain file is
 * refused by both sharing calls.
 */
package tools.nettools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.nettools.guicemodule.NetToolsModule;

class DirectoryShareUtilsTest {

    private final DirectoryShareUtils shares = Guice.createInjector(new NetToolsModule(new File("../stubs/bin/DaletInstallerCmd.exe")))
            .getInstance(DirectoryShareUtils.class);

    /** The share's line in the stand-in's list: name, directory and description. */
    private static List<String> shareOf(String name) throws Exception {
        // Returns the fields of the first line whose name column matches exactly, or null when
        // there is none; the trailing tab stops a name from matching a longer one that shares its
        // prefix.
        return Files.readAllLines(StubData.DIR.resolve("shares")).stream()
                .filter(line -> line.startsWith(name + "\t")).map(line -> List.of(line.split("\t"))).findFirst().orElse(null);
    }

    @Test
    void sharesMovesAndUnsharesADirectory(@TempDir Path dir) throws Exception {
        // The shares file under /tmp outlives each run, so a random suffix keeps this name from
        // matching a share that an earlier run left behind.
        String name = "NTT" + UUID.randomUUID().toString().substring(0, 8);
        Path first = Files.createDirectory(dir.resolve("media one"));
        Path second = Files.createDirectory(dir.resolve("media two"));

        shares.shareDir(first.toFile(), name);
        assertTrue(shares.exists(name));
        // Sharing under a name already in use must throw and leave the first share untouched, as
        // the next two assertions check.
        assertThrows(IOException.class, () -> shares.shareDir(second.toFile(), name));
        assertTrue(shares.exists(name));
        assertEquals(List.of(name, first.toString(), "DIS Shared Folder"), shareOf(name));

        // forceShareDir replaces the share of that name, so its line now names the second
        // directory.
        shares.forceShareDir(second.toFile(), name);
        assertEquals(List.of(name, second.toString(), "DIS Shared Folder"), shareOf(name));

        shares.unShareDirIfExists(name);
        assertFalse(shares.exists(name));
    }

    @Test
    void sharesNothingThatIsNotADirectory(@TempDir Path dir) throws Exception {
        String name = "NTT" + UUID.randomUUID().toString().substring(0, 8);
        File plainFile = Files.createFile(dir.resolve("plain-file.txt")).toFile();
        assertThrows(IOException.class, () -> shares.shareDir(plainFile, name));
        assertThrows(IOException.class, () -> shares.forceShareDir(plainFile, name));
        assertFalse(shares.exists(name));
    }
}
