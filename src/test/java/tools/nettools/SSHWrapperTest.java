/*
 * Starts an Apache MINA SSH server on a loopback port with password login, command execution
 * through /bin/sh, and SFTP. It points user.home at a temp folder whose known_hosts holds the
 * server's key. The tests check SSHWrapper's copying and command running, its refusal of a wrong
 * password or an unknown host key, and that a failing command stops a batch without closing
 * System.err.
 */
package tools.nettools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSchException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSHWrapperTest {

    @TempDir
    Path dir;

    private SshServer server;
    private String userHome;
    private Path knownHosts;

    @BeforeEach
    void startServer() throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        // The host key is generated in the temp folder, so each test gets a new key and a new
        // known_hosts entry.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.key")));
        server.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
        // Each command runs under sh -c, so redirection, exit codes and other shell syntax work as
        // on a normal host.
        server.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.start();

        // SSHWrapper reads known_hosts from user.home/.ssh
        userHome = System.getProperty("user.home");
        // The property is process-wide, so it is set before any SSHWrapper is built and restored
        // in stopServer.
        System.setProperty("user.home", dir.toString());
        knownHosts = Files.createDirectories(dir.resolve(".ssh")).resolve("known_hosts");
        KeyPair hostKey = server.getKeyPairProvider().loadKeys(null).iterator().next();
        // The bracketed [host]:port form is how known_hosts records a non-default port, which lets
        // the entry match the random port.
        Files.writeString(knownHosts, "[127.0.0.1]:" + server.getPort() + " " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n");
    }

    @AfterEach
    void stopServer() throws Exception {
        System.setProperty("user.home", userHome);
        server.stop(true);
    }

    private SSHWrapper wrapper(String password) {
        return new SSHWrapper("127.0.0.1", server.getPort(), "tester", password, null);
    }

    @Test
    void copiesFilesAndRunsCommandsOnTheHost() throws Exception {
        Path local = Files.writeString(dir.resolve("upload.txt"), "uploaded content");
        Path remote = Files.createDirectories(dir.resolve("remote"));

        try (SSHWrapper ssh = wrapper("secret")) {
            ssh.connect();

            assertTrue(ssh.copyFileToHost(local.toString(), remote.toString()));
            assertEquals("uploaded content", Files.readString(remote.resolve("upload.txt")));
            assertTrue(ssh.downloadFileFromHost(remote.resolve("upload.txt").toString(), dir.resolve("download.txt").toString()));
            assertEquals("uploaded content", Files.readString(dir.resolve("download.txt")));

            // The list form runs the commands in order, so the directory exists before touch
            // writes into it.
            assertTrue(ssh.execute(List.of("mkdir " + remote.resolve("made"), "touch " + remote.resolve("made/one")), false));
            assertTrue(Files.exists(remote.resolve("made/one")));
            assertTrue(ssh.execute("touch " + remote.resolve("two"), false));
            assertTrue(Files.exists(remote.resolve("two")));
            // executeWithEcho is expected to return the command's standard output, trailing
            // newline included.
            assertEquals("hello from the host\n", ssh.executeWithEcho("echo hello from the host"));
        }
    }

    @Test
    void refusesAnUnknownHostKeyOrAWrongPassword() throws Exception {
        try (SSHWrapper ssh = wrapper("wrong")) {
            // A wrong password is expected to fail authentication with JSchException.
            assertThrows(JSchException.class, ssh::connect);
        }
        // Emptying known_hosts makes the server's key unknown, which must fail the connection even
        // with the right password.
        Files.writeString(knownHosts, "");
        try (SSHWrapper ssh = wrapper("secret")) {
            assertThrows(JSchException.class, ssh::connect);
        }
    }

    @Test
    void stopsAtAFailingCommandAndKeepsStandardErrorOpen() throws Exception {
        Path after = dir.resolve("after-the-failure");
        PrintStream standardError = System.err;
        // Replaces System.err so the test can check afterwards whether SSHWrapper closed it.
        PrintStream probe = new PrintStream(new ByteArrayOutputStream());
        System.setErr(probe);
        try (SSHWrapper ssh = wrapper("secret")) {
            ssh.connect();
            // The first command writes to standard error and exits 3; execute must return false
            // and skip the touch that follows.
            assertFalse(ssh.execute(List.of("echo failing >&2; exit 3", "touch " + after), false));
            assertFalse(ssh.execute("exit 3", false));
        } finally {
            System.setErr(standardError);
        }
        assertFalse(Files.exists(after));
        probe.print("still open");
        // checkError turns true after a write to a closed stream, so false shows that the wrapper
        // left System.err open.
        assertFalse(probe.checkError());
    }
}
