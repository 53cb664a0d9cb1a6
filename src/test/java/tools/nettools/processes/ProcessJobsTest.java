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

    /** Starts a copy of sleep under a name of this test's own; the process's image name is returned. */
    private String startSleeper(Process[] holder) throws IOException {
        String name = "ntt-" + UUID.randomUUID().toString().substring(0, 8);
        Path exe = Files.copy(Paths.get("/usr/bin/sleep"), dir.resolve(name));
        exe.toFile().setExecutable(true);
        holder[0] = new ProcessBuilder(exe.toString(), "300").start();
        started.add(holder[0]);
        return name;
    }

    @AfterEach
    void endStarted() {
        started.forEach(Process::destroyForcibly);
    }

    @Test
    void taskListFindsAProcessByNameAndByModule() throws Exception {
        Process[] sleeper = new Process[1];
        String name = startSleeper(sleeper);
        TaskListProcessExplorer explorer = new TaskListProcessExplorer();

        assertEquals(Set.of(sleeper[0].pid()), explorer.getProcessIdsByProcessName(name + ".exe"));
        assertTrue(explorer.exists(name));
        assertFalse(explorer.exists("ntt-made-up-name"));
        assertTrue(explorer.getProcessIdsByDll("libc.so*").contains(sleeper[0].pid()));
    }

    @Test
    void wmicAndInstallerCommandFindAProcessByPathOrCommandLine() throws Exception {
        Process[] sleeper = new Process[1];
        String name = startSleeper(sleeper);
        Set<Long> expected = Set.of(sleeper[0].pid());
        WmicProcessExplorer wmic = new WmicProcessExplorer();
        DaletInstallerCmdProcessExplorer installerCmd = new DaletInstallerCmdProcessExplorer("DaletInstallerCmd.exe");

        assertEquals(expected, wmic.getProcessByExecutablePathPattren("/" + name + "$", "no-such-command-line"));
        assertEquals(expected, wmic.getProcessByExecutablePathPattren("no-such-path", name + " 300"));
        assertEquals(expected, installerCmd.getProcessByExecutablePathPattren(".*/" + name, "no-such-command-line"));
        assertEquals(expected, installerCmd.getProcessByExecutablePathPattren("no-such-path", ".*" + name + " 300"));
    }

    @Test
    void killsProcessesHereByPidAndByName() throws Exception {
        Process[] first = new Process[1];
        Process[] second = new Process[1];
        startSleeper(first);
        String secondName = startSleeper(second);
        LocalProcessKiller killer = new LocalProcessKiller();

        killer.killByPid(first[0].pid());
        assertTrue(first[0].waitFor(10, TimeUnit.SECONDS));
        killer.killByName(secondName);
        assertTrue(second[0].waitFor(10, TimeUnit.SECONDS));
        assertDoesNotThrow(() -> killer.killByName("ntt-made-up-name"));
    }

    @Test
    void taskKillEndsAProcessOnANamedHost() throws Exception {
        Process[] sleeper = new Process[1];
        String name = startSleeper(sleeper);
        TaskKillRemoteProcessKiller killer = new TaskKillRemoteProcessKiller();

        assertThrows(IOException.class, () -> killer.killRemoteProcess(name, "other-host.invalid", "user", "DOMAIN", "secret"));
        assertTrue(sleeper[0].isAlive());
        killer.killRemoteProcess(name, "localhost", "user", "DOMAIN", "secret");
        assertTrue(sleeper[0].waitFor(10, TimeUnit.SECONDS));
    }

    @Test
    void parsesTheProcessIdsOfACapturedTaskListTable() {
        String table = "\r\n"
                + "Image Name                     PID Session Name        Session#    Mem Usage\r\n"
                + "========================= ======== ================ =========== ============\r\n"
                + "svchost.exe                    824 Services                   0     21,044 K\r\n"
                + "svchost.exe                   1096 Console                    1      9,312 K\r\n";

        assertEquals(Set.of(824L, 1096L), new TaskListOutputParser().getProcessesIdsByName(table));
    }
}
