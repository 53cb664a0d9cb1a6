package tools.nettools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Lays the data that the stand-ins in stubs/bin read, in their folder /tmp/nettools-stubs.
 */
public final class StubData {

    public static final Path DIR = Paths.get("/tmp/nettools-stubs");

    private StubData() {
    }

    /** Writes a domain file, one computer a line: name;distinguished name;description. */
    public static void layDomain(String domain, String... lines) throws IOException {
        Path file = DIR.resolve("domains").resolve(domain);
        Files.createDirectories(file.getParent());
        Files.write(file, Arrays.asList(lines));
    }
}
