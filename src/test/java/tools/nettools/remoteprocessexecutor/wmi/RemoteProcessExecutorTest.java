/*
 * Checks the remote process executor that a Guice injector builds from NetToolsModule, which is
 * given an installer command path relative to the working directory. Each test takes executors
 * from the injector, sets them up through chained calls (host IP or name, working directory,
 * credentials, command, timeout), then calls start and checks its boolean result, its output or
 * the exception it throws. The tests run real local commands such as ls, sleep and getconf, so
 * they need a machine where those exist.
 */
package tools.nettools.remoteprocessexecutor.wmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.nettools.guicemodule.NetToolsModule;
import tools.nettools.guicemodule.annotations.LocalHostName;

class RemoteProcessExecutorTest {

    private final Injector injector = Guice.createInjector(new NetToolsModule(new File("../stubs/bin/DaletInstallerCmd.exe")));

    private RemoteProcessExecuterIfc executor() {
        return injector.getInstance(RemoteProcessExecuterIfc.class);
    }

    @Test
    void injectsThisMachinesHostName() throws Exception {
        assertEquals(InetAddress.getLocalHost().getHostName(), injector.getInstance(Key.get(String.class, LocalHostName.class)));
    }

    @Test
    void runsACommandHereInItsWorkingDirectoryOnce(@TempDir Path dir) throws Exception {
        Files.createFile(dir.resolve("marker-file.txt"));
        // The temporary directory becomes the working directory, so ls must list the marker file
        // created just before.
        RemoteProcessExecuterIfc executor = executor().onHostIP("127.0.0.1").inWorkingDirectory(dir.toString()).executeCommand("ls");

        assertTrue(executor.start());
        // The output is also the failure message, so a failing run shows what ls printed.
        assertTrue(executor.getOutput().contains("marker-file.txt"), executor.getOutput());
        // An executor runs only once: a second start on the same instance must throw.
        assertThrows(RemoteExecutionRuntimeException.class, executor::start);
        // An IP and a host name together are rejected, and the second setter is where it must
        // throw.
        assertThrows(IllegalArgumentException.class, () -> executor().onHostIP("127.0.0.1").onHostName("localhost"));
    }

    @Test
    void endsACommandThatOutlivesItsTimeout() {
        // The 30-second sleep must not finish: start must throw IOException, and within 10
        // seconds, a third of the sleep.
        RemoteProcessExecuterIfc executor = executor().onHostIP("127.0.0.1").executeCommand("sleep 30").withTimeOut(300L);
        long start = System.currentTimeMillis();
        assertThrows(IOException.class, executor::start);
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    void connectsToAHostThroughNetUse() throws Exception {
        // With the connect-to-host flag the command is a share path to connect to; the local IPC
        // share must succeed.
        RemoteProcessExecuterIfc here = executor().executeCommand("\\\\localhost\\ipc$");
        here.setIsConnectToHostCommand(true);
        assertTrue(here.start());

        RemoteProcessExecuterIfc elsewhere = executor().executeCommand("\\\\no-such-host.invalid\\ipc$ /user:someone secret");
        elsewhere.setIsConnectToHostCommand(true);
        // An unresolvable host gives false rather than an exception.
        assertFalse(elsewhere.start());
    }

    @Test
    void runsACommandWithCredentialsOnlyOnThisMachine() throws Exception {
        // the helper is looked for under the working directory, at its Windows path
        Path helper = Paths.get("C:/Program Files (x86)/Examplesoft/ExamplesoftInstallerSiteAdmin/bin/Java/ExamplesoftInstallerSiteAdmin/wmic.exe");
        Files.createDirectories(helper.getParent());
        // REPLACE_EXISTING lets the test rerun over a copy left by an earlier run.
        Files.copy(Paths.get("../stubs/bin/wmic-helper.exe"), helper, StandardCopyOption.REPLACE_EXISTING);

        RemoteProcessExecuterIfc here = executor().onHostIP("127.0.0.2").withCredentials("u", "p").executeCommand("hostname");
        assertTrue(here.start());
        assertEquals(InetAddress.getLocalHost().getHostName(), here.getOutput().trim());

        // With credentials, an unknown host also gives false instead of throwing.
        assertFalse(executor().onHostIP("no-such-host.invalid").withCredentials("u", "p").executeCommand("hostname").start());
    }

    @Test
    void queriesTheOsBitsHereAndThroughTheRemotePath() throws Exception {
        // getconf LONG_BIT gives the expected width, for example "64".
        Process getconf = new ProcessBuilder("getconf", "LONG_BIT").start();
        String width = new String(getconf.getInputStream().readAllBytes()).trim();
        for (String host : new String[] {"127.0.0.1", "127.0.0.2"}) {
            RemoteProcessExecuterIfc executor = executor().onHostIP(host).withCredentials("u", "p").executeCommand("cpu get AddressWidth");
            executor.setCheckOsBitCommand(true);
            assertTrue(executor.start(), host);
            // The output must be exactly two trimmed lines, a header then the width, for example
            // [AddressWidth, 64], on both the plain and the credentials path.
            assertEquals(List.of("AddressWidth", width), executor.getOutput().lines().map(String::trim).collect(Collectors.toList()));
        }
    }
}
