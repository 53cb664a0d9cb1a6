/*
 * Kills processes by image name on a remote Windows host by running taskkill with an explicit host
 * and credentials. The command is logged with its password part cut off. A failing exit code from
 * taskkill reaches the caller as an IOException thrown by Commons Exec.
 */
package tools.nettools.processes;

import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskKillRemoteProcessKiller implements RemoteProcessKillerIfc {

    private final static Logger logger = LoggerFactory.getLogger(TaskKillRemoteProcessKiller.class);

    @Override
    public void killRemoteProcess(String processName, String hostname, String userName, String domainName, String password) throws IOException {
        CommandLine commandLine = CommandLine.parse("taskkill");
        commandLine.addArgument("/S");
        commandLine.addArgument(hostname);
        commandLine.addArgument("/U");
        commandLine.addArgument(domainName + "\\" + userName);
        commandLine.addArgument("/P");
        commandLine.addArgument(password);
        commandLine.addArgument("/IM");
        commandLine.addArgument(processName);

        DefaultExecutor executor = new DefaultExecutor();

        // log the command without the password part
        String commandText = commandLine.toString();
        // Everything from the first "/P" onward is dropped, so the log leaves out both the
        // password and the /IM name.
        commandText = commandText.substring(0, commandText.indexOf("/P"));
        logger.debug("executing cmd {}", commandText);
        int exitValue = executor.execute(commandLine);
        // Reached only on success, because a failing exit code throws before this line.
        logger.debug("kill process {} ended with exit code {}", processName, exitValue);
    }

    public static void main(String[] args) throws IOException {
        ((LoggerContext) LogManager.getContext(false)).reconfigure();

        TaskKillRemoteProcessKiller taskKillRemoteProcessKiller = new TaskKillRemoteProcessKiller();
        taskKillRemoteProcessKiller.killRemoteProcess("notepad*", "\\\\build-host.example", "demo-user", "EXAMPLE", "<password>");
    }


}
