/*
 * Stand-in for the missing outside installer command result types: one process of a process report.
 */
package javas;

public class SingleProcessInformation {

    private final String pid;
    private final String path;
    private final String commandLine;

    public SingleProcessInformation(String pid, String path, String commandLine) {
        this.pid = pid;
        this.path = path;
        this.commandLine = commandLine;
    }

    public String getPid() {
        return pid;
    }

    public String getPath() {
        return path;
    }

    public String getCommandLine() {
        return commandLine;
    }
}
