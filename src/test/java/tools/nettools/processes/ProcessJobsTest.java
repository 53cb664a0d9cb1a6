/*
 * Starts copies of sleep under random names in a temp folder and checks the process explorers, the
 * killers and the task-list parser against them. Each started process is recorded and force-ended
 * after every test, so a failed test leaves no sleeper running.
 */
package tools.nettools.processes;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.nettools.processes.internal.TaskListOutputParser;

class ProcessJobsTest {

    @TempDir
    Path dir;

    private final List<Process> started = new ArrayList<>();

    private static String uniqueName() {
        // A random suffix keeps the names from matching processes started by other runs.
        return "ntt-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Starts a copy of sleep under the given image name. */
    private Process startSleeper(String name) throws IOException {
        // Copying the binary under the given name makes that name the process's image name.
        Path exe = Files.copy(Paths.get("/usr/bin/sleep"), dir.resolve(name));
        exe.toFile().setExecutable(true);
        Process process = new ProcessBuilder(exe.toString(), "300").start();
        started.add(process);
        return process;
    }

    @AfterEach
    void endStarted() {
        started.forEach(Process::destroyForcibly);
    }

    @Test
    void taskListFindsAProcessByNameAndByModule() throws Exception {
        String name = uniqueName();
        Process sleeper = startSleeper(name);
        TaskListProcessExplorer explorer = new TaskListProcessExplorer();

        // The task-list explorer matches names given with .exe, while exists takes the bare name;
        // a module pattern ending in * finds the processes that loaded a matching library.
        assertEquals(Set.of(sleeper.pid()), explorer.getProcessIdsByProcessName(name + ".exe"));
        assertTrue(explorer.exists(name));
        assertFalse(explorer.exists("ntt-made-up-name"));
        assertTrue(explorer.getProcessIdsByDll("libc.so*").contains(sleeper.pid()));
    }

    @Test
    void wmicAndInstallerCommandFindAProcessByPathOrCommandLine() throws Exception {
        String name = uniqueName();
        Process sleeper = startSleeper(name);
        Set<Long> expected = Set.of(sleeper.pid());
        WmicProcessExplorer wmic = new WmicProcessExplorer();
        DaletInstallerCmdProcessExplorer installerCmd = new DaletInstallerCmdProcessExplorer("DaletInstallerCmd.exe");

        // The first argument is a path pattern and the second a command-line pattern; each call
        // leaves one side unmatched to show that either alone is enough. The installer-command
        // explorer is given patterns covering the whole string with .*, while wmic gets an
        // anchored fragment.
        assertEquals(expected, wmic.getProcessByExecutablePathPattren("/" + name + "$", "no-such-command-line"));
        assertEquals(expected, wmic.getProcessByExecutablePathPattren("no-such-path", name + " 300"));
        assertEquals(expected, installerCmd.getProcessByExecutablePathPattren(".*/" + name, "no-such-command-line"));
        assertEquals(expected, installerCmd.getProcessByExecutablePathPattren("no-such-path", ".*" + name + " 300"));

        // a launcher-style command line, holding commas
        Process launched = new ProcessBuilder("bash", "-c", "exec -a \"$0\" sleep 300", name + ",with,commas").start();
        started.add(launched);
        // Waits until bash has been replaced by sleep, or has died, so the command line read later
        // belongs to sleep.
        while (launched.isAlive() && !launched.info().command().orElse("").endsWith("/sleep")) {
            Thread.sleep(10);
        }
        // Commas inside the command line must not split it into separate fields.
        assertEquals(Set.of(launched.pid()), wmic.getProcessByExecutablePathPattren("no-such-path", name + ",with,commas 300"));
    }

    @Test
    void killsProcessesHereByPidAndByName() throws Exception {
        Process first = startSleeper(uniqueName());
        String secondName = uniqueName();
        Process second = startSleeper(secondName);
        LocalProcessKiller killer = new LocalProcessKiller();

        killer.killByPid(first.pid());
        assertTrue(first.waitFor(10, TimeUnit.SECONDS));
        killer.killByName(secondName);
        assertTrue(second.waitFor(10, TimeUnit.SECONDS));
        // Killing by a name that no process has must not throw.
        assertDoesNotThrow(() -> killer.killByName("ntt-made-up-name"));
    }

    @Test
    void taskKillEndsAProcessOnANamedHost() throws Exception {
        String name = uniqueName();
        Process sleeper = startSleeper(name);
        TaskKillRemoteProcessKiller killer = new TaskKillRemoteProcessKiller();

        // A host that cannot be reached is expected to throw IOException and to leave the local
        // process running.
        assertThrows(IOException.class, () -> killer.killRemoteProcess(name, "other-host.invalid", "user", "DOMAIN", "secret"));
        assertTrue(sleeper.isAlive());
        // localhost is expected to target this machine, so the sleeper here ends.
        killer.killRemoteProcess(name, "localhost", "user", "DOMAIN", "secret");
        assertTrue(sleeper.waitFor(10, TimeUnit.SECONDS));
    }

    @Test
    void parsesTheProcessIdsOfACapturedTaskListTable() {
        String table = "\r\n"
                + "Image Name                     PID Session Name        Session#    Mem Usage\r\n"
                + "========================= ======== ================ =========== ============\r\n"
                + "svchost.exe                    824 Services                   0     21,044 K\r\n"
                + "svchost.exe                   1096 Console                    1      9,312 K\r\n";

        // Both rows share an image name; the parser is expected to return only their PIDs, as
        // longs.
        assertEquals(Set.of(824L, 1096L), new TaskListOutputParser().getProcessesIdsByName(table));
    }
}
