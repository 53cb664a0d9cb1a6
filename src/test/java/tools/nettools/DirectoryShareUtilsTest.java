package tools.nettools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.nettools.guicemodule.NetToolsModule;

class DirectoryShareUtilsTest {

    private final DirectoryShareUtils shares = Guice.createInjector(new NetToolsModule(new File("../stubs/bin/DaletInstallerCmd.exe")))
            .getInstance(DirectoryShareUtils.class);

    private static String sharedDirectoryOf(String name) throws Exception {
        return Files.readAllLines(StubData.DIR.resolve("shares")).stream()
                .filter(line -> line.startsWith(name + "\t")).map(line -> line.split("\t")[1]).findFirst().orElse(null);
    }

    @Test
    void sharesMovesAndUnsharesADirectory(@TempDir Path first, @TempDir Path second) throws Exception {
        String name = "NTT" + UUID.randomUUID().toString().substring(0, 8);

        shares.shareDir(first.toFile(), name);
        assertTrue(shares.exists(name));
        shares.shareDir(second.toFile(), name);
        assertTrue(shares.exists(name));
        assertEquals(first.toString(), sharedDirectoryOf(name));

        shares.forceShareDir(second.toFile(), name);
        assertEquals(second.toString(), sharedDirectoryOf(name));

        shares.unShareDirIfExists(name);
        assertFalse(shares.exists(name));
    }

    @Test
    void sharesNothingThatIsNotADirectory(@TempDir Path dir) throws Exception {
        String name = "NTT" + UUID.randomUUID().toString().substring(0, 8);
        shares.shareDir(Files.createFile(dir.resolve("plain-file.txt")).toFile(), name);
        assertFalse(shares.exists(name));
    }
}
