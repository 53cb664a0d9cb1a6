package tools.nettools;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.nettools.guicemodule.annotations.PathToDaletInstallerCmd;

/**
 * Utilities for sharing directories through the sharefolderwmi helper located next to the installer command.
 * <p>
 * Shares are created with the description "DIS Shared Folder".
 */
public class DirectoryShareUtils {

    private static final Logger logger = LoggerFactory.getLogger(DirectoryShareUtils.class);

    /**
     * Resolved once at construction, so every call runs the same helper executable.
     */
    private final File WMI_PROCESS_FILE;

    @Inject
    public DirectoryShareUtils(@PathToDaletInstallerCmd File daletInstallerCmdExe) {
        // The helper must sit in the same directory as the injected installer command file.
        WMI_PROCESS_FILE = new File(daletInstallerCmdExe.getParent(), "sharefolderwmi.exe");
    }

    /**
     * Share directory on network, recreating the share.
     *
     * @param dir        directory to share.
     * @param sharedName name to share.
     * @throws IOException
     */
    public void forceShareDir(File dir, String sharedName) throws IOException {

        logger.debug("DirectoryShareUtils.forceShareDir-> enter with " + dir.getAbsolutePath() + " shared name " + sharedName);

        CommandLine commandLine = new CommandLine(WMI_PROCESS_FILE);
        // Unlike shareDir, this asks the helper to recreate the share rather than only create it.
        commandLine.addArgument("-RecreateShareDirectory");
        // Each addArgument value is passed as a single argument, so a path containing spaces still
        // reaches the helper as one value.
        commandLine.addArgument(dir.getAbsolutePath());
        commandLine.addArgument(sharedName);
        commandLine.addArgument("DIS Shared Folder");

        try {
            exec(commandLine);
        } catch (IOException e) {
            logger.error("share->shareDir failed", e);
            throw e;
        }
    }

    /**
     * Share directory on network.
     *
     * @param dir        directory to share.
     * @param sharedName name to share.
     * @throws IOException
     */
    public void shareDir(File dir, String sharedName) throws IOException {

        logger.debug("DirectoryShareUtils.shareDir enter: " + dir.getAbsolutePath() + ", " + sharedName);

        CommandLine commandLine = new CommandLine(WMI_PROCESS_FILE);
        commandLine.addArgument("-ShareDirectory");
        commandLine.addArgument(dir.getAbsolutePath());
        commandLine.addArgument(sharedName);
        commandLine.addArgument("DIS Shared Folder");

        try {
            exec(commandLine);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }


    /**
     * Un-share directory.
     *
     * @param sharedName shared name of resource to unshare
     * @throws IOException
     */
    public void unShareDirIfExists(String sharedName) throws IOException {
        logger.debug("DirectoryShareUtils.unShareDirIfExists enter: " + sharedName);

        CommandLine commandLine = new CommandLine(WMI_PROCESS_FILE);
        commandLine.addArgument("-UnShareDirectory");
        commandLine.addArgument(sharedName);

        try {
            exec(commandLine);
        } catch (IOException e) {
            logger.error("share->unSharedDir failed", e);
        }
    }

    /**
     * Runs the helper and waits for it. Standard output and standard error go into one buffer,
     * which is logged at debug before any failure is rethrown. A non-zero exit always ends in
     * ExecuteException, either from the executor or from the check below.
     */
    private void exec(CommandLine commandLine) throws IOException {

        DefaultExecutor executor = new DefaultExecutor();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PumpStreamHandler streamHandler = new PumpStreamHandler(baos);

        int exitStatus;

        try {
            executor.setStreamHandler(streamHandler);
            exitStatus = executor.execute(commandLine);
        } catch (ExecuteException e) {
            logger.debug("execution failed by exception. Cmd output: " + baos.toString() + ". Exception message: " + e.getMessage());
            throw e;
        }

        if (exitStatus != 0) {
            String errorMsg = "execution failed by exit code not zero. Cmd output: " + baos.toString() + ". Exit code: " + exitStatus;

            logger.debug(errorMsg);
            throw new ExecuteException(errorMsg, exitStatus);
        }

        logger.debug("command executed successfully.");
    }

    /**
     * Checks if a resource with a shared name exists on the computer.
     *
     * @param sharedName name to check.
     * @return true if the check command succeeded, false otherwise.
     */
    public boolean exists(String sharedName) {
        logger.debug("DirectoryShareUtils.exists enter: " + sharedName);

        CommandLine commandLine = new CommandLine(WMI_PROCESS_FILE);
        commandLine.addArgument("-Exist");
        commandLine.addArgument(sharedName);

        // True only when the helper exits with 0. Any failure, including a failure to launch the
        // helper, reads as "does not exist".
        boolean result = true;

        try {
            exec(commandLine);
        } catch (IOException e) {
            result = false;
            logger.error("share->exist call failed", e);
        }

        return result;
    }

    public static void main(String[] args) throws IOException {
        DirectoryShareUtils utils = new DirectoryShareUtils(null);
        utils.shareDir(new File("c:\\bin"), "OLOLO");
    }
}
