package tools.nettools;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects to remote host using SSH
 */
public class SSHWrapper implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(SSHWrapper.class);

    /**
     * Holds the SSH connection settings and, after connect(), one shared session and the most
     * recently opened channel; every transfer and exec method requires connect() to have run
     * first.
     */
    private String host;
    private int port;
    private String user;
    private String password;
    private String ppkFile;
    private Session session;
    private Channel channel;

    public SSHWrapper(String host, String user, String password, String ppkFile) {
        this.host = host;
        this.port = 22;
        this.user = user;
        this.password = password;
        this.ppkFile = ppkFile;
    }

    public SSHWrapper(String host, int port, String user, String password, String ppkFile) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.ppkFile = ppkFile;
    }

    /**
     * Copy file to host.
     *
     * @param sourceFile e.g. c:/my/file
     * @param targetPath e.g. /home/data
     * @return true on success
     */
    public boolean copyFileToHost(String sourceFile, String targetPath) {
        boolean ans = false;
        ChannelSftp sftpChannel = null;
        try {
            // Each transfer opens a fresh sftp channel and stores it in the shared field, so
            // close() only reaches the latest one.
            channel = session.openChannel("sftp");
            channel.connect();
            sftpChannel = (ChannelSftp) channel;
            try (BufferedInputStream bufferedInputStream =
                         new BufferedInputStream(new FileInputStream(sourceFile))) {
                long startTime = System.nanoTime();
                // The remote name is the local file's base name appended to targetPath with "/",
                // e.g. c:/my/file and /home/data give /home/data/file.
                sftpChannel.put(bufferedInputStream, targetPath + "/" + new File(sourceFile).getName());
                long endTime = System.nanoTime();
                // Prints the upload time in milliseconds, since nanoTime differences are divided
                // by 1,000,000.
                System.out.println((endTime - startTime) / 1000000);
                ans = true;
            }
        } catch (Exception e) {
            // Failures are logged and reported through the false return value rather than thrown.
            logger.error(e.getMessage(), e);
        } finally {
            if (sftpChannel != null) {
                sftpChannel.exit();
            }
        }
        return ans;
    }

    /**
     * Download file to local host.
     *
     * @param sourceFile e.g. /home/data/files/file1.txt
     * @param targetPath e.g. c:/users/test
     * @return true on success
     */
    public boolean downloadFileFromHost(String sourceFile, String targetPath) {
        boolean ans = false;
        ChannelSftp sftpChannel = null;
        try {
            channel = session.openChannel("sftp");
            channel.connect();
            sftpChannel = (ChannelSftp) channel;

            sftpChannel.get(sourceFile, targetPath);
            ans = true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (sftpChannel != null) {
                sftpChannel.exit();
            }
        }
        return ans;
    }

    /**
     * Connect to remote host.
     *
     * @throws JSchException if the session cannot be established
     */
    public void connect() throws JSchException {
        Properties config = new Properties();
        // With strict checking set to "yes", a host missing from known_hosts or with a changed key
        // makes session.connect() throw.
        config.put("StrictHostKeyChecking", "yes");

        JSch jsch = new JSch();
        // Known hosts are read from the current user's home directory, under .ssh/known_hosts.
        jsch.setKnownHosts(new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts").getPath());

        // The key file is optional; the password is set on the session either way.
        if (ppkFile != null) {
            jsch.addIdentity(ppkFile);
        }
        session = jsch.getSession(user, host, port);
        session.setPassword(password);
        session.setConfig(config);
        session.connect();
    }


    /**
     * Execute remote commands one after another.
     *
     * @param commands remote commands to run
     * @param echo     whether the commands output is collected while reading it
     * @return true on success
     */
    public boolean execute(List<String> commands, boolean echo) {
        boolean ans = false;
        try {
            // Commands run strictly in order on separate exec channels; the first exception or
            // non-zero exit status stops the rest and the method returns false.
            for (String c : commands) {
                channel = session.openChannel("exec");
                ((ChannelExec) channel).setCommand(c);
                // Must be set before connect() so the command runs with no stdin and does not wait
                // on local input.
                session.setInputStream(null);
                // The keep-open flag stops the channel from closing System.err when it closes.
                ((ChannelExec) channel).setErrStream(System.err, true);
                // The stream is taken before connect() so that no early output is lost.
                InputStream in = channel.getInputStream();
                channel.connect();
                readCommandResult(in, echo);
                checkExitStatus();
                channel.disconnect();
            }
            ans = true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            // Disconnects the channel that was still open when an exception interrupted the loop.
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
            }
        }
        return ans;
    }

    /**
     * Execute remote command.
     *
     * @param command remote command to run
     * @param echo    whether the command output is collected while reading it
     * @return true on success
     */
    public boolean execute(String command, boolean echo) {
        boolean ans = false;
        try {
            channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand(command);
            session.setInputStream(null);
            ((ChannelExec) channel).setErrStream(System.err, true);
            InputStream in = channel.getInputStream();
            channel.connect();
            readCommandResult(in, echo);
            checkExitStatus();
            channel.disconnect();
            ans = true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
            }
        }
        return ans;
    }

    /**
     * Execute remote command, return content of stdout.
     *
     * @param command remote command, e.g. /home/script1.sh arg1 arg2 etc.
     * @return command output, or an empty string on failure
     */
    public String executeWithEcho(String command) {
        // Stays empty on any failure, so callers cannot tell a failed command from one that
        // printed nothing.
        String ans = "";
        try {
            channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand(command);
            session.setInputStream(null);
            ((ChannelExec) channel).setErrStream(System.err, true);
            InputStream in = channel.getInputStream();
            channel.connect();
            String commandsRes = readCommandResult(in, true);
            channel.disconnect();
            ans = commandsRes;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
            }
        }

        return ans;
    }

    // Throws when the command on the current channel, now closed, exited with a non-zero status.
    private void checkExitStatus() throws IOException {
        if (channel.getExitStatus() != 0) {
            throw new IOException("Remote command exited with status " + channel.getExitStatus());
        }
    }

    // Reads the channel output until the channel closes, polling once a second.
    private String readCommandResult(InputStream in, boolean echo) throws IOException {
        byte[] tmp = new byte[1024];
        StringBuilder res = new StringBuilder();

        while (true) {
            // Drains whatever is buffered before checking for close, so output that arrives just
            // before the channel closes is still read.
            while (in.available() > 0) {
                int i = in.read(tmp, 0, 1024);
                if (i < 0) break;

                if (echo) {
                    // Bytes are decoded with the platform default charset, one 1024-byte chunk at
                    // a time, so a multi-byte character split across chunks may be garbled.
                    res.append(new String(tmp, 0, i));
                }
            }
            // Reads the shared channel field, so it must hold the channel that produced the given
            // stream.
            if (channel.isClosed()) {
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ee) {
                // Restores the interrupt flag and keeps polling until the channel closes.
                Thread.currentThread().interrupt();
            }
        }

        return res.toString();
    }

    @Override
    public void close() {
        // Disconnects the channel before the session it belongs to.
        if (channel != null) {
            channel.disconnect();
        }

        if (session != null) {
            session.disconnect();
        }
    }
}
